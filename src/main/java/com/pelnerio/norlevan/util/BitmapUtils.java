/*
 * Reads image dimensions from files and decodes downsampled bitmaps. It uses BitmapFactory
 * bounds-only passes, so the size is known before any pixel memory is allocated.
 */
package com.pelnerio.norlevan.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BitmapUtils {
	/**
	 * Returns the options after a bounds-only decode. If the file cannot be opened, the stack
	 * trace is printed and the options come back with no size filled in.
	 */
	public static BitmapFactory.Options readImageBounds(String filePath) {
		BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        o.inPurgeable = true;
        FileInputStream in = null;
        try {
			in = new FileInputStream(filePath);
			BitmapFactory.decodeStream(in,null,o);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
        return o;
	}

    public static Bitmap decodeSampled(String filePath, int sampleSize) {
        try {

            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            o.inPurgeable = true;
            BitmapFactory.decodeFile(filePath, o);

            // Find the correct scale value. It should be the power of 2.
            final int REQUIRED_SIZE = sampleSize == 0 ? o.outWidth : sampleSize;
            int width = o.outWidth, height = o.outHeight;
            int scale = 1;
            // Halves both sides while each half stays at or above the target. For example,
            // 4000x3000 with target 500 goes to 2000x1500 and then 1000x750, and stops because 375
            // < 500, giving scale 4.
            while (true) {
                if (width / 2 < REQUIRED_SIZE || height / 2 < REQUIRED_SIZE) {
                    break;
                }
                width /= 2;
                height /= 2;
                scale *= 2;
            }

            // Decode with inSampleSize
            o.inSampleSize = scale;
            o.inJustDecodeBounds=false;
            return BitmapFactory.decodeFile(filePath, o);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            System.gc();
            e.printStackTrace();
        }
        return null;
    }
}
