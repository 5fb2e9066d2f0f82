/*
 * Stand-in for the Crossmatch BioB SDK (the wireless fingerprint device's receiving server),
 * which can't be had. Only the members that the app calls are here.
 */
package com.crossmatch;

/**
 * One finger view of a FIR: its ANSI/NIST finger position and its image file's bytes.
 */
public class fingerImg {
	private final int m_iPos;
	private final byte[] m_oFimg;

	fingerImg(int iPos, byte[] oFimg) {
		m_iPos = iPos;
		m_oFimg = oFimg;
	}

	public int getPos() {
		return m_iPos;
	}

	public byte[] getFimg() {
		return m_oFimg;
	}
}
