/*
 * Holds one image: its kind and format as validated wrapper objects, plus the pixel bytes, width
 * and height. The width, height and data are stored as given; the data length is not checked
 * against the dimensions.
 */
package com.evbefen.iddk.android;

public class IddkImage {

	private IddkImageKind imageKind;
	private IddkImageFormat imageFormat;
	private byte []imageData;
	private int imageWidth;
	private int imageHeight;

	public IddkImage() {
		
		// The default image has an unknown kind, raw mono format, 0x0 size and null data.
		imageKind = new IddkImageKind(IddkImageKind.IDDK_IKIND_UNKNOWN);
		imageFormat = new IddkImageFormat(IddkImageFormat.IDDK_IFORMAT_MONO_RAW);
		imageWidth = 0;
		imageHeight = 0;
		imageData = null;
	}
	
	public IddkImage(int kind, int format, int width, int height, byte []data) {
		
		imageFormat = new IddkImageFormat(format);
		imageKind = new IddkImageKind(kind);
		imageWidth = width;
		imageHeight = height;
		// The array is kept by reference, so later writes by the caller show up in this image.
		imageData = data;	
	}
	
	public IddkImageKind getImageKind() {
		return imageKind;
	}
	public void setImageKind(int kind) {
		// Changes the existing IddkImageKind in place, so any holder of getImageKind's object sees
		// the change. A code refused by setValue leaves the old kind. imageKind must not be null
		// here.
		this.imageKind.setValue(kind);;
	}
	public void setImageKind(IddkImageKind kind) {
		// Swaps in the caller's object. A later setImageKind(int) then changes that shared object.
		this.imageKind = kind;
	}

	public IddkImageFormat getImageFormat() {
		return imageFormat;
	}
	public void setImageFormat(int format) {
		// Works like setImageKind(int): it changes the shared format object in place, and
		// imageFormat must not be null.
		this.imageFormat.setValue(format);;
	}
	public void setImageFormat(IddkImageFormat format) {
		this.imageFormat = format;
	}

	public byte[] getImageData() {
		return imageData;
	}
	public void setImageData(byte[] data) {
		this.imageData = data;
	}

	public int getImageWidth() {
		return imageWidth;
	}
	public void setImageWidth(int width) {
		this.imageWidth = width;
	}

	public int getImageHeight() {
		return imageHeight;
	}
	public void setImageHeight(int height) {
		this.imageHeight = height;
	}
}
