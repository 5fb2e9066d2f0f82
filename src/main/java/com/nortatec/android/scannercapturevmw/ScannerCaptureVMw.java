/*
 * Runs a fingerprint capture screen that opens a BioB server on create and registers this activity
 * for callback message types 1, 2 and 4, all sharing m_vFir and m_oExtBioBData. When eventCallBack
 * gets type 1, it extracts images from each received FIR into m_oFImgs, keeps the first two, and
 * posts runnables through handler to show them and send a reply image. The OK button or the
 * home-up item runs doFinish, which closes the server. On OK, doFinish also writes both images as
 * WSQ files to the paths from the intent, then returns the Captured flag and finger positions as
 * result extras.
 */
package com.nortatec.android.scannercapturevmw;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crossmatch.BioB;
import com.crossmatch.BioBSdk;
import com.crossmatch.MobileExtBioBData;
import com.crossmatch.fingerImg;
import com.integratedbiometrics.NbisUtilities.WsqUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class ScannerCaptureVMw extends Activity implements BioBSdk {

	/**
	 * True between Open in startStopObex and CloseScanner, so Close is called at most once per
	 * Open and startStopObex knows which way to toggle.
	 */
	boolean m_bServerOpen = false;
	LinearLayout layout_2;
	/**
	 * The runnables below are posted here so view changes run on the handler's thread, not on
	 * whichever thread calls eventCallBack.
	 */
	final Handler handler = new Handler();
	
	private fingerPos fPos = new fingerPos();
	private fingerImg m_oFImg1;
	private fingerImg m_oFImg2;
	private BioB m_oObexServer;                 
	private MobileExtBioBData m_oExtBioBData;  
	private String m_sFP1FileName = "";
	private String m_sFP2FileName = "";
	/**
	 * These start as the caller's extras, and doFinish overwrites them with the positions of the
	 * captured images before returning them.
	 */
	private int m_iFinger1 = 0;
	private int m_iFinger2 = 0;
	private Boolean m_bCaptured = false;
	private String m_sLastError = "";
	
	/**
	 * BioB fills this through the callback registrations, and eventCallBack empties it after each
	 * type-1 message.
	 */
	private Vector<byte[]> m_vFir;
	private Vector<fingerImg> m_oFImgs;
	
	/**
	 * updateTextUI reads this when it runs, not when it is posted, so a later assignment before it
	 * runs shows only the later text.
	 */
	private String m_sData;
	private TextView txtInstructions;
	private Button btnOK;
	private TextView txtFinger1;
	private ImageView imgFinger1;
	private TextView txtFinger2;
	private ImageView imgFinger2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scanner_capture_vmw);
		
		//get file names, etc from Extra Info
		ActionBar oActionBar = getActionBar();
		oActionBar.setDisplayHomeAsUpEnabled(true);
        Intent oIntent = this.getIntent();
        m_sFP1FileName = oIntent.getStringExtra("FP1FileName");
        m_sFP2FileName = oIntent.getStringExtra("FP2FileName");
        // The finger extras must be decimal strings; a non-numeric value makes Integer.valueOf
        // throw NumberFormatException.
        m_iFinger1 = Integer.valueOf(oIntent.getStringExtra("Finger1"));
        m_iFinger2 = Integer.valueOf(oIntent.getStringExtra("Finger2"));
        
        // initialize controls
        txtInstructions = (TextView) findViewById(R.id.txtInstructions);
        btnOK = (Button) findViewById(R.id.btnOK);
        txtFinger1 = (TextView) findViewById(R.id.txtFinger1);
        imgFinger1 = (ImageView) findViewById(R.id.imgFinger1);
        txtFinger2 = (TextView) findViewById(R.id.txtFinger2);
        imgFinger2 = (ImageView) findViewById(R.id.imgFinger2);

		// m_bServerOpen is false on a fresh activity, so this call opens the server rather than
		// closing it.
		startStopObex();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean bRet = false;
		switch (item.getItemId())
		{
		// The home-up arrow is treated as a cancel, which still closes the scanner and returns a
		// result.
		case android.R.id.home: 
		{
			btnCancel_Click();
			bRet = true;
			break;
		}
		default: bRet = super.onOptionsItemSelected(item);
			break;
		}
		
		return bRet;
	}
	
	public void btnCancel_Click()
	{
		m_bCaptured = false;
		// doFinish returns non-zero only after catching an exception, and in that case the
		// activity stays open with the error shown.
		if(doFinish() != 0) MessageBox("MobileID", m_sLastError);
	}
	
	public void btnOK_Click(View v)
	{
		m_bCaptured = true;
		if(doFinish() != 0) MessageBox("MobileID", m_sLastError);
	}
	
	/**
	 * Always returns 0 and always leaves the server null and marked closed, even if it was never
	 * opened.
	 */
	private int CloseScanner() {
		
		if (m_oObexServer != null && m_bServerOpen == true) {
			m_oObexServer.Close();
		}
		m_oObexServer = null;
		
		m_bServerOpen = false;
		return 0;
	}
	
	private int doFinish()
	{
		int iRet = 0;
		
		try 
		{
			
			//close the scanner
			iRet = CloseScanner();
			if(iRet != 0)
			{
				MessageBox("MobileID", m_sLastError);
				return iRet;
			}
			
			if (m_bCaptured == true)
			{
				txtInstructions.setText("Creating WSQ's ...");
				// The positions come from the scanned images, so the result reports the fingers
				// actually captured, whatever the caller asked for.
				m_iFinger1 = m_oFImg1.getPos();
				m_iFinger2 = m_oFImg2.getPos();

				String sFileName1 = m_sFP1FileName;
				String sFileName2 = m_sFP2FileName;
				File oFile = new File(sFileName1);
				// Any old file at either path is removed first, so a failure part way through
				// cannot leave a stale WSQ beside a new one.
				if (oFile.exists()) oFile.delete();
				oFile = new File(sFileName2);
				if (oFile.exists()) oFile.delete();

				//First FP to WSQ and write to file
                byte[] fImgTemp = m_oFImg1.getFimg();
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // The image bytes are decoded to a Bitmap and then WSQ-compressed with the factor
                // 2.0F.
                byte[] oWSQ = WsqUtilities.compress(BitmapFactory.decodeByteArray(fImgTemp, 0, fImgTemp.length, opt), 2.0F);
                writeFile(oWSQ, sFileName1);
                
                //Second FP to WSQ and write to file
                fImgTemp = m_oFImg2.getFimg();
                opt = new BitmapFactory.Options();
                oWSQ = WsqUtilities.compress(BitmapFactory.decodeByteArray(fImgTemp, 0, fImgTemp.length, opt), 2.0F);
                writeFile(oWSQ, sFileName2);
			}
			//Pass captured flag and finger positions back to the caller.
			Intent oIntent = new Intent();
			// Both values go back as strings ("true"/"false" and decimal numbers), matching the
			// string form the finger extras came in.
			oIntent.putExtra("Captured", m_bCaptured.toString());
			oIntent.putExtra("Finger1", String.valueOf(m_iFinger1));
			oIntent.putExtra("Finger2", String.valueOf(m_iFinger2));
			
	    	// RESULT_OK is set even on cancel, so the caller must read the Captured extra to tell
	    	// the two cases apart.
	    	setResult(RESULT_OK, oIntent);
			finish();
		}
		catch (Exception oEx)
		{
			// Returning 1 skips setResult and finish, and the callers show m_sLastError.
			m_sLastError = "Error (doFinish): " + oEx.getMessage(); 
			return 1;
		}
		return iRet;
	}
	
	@Override
	protected void onDestroy() { 
		// Closing only when finishing leaves the server alone when the activity is destroyed just
		// to be recreated.
		if(isFinishing())
		{
			CloseScanner();
		}
		super.onDestroy();
	}

	private boolean startStopObex()
	{
		if (!m_bServerOpen)
		{
			m_oObexServer = new BioB(this);
			m_vFir = new Vector<byte[]>();
			m_oFImgs = new Vector<fingerImg>();
			m_oExtBioBData = new MobileExtBioBData();
			m_oObexServer.Open();
			// All three message types share one FIR vector and one data object, so
			// sendTakeGetImageFile can read the TransactionID filled in during the transfer.
			m_oObexServer.RegisterDeviceCallback(1, m_vFir, m_oExtBioBData);
			m_oObexServer.RegisterDeviceCallback(2, m_vFir, m_oExtBioBData);
			m_oObexServer.RegisterDeviceCallback(4, m_vFir, m_oExtBioBData);
			m_bServerOpen = true;
			m_sData = "Waiting for Client...";
			handler.post(updateTextUI);
		}
		else
		{
			CloseScanner();
			m_sData = "Server closed. Start server to resume.";
			handler.post(updateTextUI);
		}
		
		// The options menu is redrawn to match the new server state.
		invalidateOptionsMenu();
		return true;
	}
		
	/**
	 * The m_oFImg1 and m_oFImg2 fields are read when this runs, so a later FIR that replaces them
	 * before it runs shows the newer pair.
	 */
	final Runnable updateUI = new Runnable() {
        public void run() {
        	fingerImg fImg = m_oFImg1;
        	// The label is the fPos.fPos entry indexed by the image's position value.
        	txtFinger1.setText(fPos.fPos[fImg.getPos()]);
        	byte[] fImgTemp = fImg.getFimg();
        	BitmapFactory.Options opt = new BitmapFactory.Options();
        	Bitmap fBmp = BitmapFactory.decodeByteArray(fImgTemp, 0, fImgTemp.length, opt);
        	imgFinger1.setImageBitmap(fBmp);

        	fImg = m_oFImg2;
        	txtFinger2.setText(fPos.fPos[fImg.getPos()]);
        	fImgTemp = fImg.getFimg();
        	opt = new BitmapFactory.Options();
        	fBmp = BitmapFactory.decodeByteArray(fImgTemp, 0, fImgTemp.length, opt);
        	imgFinger2.setImageBitmap(fBmp);
        	btnOK.setEnabled(true);
        }
	};

	final Runnable updateTextUI = new Runnable() {
        public void run() {
        	txtInstructions.setText(m_sData);
        }
	};


	@Override
	public void eventCallBack(int iMessageType)
	{
		try
		{
			if(iMessageType == 1)//FIR file transfer
			{
				// Each FIR in the vector is expanded in turn, so when several hold two or more
				// images, the last one wins.
				for(int iCount=0; iCount<m_vFir.size(); iCount++)
				{
					byte[] b = m_vFir.elementAt(iCount);
					m_oFImgs.removeAllElements();
					m_oObexServer.getImages(b, m_oFImgs);
					// updateUI shows two fingers, so a FIR of fewer images is not shown.
					if(m_oFImgs.size() > 1)
					{
						m_oFImg1 = m_oFImgs.elementAt(0);
						m_oFImg2 = m_oFImgs.elementAt(1);
						handler.post(updateUI);
					}
				}
				m_vFir.removeAllElements();

				// A reply is queued after every type-1 message, even when no FIR yielded two
				// images.
				handler.post(sendResponse);
				m_sData = "Sent Response. Waiting for Client...";
				handler.post(updateTextUI);

			}
			else if(iMessageType == 2)
			{
			    //clear finger labels
				handler.post(clearUI);
				// A new transfer clears the old finger labels but leaves the previous pictures in
				// place.
				m_sData = "File Transfer Started...";
				handler.post(updateTextUI);
			}
			else if(iMessageType == 4)
			{
				m_sData = "File Transfer Completed...";
				handler.post(updateTextUI);
			}
		}
		catch (Exception oEx)
		{
			// Emptied so the next transfer does not reprocess the FIR that failed, and answered so
			// the client does not wait for a reply.
			m_vFir.removeAllElements();
			handler.post(sendResponse);
			m_sData = "Error (eventCallBack): " + oEx.getMessage();
			handler.post(updateTextUI);
		}
	}

	final Runnable sendResponse = new Runnable() {
        public void run() {
        	sendTakeGetImageFile();
        }
	};
	
	final Runnable clearUI = new Runnable() {
        public void run() {
        	//clear finger labels
        	txtFinger1.setText("");
        	txtFinger2.setText("");
        }
	};
	
	/**
	 * Sends the fixed reply image to the client under a name tagged with the transaction id.
	 */
	private void sendTakeGetImageFile(){
		try {
			String filename;
			int buffersize;

			buffersize = 2585;
			filename = "vmwnohit.jpg";
			StringBuffer tmpStrBuff = new StringBuffer(filename);
			// Index 8 is the dot in "vmwnohit.jpg", so this gives "vmwnohit~.jpg", and inserting a
			// TransactionID of 5 at index 9 gives "vmwnohit~5.jpg"; an id of 0 or less becomes
			// "1".
			tmpStrBuff.insert(8,"~");

			if (m_oExtBioBData.TransactionID > 0){
				tmpStrBuff.insert(9, m_oExtBioBData.TransactionID);
			}
			else{
				tmpStrBuff.insert(9, "1");
			}

			// The image is read whole, buffersize bytes at a time, as one read may return fewer.
			byte[] b = new byte[buffersize];
			// The image is loaded as a classpath resource under /res/drawable-mdpi/, not through
			// the Android resource system.
			InputStream is = this.getClass().getResourceAsStream("/res/drawable-mdpi/" + filename);
			ByteArrayOutputStream oReply = new ByteArrayOutputStream();
			for (int iRead; (iRead = is.read(b)) > 0; ) oReply.write(b, 0, iRead);
			is.close();
			m_oObexServer.SetOutputData(oReply.toByteArray(),tmpStrBuff.toString());

		} catch (IOException e) {
		}
	}
	
	/**
	 * Creates or overwrites the file with data and closes the stream even when the write throws.
	 */
	public void writeFile(byte[] data, String fileName) throws IOException {
        
		FileOutputStream out = new FileOutputStream(fileName);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		}
		
	/**
	 * Shows a cancelable dialog whose OK button only dismisses it.
	 */
	private void MessageBox(String sTitle, String sMessage) 
	{
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
     	dlgAlert.setMessage(sMessage);
        dlgAlert.setTitle(sTitle);
        dlgAlert.setPositiveButton("OK", null);
        dlgAlert.setCancelable(true);
        dlgAlert.create().show();
	}

}
