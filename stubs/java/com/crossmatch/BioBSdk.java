/*
 * Stand-in for the Crossmatch BioB SDK (the wireless fingerprint device's receiving server),
 * which can't be had. Only the members that the app calls are here.
 */
package com.crossmatch;

/**
 * Receives the server's events: 1 FIR received, 2 transfer started, 4 transfer completed.
 */
public interface BioBSdk {
	void eventCallBack(int iMessageType);
}
