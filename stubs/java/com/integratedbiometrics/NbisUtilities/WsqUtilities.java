/*
 * Stand-in for the WSQ compressor of the Integrated Biometrics SDK, which can't be had (no Java
 * WSQ encoder is served). It keeps the print without compressing it: the bitmap's pixels as 8-bit
 * grey in a binary PGM ("P5", width, height, 255, then one byte a pixel, row by row). The FPS
 * stand-in server compares prints in this form.
 */
package com.integratedbiometrics.NbisUtilities;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class WsqUtilities {
    public static byte[] compress(Bitmap bitmap, float bitRate) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = ("P5\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII);
        out.write(header, 0, header.length);
        for (int p : pixels) {
            out.write((((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000);
        }
        return out.toByteArray();
    }
}
