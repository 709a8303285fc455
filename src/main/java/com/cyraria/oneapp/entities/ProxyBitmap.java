/*
 * Makes an Android Bitmap serializable: the constructor converts it to bytes with
 * Utils.imageToBytes and stores them in an Image, and each getBitmap call decodes a fresh Bitmap
 * from those bytes.
 */
package com.cyraria.oneapp.entities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cyraria.oneapp.util.Utils;

import java.io.Serializable;

public class ProxyBitmap implements Serializable {

    Image image;


    public ProxyBitmap(Bitmap bitmap) {
        image = new Image();
        byte[] bytes = Utils.imageToBytes(bitmap);
        image.setImage(bytes);
    }

    public Bitmap getBitmap() {
        // BitmapFactory.decodeByteArray returns null when the stored bytes cannot be decoded.
        return BitmapFactory.decodeByteArray(image.getImage(), 0,image.getImage().length);
    }

    public byte[] getBitmapBytes() {
        return image.getImage();
    }
}
