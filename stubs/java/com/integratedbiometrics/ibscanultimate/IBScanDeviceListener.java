/*
 * Stand-in for the Integrated Biometrics IBScanUltimate SDK (a USB fingerprint scanner), which
 * can't be had. Only the members that the app calls or implements are here. The scanner reads the
 * image file of two fingers side by side that the setting ibscan.image names; without it no
 * scanner is attached.
 */
package com.integratedbiometrics.ibscanultimate;

public interface IBScanDeviceListener {
    void deviceCommunicationBroken(IBScanDevice device);

    void deviceFingerCountChanged(IBScanDevice device, IBScanDevice.FingerCountState fingerState);

    void deviceAcquisitionBegun(IBScanDevice device, IBScanDevice.ImageType imageType);

    void deviceAcquisitionCompleted(IBScanDevice device, IBScanDevice.ImageType imageType);

    void deviceFingerQualityChanged(IBScanDevice device, IBScanDevice.FingerQualityState[] fingerQualities);

    void deviceImagePreviewAvailable(IBScanDevice device, IBScanDevice.ImageData image);

    void deviceImageResultAvailable(IBScanDevice device, IBScanDevice.ImageData image, IBScanDevice.ImageType imageType, IBScanDevice.ImageData[] splitImageArray);

    void devicePlatenStateChanged(IBScanDevice device, IBScanDevice.PlatenState platenState);

    void deviceWarningReceived(IBScanDevice device, IBScanException warning);
}
