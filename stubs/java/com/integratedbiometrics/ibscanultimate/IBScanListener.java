/*
 * Stand-in for the Integrated Biometrics IBScanUltimate SDK (a USB fingerprint scanner), which
 * can't be had. Only the members that the app calls or implements are here. The scanner reads the
 * image file of two fingers side by side that the setting ibscan.image names; without it no
 * scanner is attached.
 */
package com.integratedbiometrics.ibscanultimate;

public interface IBScanListener {
    void scanDeviceAttached(int deviceIndex);

    void scanDeviceDetached(int deviceIndex);

    void scanDevicePermissionGranted(int deviceIndex, boolean granted);

    void scanDeviceCountChanged(int deviceCount);

    void scanDeviceInitProgress(int deviceIndex, int progressValue);

    void scanDeviceOpenComplete(int deviceIndex, IBScanDevice device, IBScanException exception);
}
