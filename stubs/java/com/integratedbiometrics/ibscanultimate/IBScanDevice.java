/*
 * Stand-in for the Integrated Biometrics IBScanUltimate SDK (a USB fingerprint scanner), which
 * can't be had. Only the members that the app calls or implements are here. The scanner reads the
 * image file of two fingers side by side that the setting ibscan.image names; without it no
 * scanner is attached.
 */
package com.integratedbiometrics.ibscanultimate;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class IBScanDevice {
    /** Time the stand-in scanner takes before fingers are on the platen. */
    private static final int FINGER_PLACEMENT_MILLIS = 500;

    public enum ImageType {
        ROLL_SINGLE_FINGER("Single finger rolled"),
        FLAT_TWO_FINGERS("Two fingers flat");

        private final String m_description;

        ImageType(String description) {
            m_description = description;
        }

        public String toDescription() {
            return m_description;
        }
    }

    public enum ImageResolution {
        RESOLUTION_500
    }

    public enum PropertyId {
        ENABLE_POWER_SAVE_MODE
    }

    public enum FingerCountState {
        FINGER_COUNT_OK,
        TOO_MANY_FINGERS,
        TOO_FEW_FINGERS,
        NON_FINGER
    }

    public enum FingerQualityState {
        FINGER_NOT_PRESENT,
        GOOD,
        FAIR,
        POOR
    }

    public enum PlatenState {
        CLEARED,
        HAS_FINGERS
    }

    public enum RollingState {
        NOT_PRESENT
    }

    public static class RollingData {
        public final RollingState rollingState;
        public final int rollingLineX;

        RollingData(RollingState rollingState, int rollingLineX) {
            this.rollingState = rollingState;
            this.rollingLineX = rollingLineX;
        }
    }

    /** An 8-bit grey image, one byte a pixel, row by row. */
    public static class ImageData {
        public final int width;
        public final int height;
        public final byte[] buffer;

        ImageData(int width, int height, byte[] buffer) {
            this.width = width;
            this.height = height;
            this.buffer = buffer;
        }

        public Bitmap toBitmap() {
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                int grey = buffer[i] & 0xff;
                pixels[i] = 0xff000000 | (grey << 16) | (grey << 8) | grey;
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        }

        public Bitmap toBitmapScaled(int dstWidth, int dstHeight) {
            if (dstWidth <= 0 || dstHeight <= 0) {
                return null;
            }
            return Bitmap.createScaledBitmap(toBitmap(), dstWidth, dstHeight, true);
        }

        public Bitmap toBitmapScaled(int dstWidth, int dstHeight, RollingState rollingState, int rollingLineX) {
            return toBitmapScaled(dstWidth, dstHeight);
        }

        /** The columns from x to x + w. */
        ImageData crop(int x, int w) {
            byte[] part = new byte[w * height];
            for (int y = 0; y < height; y++) {
                System.arraycopy(buffer, y * width + x, part, y * w, w);
            }
            return new ImageData(w, height, part);
        }
    }

    private final File m_imageFile;
    private volatile IBScanDeviceListener m_listener;
    private volatile boolean m_open = true;
    private volatile boolean m_captureActive = false;

    IBScanDevice(File imageFile) {
        m_imageFile = imageFile;
    }

    public void setScanDeviceListener(IBScanDeviceListener listener) {
        m_listener = listener;
    }

    /**
     * This stub only checks that the device is open and ignores both the property id and the
     * value, unlike the SDK, which applies the setting to the scanner.
     */
    public void setProperty(PropertyId propertyId, String value) throws IBScanException {
        checkOpen();
    }

    public boolean isCaptureAvailable(ImageType imageType, ImageResolution resolution) throws IBScanException {
        checkOpen();
        return imageType == ImageType.FLAT_TWO_FINGERS;
    }

    /**
     * Scans the image file on a thread of its own, as a device would: finger qualities, a preview,
     * then the result with the image's left and right halves as the two split images.
     */
    public void beginCaptureImage(final ImageType imageType, ImageResolution resolution, int captureOptions) throws IBScanException {
        checkOpen();
        Bitmap bitmap = BitmapFactory.decodeFile(m_imageFile.getPath());
        if (bitmap == null) {
            throw new IBScanException(IBScanException.Type.FILE_READ_ERROR);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] grey = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            grey[i] = (byte) ((((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000);
        }
        final ImageData image = new ImageData(width, height, grey);

        m_captureActive = true;
        new Thread(new Runnable() {
            public void run() {
                capture(image, imageType);
            }
        }, "IBScan capture").start();
    }

    public boolean isCaptureActive() throws IBScanException {
        checkOpen();
        return m_captureActive;
    }

    public void cancelCaptureImage() throws IBScanException {
        checkOpen();
        m_captureActive = false;
    }

    /**
     * This stub returns a fixed NOT_PRESENT state with a rolling line at -1 and does not read any
     * live rolling progress from a scanner, as the SDK does during a rolled capture.
     */
    public RollingData getRollingInfo() throws IBScanException {
        checkOpen();
        return new RollingData(RollingState.NOT_PRESENT, -1);
    }

    public void close() throws IBScanException {
        m_captureActive = false;
        m_open = false;
    }

    private void checkOpen() throws IBScanException {
        if (!m_open) {
            throw new IBScanException(IBScanException.Type.DEVICE_NOT_OPENED);
        }
    }

    private void capture(ImageData image, ImageType imageType) {
        try {
            Thread.sleep(FINGER_PLACEMENT_MILLIS);
            while (m_listener == null && m_captureActive) {
                Thread.sleep(20);
            }
        } catch (InterruptedException ie) {
            return;
        }
        IBScanDeviceListener listener = m_listener;
        if (!m_captureActive || listener == null) {
            return;
        }
        listener.deviceAcquisitionBegun(this, imageType);
        listener.devicePlatenStateChanged(this, PlatenState.HAS_FINGERS);
        listener.deviceFingerCountChanged(this, FingerCountState.FINGER_COUNT_OK);
        listener.deviceFingerQualityChanged(this, new FingerQualityState[] {FingerQualityState.GOOD, FingerQualityState.GOOD});
        listener.deviceImagePreviewAvailable(this, image);
        if (!m_captureActive) {
            return;
        }
        listener.deviceAcquisitionCompleted(this, imageType);
        m_captureActive = false;
        int half = image.width / 2;
        listener.deviceImageResultAvailable(this, image, imageType, new ImageData[] {image.crop(0, half), image.crop(half, half)});
    }
}
