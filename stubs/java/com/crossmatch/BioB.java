/*
 * Stand-in for the Crossmatch BioB SDK (the wireless fingerprint device's receiving server),
 * which can't be had. Only the members that the app calls are here.
 *
 * In place of the wireless push, Open() watches the folder that the setting biob.inbox names:
 * each file put there is one transfer from the device, its name giving the transaction id
 * (name~ID.ext). SetOutputData writes what the device would show into the folder that
 * biob.outbox names.
 */
package com.crossmatch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class BioB {
	private static final int POLL_MILLIS = 100;

	private final BioBSdk m_oSdk;
	private final Set<Integer> m_setCallbackTypes = new HashSet<Integer>();
	private Vector<byte[]> m_vFir;
	private MobileExtBioBData m_oExtBioBData;
	private volatile Thread m_oWatcher;

	public BioB(BioBSdk oSdk) {
		m_oSdk = oSdk;
	}

	public int Open() {
		String sInbox = System.getProperty("biob.inbox");
		if (sInbox == null || m_oWatcher != null) return 0;
		final File oInbox = new File(sInbox);
		m_oWatcher = new Thread(new Runnable() {
			public void run() {
				while (m_oWatcher == Thread.currentThread()) {
					receive(oInbox);
					try {
						Thread.sleep(POLL_MILLIS);
					} catch (InterruptedException ex1) {
						return;
					}
				}
			}
		}, "BioB inbox");
		m_oWatcher.setDaemon(true);
		m_oWatcher.start();
		return 0;
	}

	public int Close() {
		Thread oWatcher = m_oWatcher;
		m_oWatcher = null;
		if (oWatcher != null) oWatcher.interrupt();
		return 0;
	}

	public synchronized int RegisterDeviceCallback(int iType, Vector<byte[]> vFir, MobileExtBioBData oExtBioBData) {
		m_setCallbackTypes.add(iType);
		m_vFir = vFir;
		m_oExtBioBData = oExtBioBData;
		return 0;
	}

	/**
	 * Reads an ANSI/INCITS 381 finger image record: a 36-byte general header whose byte 22 holds
	 * the number of finger views, then per view a 14-byte header (4-byte block length, finger
	 * position, ...) followed by its image data.
	 */
	public int getImages(byte[] oFir, Vector<fingerImg> vImages) {
		if (oFir.length < 36 || oFir[0] != 'F' || oFir[1] != 'I' || oFir[2] != 'R') return 1;
		int iViews = oFir[22] & 0xff;
		int iOffset = 36;
		for (int i = 0; i < iViews && iOffset + 14 <= oFir.length; i++) {
			int iLength = ((oFir[iOffset] & 0xff) << 24) | ((oFir[iOffset + 1] & 0xff) << 16)
					| ((oFir[iOffset + 2] & 0xff) << 8) | (oFir[iOffset + 3] & 0xff);
			int iPos = oFir[iOffset + 4] & 0xff;
			vImages.add(new fingerImg(iPos, Arrays.copyOfRange(oFir, iOffset + 14, iOffset + iLength)));
			iOffset += iLength;
		}
		return 0;
	}

	public int SetOutputData(byte[] oData, String sFileName) throws IOException {
		String sOutbox = System.getProperty("biob.outbox");
		if (sOutbox == null) return 1;
		File oOutbox = new File(sOutbox);
		oOutbox.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(oOutbox, sFileName));
		out.write(oData);
		out.close();
		return 0;
	}

	private void receive(File oInbox) {
		File[] aoFiles = oInbox.listFiles();
		if (aoFiles == null) return;
		Arrays.sort(aoFiles);
		for (File oFile : aoFiles) {
			Vector<byte[]> vFir;
			MobileExtBioBData oExtBioBData;
			synchronized (this) {
				vFir = m_vFir;
				oExtBioBData = m_oExtBioBData;
			}
			if (vFir == null || !oFile.isFile()) return;
			byte[] oBytes;
			try {
				oBytes = Files.readAllBytes(oFile.toPath());
			} catch (IOException ex1) {
				continue;
			}
			oFile.delete();
			oExtBioBData.TransactionID = transactionId(oFile.getName());
			event(2);
			event(4);
			vFir.add(oBytes);
			event(1);
		}
	}

	private static int transactionId(String sName) {
		int iTilde = sName.lastIndexOf('~');
		int iDot = sName.lastIndexOf('.');
		if (iTilde < 0) return 0;
		try {
			return Integer.parseInt(sName.substring(iTilde + 1, iDot > iTilde ? iDot : sName.length()));
		} catch (NumberFormatException ex1) {
			return 0;
		}
	}

	private void event(int iType) {
		boolean bRegistered;
		synchronized (this) {
			bRegistered = m_setCallbackTypes.contains(iType);
		}
		if (bRegistered) m_oSdk.eventCallBack(iType);
	}
}
