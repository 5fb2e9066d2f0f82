/*
 * Stand-in for the Crossmatch BioB SDK (the wireless fingerprint device's receiving server),
 * which can't be had. Only the members that the app calls are here.
 */
package com.crossmatch;

/**
 * Facts about the last transfer from the device.
 */
public class MobileExtBioBData {
	public int TransactionID = 0;
}
