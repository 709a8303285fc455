/*
 * Renders views into bitmaps and packs bitmaps into one bit per pixel. Each packed image is
 * returned with its row width in bytes and its height in pixels. Rows are padded to whole bytes,
 * and the first pixel of each byte lands in its highest bit.
 */
package com.cyraria.oneapp.activity.sales.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PrinterUtils {

    public static Bitmap loadBitmapFromView(View v) {
        // The view must already have a non-zero width and height, because a bitmap can't be
        // created with a zero dimension.
        Bitmap b = Bitmap.createBitmap( v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        v.draw(c);
        return b;
    }
    public static List<ResultData> rgbaToMonochrome(List<Bitmap> bitmapList) {
        List<ResultData> resultDataList = new ArrayList<>();

        for (Bitmap pic : bitmapList) {

            // The bitmap is expected to hold four bytes per pixel, as in ARGB_8888, because the
            // loop below steps through the copied pixels four bytes at a time.
            ByteBuffer byteBuffer = ByteBuffer.allocate(pic.getByteCount());



            int width = pic.getWidth();
            int height = pic.getHeight();

            int widthBytes = 0;
            ResultData resultData = new ResultData();
            // Rounds the row width up to whole bytes: a width of 100 gives 13 bytes per row, so a
            // height of 50 needs 650 bytes.
            if(width % 8 != 0) {
                widthBytes = (width / 8 + 1);
                resultData.resultWidthInBytes = widthBytes;

            } else {
                widthBytes = (width / 8);
                resultData.resultWidthInBytes = widthBytes;
            }

            resultData.resultHeigthInPixel = height;
            int size = widthBytes * height;

            ByteBuffer byteBufferResult = ByteBuffer.allocate(size);

            // Reads the pixels from the bitmap
            pic.copyPixelsToBuffer(byteBuffer);

            byte[] bitmapArray = byteBuffer.array();

            byte byteToPut = 0;

            int pos = 7;

            for (int pixel = 0; pixel < bitmapArray.length; pixel += 4) {

                // Color represents a pixel
                int color = bitmapArray[pixel];

                if (color == 0) {
                    byteToPut |= (0 << pos);
                } else {
                    byteToPut |= (1 << pos);
                }

                // A byte is written after eight pixels or at the end of each row, so each row is
                // padded to whole bytes.
                if (pos == 0 || (pixel / 4 + 1) % width == 0) {
                    pos = 7;
                    byteBufferResult.put(byteToPut);
                    byteToPut = 0;
                    continue;
                }
                // Moves to the next lower bit; pos restarts at 7 after each written byte, so the
                // first pixel of a byte goes into bit 7.
                pos--;
            }

            resultData.result = byteBufferResult.array();
            resultDataList.add(resultData);
        }

        return resultDataList;
    }


    private void saveToFile(Bitmap bitmap, int dummySalesId) {
        // save bitmap to the public pictures directory
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(dir, "slip_" + dummySalesId + ".bmp");
        try {
            file.createNewFile();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            byte[] bitmapData = bos.toByteArray();

            //write the bytes in file
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bitmapData);
            fos.flush();
            fos.close();

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * One packed image: result holds resultHeigthInPixel rows of resultWidthInBytes bytes each.
     */
    public static class ResultData {
        public byte[] result;
        public int resultWidthInBytes;
        public int resultHeigthInPixel;
    }
}
