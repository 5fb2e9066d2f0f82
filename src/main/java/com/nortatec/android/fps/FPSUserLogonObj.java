/*
 * Carries the username and password that FPS.UserLogon posts; FPS reads the package-private fields
 * directly.
 */
package com.nortatec.android.fps;

/**
 * Request of FPS.UserLogon.
 */
public class FPSUserLogonObj {
	String m_sUsername = "";
	String m_sPassword = "";

	public void setUsername(String sUsername) {
		m_sUsername = sUsername;
	}
	public void setPassword(String sPassword) {
		m_sPassword = sPassword;
	}
}
