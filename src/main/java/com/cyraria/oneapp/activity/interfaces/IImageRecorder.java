/*
 * Accepts a Bitmap for the implementer to save.
 */
package com.cyraria.oneapp.activity.interfaces;

import android.graphics.Bitmap;

public interface IImageRecorder {

    public void saveImage(Bitmap bitmap);
}
