package com.nortatec.android.scannercapturevmw;

/**
 * Names of the finger positions, indexed by their ANSI/NIST finger position code.
 */
public class fingerPos {
	public String[] fPos = {
		"Unknown finger",
		"Right thumb",
		"Right index",
		"Right middle",
		"Right ring",
		"Right little",
		"Left thumb",
		"Left index",
		"Left middle",
		"Left ring",
		"Left little"
	};
}
