/*
 * Sends a single reply image over a short-lived BioB server: DoDeviceDisplay opens the server,
 * picks "vmwnohit.jpg" when the hit count is zero and "vmwhit.jpg" otherwise, names it with the
 * transaction id, hands it to SetOutputData, and closes the server again.
 */
package com.nortatec.android.scannercapturevmw;

import android.app.Activity;

import com.crossmatch.BioB;
import com.crossmatch.BioBSdk;
import com.crossmatch.MobileExtBioBData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ScannerResponseVMw extends Activity implements BioBSdk{

	private BioB m_oObexServer;                 
	private MobileExtBioBData m_oExtBioBData;
	private int m_iNumberOfHits = 0;
	private byte[] m_oImage;
	private boolean m_bDisplayDone = false;
	private boolean m_bServerOpen = false;
	
	/**
	 * Always returns 0, so callers learn whether the image was handed over only from
	 * getDisplayDone.
	 */
	public int DoDeviceDisplay(int iNumberHits, String sPicMsg, byte[] oImage)
	{
		m_oImage = oImage;
		m_iNumberOfHits = iNumberHits;
		m_bDisplayDone = false;
        
        startStopObex();
        
        String sFileName = "";
        int buffersize;
        
        if(m_iNumberOfHits == 0)
        {
        	sFileName = "vmwnohit.jpg";
        	buffersize = 2585;
        }
        else if (m_oImage != null) {
        	sFileName = "vmwhit.jpg";
        	buffersize = 1927;
        }
        else {
			sFileName = "vmwhit.jpg";
			buffersize = 1927;
        }

        StringBuffer oStrBuff = new StringBuffer(sFileName);
        // The "~" and id go just before the extension: "vmwhit.jpg" with a TransactionID of 3
        // becomes "vmwhit~3.jpg", and an id of 0 or less gives "vmwhit~1.jpg".
        oStrBuff.insert(sFileName.indexOf("."),"~");
        if (m_oExtBioBData.TransactionID > 0){
        	oStrBuff.insert(sFileName.indexOf(".") + 1, m_oExtBioBData.TransactionID);
        }
        else{
        	oStrBuff.insert(sFileName.indexOf(".") + 1, "1");
        }

        try {
        	// The image is read whole, buffersize bytes at a time, as one read may return fewer.
        	byte[] b = new byte[buffersize];
        	InputStream is = this.getClass().getResourceAsStream("/res/drawable-mdpi/" + sFileName);
        	ByteArrayOutputStream oReply = new ByteArrayOutputStream();
        	for (int iRead; (iRead = is.read(b)) > 0; ) oReply.write(b, 0, iRead);
        	is.close();
        	m_oObexServer.SetOutputData(oReply.toByteArray(),oStrBuff.toString());
        	// Set only after SetOutputData returns, so an IOException leaves it false.
        	m_bDisplayDone = true;
        } catch (IOException e) {
        }
        
        // The server is closed whether or not the send succeeded.
        CloseScanner();
        return 0;
	}

	public boolean getDisplayDone()
	{
		return m_bDisplayDone;
	}

	@Override
	public void eventCallBack(int iMessageType)
	{
	}
	
	/**
	 * Unlike the capture activity, this registers no device callbacks, so eventCallBack is never
	 * set up to receive messages.
	 */
	private boolean startStopObex()
	{
		if (!m_bServerOpen)
		{
			m_oObexServer = new BioB(this);
			m_oExtBioBData = new MobileExtBioBData();
			m_oObexServer.Open();
			m_bServerOpen = true;
		}
		else
		{
			CloseScanner();
		}
		
		return true;
	}
	
	private int CloseScanner() {
		if (m_oObexServer != null && m_bServerOpen == true) {
			m_oObexServer.Close();
		}
		m_oObexServer = null;
		m_bServerOpen = false;
		return 0;
	}	
}
