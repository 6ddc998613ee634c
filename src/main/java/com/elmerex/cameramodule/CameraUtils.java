package com.elmerex.cameramodule;

import android.graphics.Bitmap;
import android.hardware.Camera;

public class CameraUtils {

    /**
     * Converts an NV21 frame (the Y plane, then one V and U pair for each 2x2 block) to
     * ARGB_8888 with the BT.601 video-range coefficients in 10-bit fixed point.
     */
    public void decodeYUV420SP(int[] rgb, byte[] yuv420sp, int width, int height) {
        int frameSize = width * height;

        for (int j = 0; j < height; j++) {
            int uvp = frameSize + (j >> 1) * width;

            for (int i = 0; i < width; i++) {
                int y = 1192 * Math.max((0xff & yuv420sp[j * width + i]) - 16, 0);
                int v = (0xff & yuv420sp[uvp + (i & ~1)]) - 128;
                int u = (0xff & yuv420sp[uvp + (i & ~1) + 1]) - 128;

                int r = clamp(y + 1634 * v);
                int g = clamp(y - 833 * v - 400 * u);
                int b = clamp(y + 2066 * u);

                rgb[j * width + i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
    }

    private int clamp(int value) {
        return Math.min(Math.max(value, 0), 262143) >> 10;
    }

    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
    }

    /**
     * Sets the auto-exposure lock in the camera's parameters, keeping the preview size.
     */
    public void lockAutoExposure(Camera camera, boolean lock, int previewWidth, int previewHeight) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(previewWidth, previewHeight);
        parameters.setAutoExposureLock(lock);
        camera.setParameters(parameters);
    }
}
