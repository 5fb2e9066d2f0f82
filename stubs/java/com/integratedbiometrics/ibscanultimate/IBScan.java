/*
 * Stand-in for the Integrated Biometrics IBScanUltimate SDK (a USB fingerprint scanner), which
 * can't be had. Only the members that the app calls or implements are here. The scanner reads the
 * image file of two fingers side by side that the setting ibscan.image names; without it no
 * scanner is attached.
 */
package com.integratedbiometrics.ibscanultimate;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.io.File;

public class IBScan {
    private static IBScan s_instance;

    private IBScanListener m_listener;

    public static class DeviceDesc {
        public final String productName;
        public final String serialNumber;

        DeviceDesc(String productName, String serialNumber) {
            this.productName = productName;
            this.serialNumber = serialNumber;
        }
    }

    public static synchronized IBScan getInstance(Context context) {
        if (s_instance == null) {
            s_instance = new IBScan();
        }
        return s_instance;
    }

    public void setScanListener(IBScanListener listener) {
        m_listener = listener;
    }

    /** No USB device is this stand-in's scanner. */
    public static boolean isScanDevice(UsbDevice device) {
        return false;
    }

    public boolean hasPermission(int deviceIndex) {
        return true;
    }

    public void requestPermission(int deviceIndex) {
    }

    public int getDeviceCount() throws IBScanException {
        return imageFile() != null ? 1 : 0;
    }

    public DeviceDesc getDeviceDescription(int deviceIndex) throws IBScanException {
        return new DeviceDesc("IBScan stand-in", checkedImageFile(deviceIndex).getName());
    }

    /** Opens the scanner on a thread of its own and answers scanDeviceOpenComplete from there. */
    public void openDeviceAsync(final int deviceIndex) throws IBScanException {
        final File image = checkedImageFile(deviceIndex);
        final IBScanListener listener = m_listener;
        new Thread(new Runnable() {
            public void run() {
                listener.scanDeviceOpenComplete(deviceIndex, new IBScanDevice(image), null);
            }
        }, "IBScan open").start();
    }

    private static File imageFile() {
        String path = System.getProperty("ibscan.image");
        return path != null && new File(path).isFile() ? new File(path) : null;
    }

    private static File checkedImageFile(int deviceIndex) throws IBScanException {
        File image = imageFile();
        if (image == null || deviceIndex != 0) {
            throw new IBScanException(IBScanException.Type.DEVICE_NOT_FOUND);
        }
        return image;
    }
}
