/*
 * Prepares camera frames and stores one captured photo on internal storage. processBitmap rotates
 * a frame about its centre, mirrors it when the front camera is in use and stretches it to 240 by
 * 320 pixels. savePhotos writes a bitmap as a JPEG to a fixed file, and readPhotos decodes that
 * same file back at reduced size. readPhotos relies on computeSampleSize to pick a power-of-two or
 * multiple-of-eight divisor from the image bounds.
 */
package com.enterprise.alcosystems.utility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.enterprise.alcosystems.Session;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapUtils {

    private BitmapUtils() {
        //Utility class, no instances
    }

    public static Bitmap processBitmap(final Bitmap figure, final int orientation) {
        final Matrix matrix = new Matrix();
        // Rotates by orientation degrees about the centre; createBitmap sizes the output to the
        // rotated bounds, so a 90 degree turn swaps width and height.
        matrix.setRotate(orientation, figure.getWidth() / 2f, figure.getHeight() / 2f);
        Bitmap rotateFigure = Bitmap.createBitmap(
                figure, 0, 0, figure.getWidth(), figure.getHeight(), matrix, true);
        int width = rotateFigure.getWidth();
        int height = rotateFigure.getHeight();
        int expectWidth = 240;
        int expectHeight = 320;
        // Each axis scales on its own, so the aspect ratio is not kept: a 480 by 640 image scales
        // by 0.5 on both axes, while a 640 by 480 one scales by 0.375 and about 0.667.
        float scaleWidth = ((float) expectWidth) / width;
        float scaleHeight = ((float) expectHeight) / height;
        Matrix matrixForScale = new Matrix();
        if (Session.isFacingCamera) {
            // The horizontal mirror comes before the scale, so front-camera frames come out
            // flipped left to right.
            matrixForScale.setScale(-1, 1);
        }
        matrixForScale.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(rotateFigure, 0, 0, width, height, matrixForScale, true);
    }

    public static void savePhotos(final Activity activity, final Bitmap bitmap) {
        // savePhotos and readPhotos both build this same path, so the two must change together.
        String filePath = String.format("%s/photos/", activity.getApplicationContext().getFilesDir().getAbsolutePath());
        String photoName = String.format("%sCaptured.jpg", filePath);
        new File(filePath).mkdirs();
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(photoName);
            // The quality is 100 and the file name is fixed, so each save replaces the previous
            // photo.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            // Runs even after a failed open; the helper skips a null stream.
            finalizeSavePhotos(fileOutputStream);
        }
    }

    private static void finalizeSavePhotos(final FileOutputStream fileOutputStream) {
        if (fileOutputStream != null) {
            try {
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static Bitmap readPhotos(final Activity activity) {
        String filePath = String.format("%s/photos/", activity.getApplicationContext().getFilesDir().getAbsolutePath());
        String photoName = String.format("%sCaptured.jpg", filePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight without allocating pixels, so the
        // sample size can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoName, options);
        // With no minimum side and a budget of 16,384 pixels, a 240 by 320 photo gives
        // ceil(sqrt(76800 / 16384)) = 3, which computeSampleSize rounds to 4, so the photo decodes
        // at 60 by 80.
        options.inSampleSize = computeSampleSize( options, -1, 128*128);
        options.inJustDecodeBounds = false;
        try {
            return BitmapFactory.decodeFile(photoName, options);
        } catch (OutOfMemoryError o) {
            o.printStackTrace();
        }
        return null;
    }

    public static int computeSampleSize(final BitmapFactory.Options options,
                                        final int minSideLength, final int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
        int resultSize;
        // Small sizes round up to the next power of two (3 becomes 4, 5 becomes 8), and larger
        // ones round up to a multiple of 8 (9 becomes 16, 17 becomes 24).
        if (initialSize <= 8) {
            resultSize = 1;
            while (resultSize < initialSize) {
                resultSize <<= 1;
            }
        } else {
            resultSize = (initialSize + 7) / 8 * 8;
        }
        return resultSize;
    }

    private static int computeInitialSampleSize(final BitmapFactory.Options options,
                                                final int minSideLength, final int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        int lowerBound;
        int upperBound;
        // A -1 argument means that bound is not used: lowerBound comes from the pixel budget and
        // upperBound from the shortest side, with 128 as the cap when no side is given.
        if (maxNumOfPixels == -1) {
            lowerBound = 1;
        } else {
            lowerBound = (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        }
        if (minSideLength == -1) {
            upperBound = 128;
        } else {
            upperBound = (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
        }
        // With a pixel budget but no side, the method returns lowerBound, either here or in the
        // branch below.
        if (upperBound < lowerBound) {
            return lowerBound;
        }
        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1){
            return lowerBound;
        }
        return upperBound;
    }
}
