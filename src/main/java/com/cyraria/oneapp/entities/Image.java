package com.cyraria.oneapp.entities;

/**
 * Stored picture (product photo, site or attendance photo) as encoded bytes, e.g. JPEG or PNG.
 * In server JSON the bytes travel as a Base64 string.
 */
public class Image extends BaseObject {

	private static final long serialVersionUID = 1L;

	private byte[] image;

	public byte[] getImage() {
		return image;
	}

	/**
	 * Keeps the caller's array as it is; later writes to that array change the stored picture.
	 */
	public void setImage(byte[] image) {
		this.image = image;
	}

}
