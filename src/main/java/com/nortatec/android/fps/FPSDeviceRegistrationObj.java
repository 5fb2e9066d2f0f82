/*
 * Holds the four device strings that FPS.DeviceRegistration posts. Each starts empty, and FPS
 * reads the package-private fields directly.
 */
package com.nortatec.android.fps;

/**
 * Request of FPS.DeviceRegistration: the device that will send searches.
 */
public class FPSDeviceRegistrationObj {
	String m_sDeviceId = "";
	String m_sDeviceType = "";
	String m_sMachine = "";
	String m_sMachineType = "";

	public void setDeviceId(String sDeviceId) {
		m_sDeviceId = sDeviceId;
	}
	public void setDeviceType(String sDeviceType) {
		m_sDeviceType = sDeviceType;
	}
	public void setMachine(String sMachine) {
		m_sMachine = sMachine;
	}
	public void setMachineType(String sMachineType) {
		m_sMachineType = sMachineType;
	}
}
