/*
 * Stand-in for the Integrated Biometrics IBScanUltimate SDK (a USB fingerprint scanner), which
 * can't be had. Only the members that the app calls or implements are here. The scanner reads the
 * image file of two fingers side by side that the setting ibscan.image names; without it no
 * scanner is attached.
 */
package com.integratedbiometrics.ibscanultimate;

public class IBScanException extends Exception {
    public enum Type {
        DEVICE_NOT_FOUND,
        DEVICE_NOT_OPENED,
        FILE_READ_ERROR
    }

    private final Type m_type;

    public IBScanException(Type type) {
        super(type.toString());
        m_type = type;
    }

    public Type getType() {
        return m_type;
    }
}
