package com.cyraria.oneapp.biometrics;

/** Grey images of fingers for the SecuGen reader stand-in (JSGFPLib.presentFinger). */
final class FingerImages {

	static final int WIDTH = 180, HEIGHT = 220;

	private FingerImages() {
	}

	/** Ridges in rings around (cx, cy), 8 pixels apart: a clear print; another centre is another finger. */
	static byte[] finger(int cx, int cy) {
		byte[] image = new byte[WIDTH * HEIGHT];
		for (int y = 0; y < HEIGHT; y++)
			for (int x = 0; x < WIDTH; x++) {
				double r = Math.hypot(x - cx, y - cy);
				// Grey stays within 28 to 228. At r = 4, cos π gives 28, the furrow between two
				// ridges. Values over 127 wrap negative in the byte.
				image[y * WIDTH + x] = (byte) (128 + 100 * Math.cos(2 * Math.PI * r / 8));
			}
		return image;
	}

	/** A smudge: a flat grey surface with faint noise, no ridges. */
	static byte[] smudge() {
		byte[] image = new byte[WIDTH * HEIGHT];
		// The fixed seed makes every smudge the same, greys 150 to 154.
		java.util.Random random = new java.util.Random(7);
		for (int i = 0; i < image.length; i++)
			image[i] = (byte) (150 + random.nextInt(5));
		return image;
	}
}
