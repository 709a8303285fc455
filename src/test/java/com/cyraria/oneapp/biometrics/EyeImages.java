package com.cyraria.oneapp.biometrics;

import java.util.Random;

/** Grey images of eyes for the iris camera stand-in (Iddk2000Apis.presentEye). */
final class EyeImages {

	static final int WIDTH = 320, HEIGHT = 240;

	private EyeImages() {
	}

	/**
	 * A dark pupil, an iris around it textured by the seed (another seed is another eye) and
	 * lighter skin around.
	 */
	static byte[] eye(long seed) {
		Random random = new Random(seed);
		int[][] texture = new int[16][90];
		for (int[] ring : texture)
			for (int i = 0; i < ring.length; i++)
				ring[i] = 60 + random.nextInt(120);
		byte[] image = new byte[WIDTH * HEIGHT];
		for (int y = 0; y < HEIGHT; y++)
			for (int x = 0; x < WIDTH; x++) {
				double r = Math.hypot(x - WIDTH / 2, y - HEIGHT / 2);
				int grey;
				if (r < 22)
					grey = 20;
				else if (r < 70) {
					double angle = Math.atan2(y - HEIGHT / 2, x - WIDTH / 2) + Math.PI;
					// Radii from 22 up to 70 map to rings 0 to 15 (r = 46 gives ring 8). The angle
					// spans 0 to 2π, and % 90 folds the 2π end into column 0.
					grey = texture[(int) ((r - 22) / 48 * 16)][(int) (angle / (2 * Math.PI) * 90) % 90];
				} else
					grey = 215;
				image[y * WIDTH + x] = (byte) grey;
			}
		return image;
	}
}
