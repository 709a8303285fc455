/*
 * Lets camera page fragments pass a bitmap to their host activity for saving.
 */
package com.cyraria.oneapp.activity.fragments;

import android.graphics.Bitmap;

import com.cyraria.oneapp.activity.interfaces.IImageRecorder;

public abstract class BaseCameraFragment extends BasePageFragment {

    public void saveImage(Bitmap mBitmap) {
        // Non-IImageRecorder hosts drop the bitmap.
        if(getActivity() instanceof IImageRecorder) {
            ((IImageRecorder) getActivity()).saveImage(mBitmap);
        }
    }
}
