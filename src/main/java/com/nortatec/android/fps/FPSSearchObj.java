package com.nortatec.android.fps;

/**
 * Request and answer of FPS.Search: two prints with their finger positions (ANSI/NIST codes) in,
 * the reference id of the search out.
 */
public class FPSSearchObj {
	String m_sUsername = "";
	int m_iFinger1 = 0;
	byte[] m_oFP1;
	int m_iFinger2 = 0;
	byte[] m_oFP2;
	String m_sReferenceId = "";

	public void setUsername(String sUsername) {
		m_sUsername = sUsername;
	}
	public void setFinger1(int iFinger1) {
		m_iFinger1 = iFinger1;
	}
	public void setFP1(byte[] oFP1) {
		m_oFP1 = oFP1;
	}
	public void setFinger2(int iFinger2) {
		m_iFinger2 = iFinger2;
	}
	public void setFP2(byte[] oFP2) {
		m_oFP2 = oFP2;
	}
	public String getReferenceId() {
		return m_sReferenceId;
	}
}
