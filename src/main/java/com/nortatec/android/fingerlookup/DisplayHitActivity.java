/*
 * Shows the hits of one fingerprint search, one hit at a time, and pages between them by a 1-based
 * hit number. onCreate reads the server URL, reference id and hit count from the intent and calls
 * refreshHits. refreshHits resets the views and starts a DisplayHitTask, which queries the FPS
 * server on a worker thread. onPostExecute hands the results to setData, which builds the
 * thumbnail, value rows and text-blob rows. On the first successful display, setData also starts a
 * thread that shows the hit on a VMw device. Errors are kept in m_sLastError and shown by
 * setError.
 */
package com.nortatec.android.fingerlookup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.NavUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nortatec.android.fps.FPS;
import com.nortatec.android.fps.FPSSearchResultDataReturnObj;
import com.nortatec.android.fps.FPSSearchResultThumbnailReturnObj;
import com.nortatec.android.fps.FPSSearchResultsObj;
import com.nortatec.android.scannercapturevmw.ScannerResponseVMw;

public class DisplayHitActivity extends Activity {
	private String m_sURL=""; 
	private String m_sUsername="";
	private String m_sReferenceId="";
	/**
	 * Total hits: first taken from the intent, then replaced by the server's count when the task
	 * runs with m_bFirst set.
	 */
	private int m_iNumberOfHits=0;
	/**
	 * 1-based; Next and Prev are enabled only while it stays within 1..m_iNumberOfHits.
	 */
	private int m_iHitId=1;
	/**
	 * While true, the task asks the server for the search results and the hit count before
	 * fetching hit data.
	 */
	private Boolean m_bFirst=true;
	/**
	 * True once the current hit's thumbnail is in m_oImage; while it is true, the task skips the
	 * thumbnail request.
	 */
	private Boolean m_bImageDone=false;
	private Boolean m_bDoDeviceDisplay=true;
                   
	private String m_sLastError="";
	private String m_sName="";
	private int    m_iNumDataItems=0;
	/**
	 * Prompt and value arrays, index-aligned, filled by the worker thread; m_iNumDataItems bounds
	 * every loop over them.
	 */
	private String[] m_sDataPrompts;
	private String[] m_sDataVals;
	/**
	 * Thumbnail bytes of the hit last displayed, set only in onPostExecute.
	 */
	private byte[] m_oImage;
	
	private AppPreferences m_oAppPreferences;
	
	/**
	 * The task now running, or null; refreshHits cancels it before starting a new one.
	 */
	private DisplayHitTask m_oDisplayHitTask=null;
	
	private TextView m_txtHitCount;
	private TextView m_txtName;
	private ProgressBar m_pbProgressBar;
	private Button m_btnPrev;
	private Button m_btnNext;
	private ScrollView m_svScrollView;
	private LinearLayout m_llDataControl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);//Show top progressbar 
		setContentView(R.layout.activity_display_hit);
        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        m_oAppPreferences = new AppPreferences(getApplicationContext());
        
    	Intent oIntent = getIntent(); 
    	m_sURL = oIntent.getStringExtra("URL");     
    	m_sUsername = oIntent.getStringExtra("Username");
        m_sReferenceId = oIntent.getStringExtra("ReferenceId");
        // The extra must be a decimal string; a missing or non-numeric value makes parseInt throw
        // NumberFormatException and the activity fails to start.
        m_iNumberOfHits = Integer.parseInt(oIntent.getStringExtra("NumberOfHits"));
        m_bImageDone=false;
        
		m_txtHitCount=(TextView)findViewById(R.id.txt_hitcount);
		m_txtName=(TextView)findViewById(R.id.txt_name);
		m_pbProgressBar=(ProgressBar)findViewById(R.id.pb_progressbar);
		m_btnPrev=(Button)findViewById(R.id.prev_btn);
		m_btnNext=(Button)findViewById(R.id.next_btn);
		m_svScrollView=(ScrollView)findViewById(R.id.svScrollView);
		m_llDataControl=(LinearLayout)findViewById(R.id.llDataControl);

		
        refreshHits();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.display_hit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean bSuccess=true;
	    switch (item.getItemId()) {
	    case R.id.action_refresh:
	    	// Forces a fresh hit count; m_bImageDone is left as it is, so the thumbnail is not
	    	// requested again.
	    	m_bFirst=true;
	    	refreshHits();
	    	break;
	    case android.R.id.home:
	        NavUtils.navigateUpFromSameTask(this);
	        break;
	    default:
	        bSuccess = super.onOptionsItemSelected(item);
	        break;
	    }
	    return bSuccess;
	}
	
	private void refreshHits() { 
		if (m_oDisplayHitTask != null) {
			// cancel(true) interrupts the worker, and AsyncTask then calls onCancelled instead of
			// onPostExecute, so stale results are not shown.
			m_oDisplayHitTask.cancel(true);
			m_oDisplayHitTask=null;
		}
		
		//Clear & show progressbar
		m_txtName.setText("");
		m_txtName.setVisibility(View.GONE);
		m_pbProgressBar.setVisibility(View.VISIBLE);
		
		// Paging controls are hidden for a single hit; for hit 3 of 3, Next is disabled and Prev
		// enabled.
		if (m_iNumberOfHits==1) {
			m_btnNext.setVisibility(View.GONE);
			m_btnPrev.setVisibility(View.GONE);
			m_txtHitCount.setVisibility(View.GONE);
		} else {
			m_btnNext.setVisibility(View.VISIBLE);
			m_btnPrev.setVisibility(View.VISIBLE);
			m_btnNext.setEnabled((m_iHitId<m_iNumberOfHits));
			m_btnPrev.setEnabled((m_iHitId>1));
			m_txtHitCount.setText("Hit " + m_iHitId + " of " + m_iNumberOfHits);
			m_txtHitCount.setVisibility(View.VISIBLE);
		}
		
		//Clear existing display
		if (m_llDataControl.getChildCount()>0) {
			m_llDataControl.removeAllViews();
		}
		
		m_oDisplayHitTask = new DisplayHitTask();
		// Cleared views and the progress bar stay until onPostExecute runs.
		m_oDisplayHitTask.execute((Void) null);	
	}
	
	private void setData() {	
        String sNEW_LINE=System.getProperty("line.separator");
        String sName, sPrompt, sValue;
        Boolean bLastColored=true;
        int iBitmapWidth, iBitmapHeight, iMaxSize;
        Float fScale;
        
        sName = m_sName;
        // m_sName is empty when no data item has a Name prompt.
        if (sName.isEmpty()==true) {
        	sName="Unknown";
        }
		m_txtName.setText(sName);
		m_txtName.setVisibility(View.VISIBLE);
		
		// Repeats the paging setup because the task may have changed m_iNumberOfHits on its first
		// run.
		if (m_iNumberOfHits==1) {
			m_btnNext.setVisibility(View.GONE);
			m_btnPrev.setVisibility(View.GONE);
			m_txtHitCount.setVisibility(View.GONE);
		} else {
			m_btnNext.setVisibility(View.VISIBLE);
			m_btnPrev.setVisibility(View.VISIBLE);
			m_btnNext.setEnabled((m_iHitId<m_iNumberOfHits));
			m_btnPrev.setEnabled((m_iHitId>1));
			m_txtHitCount.setText("Hit " + m_iHitId + " of " + m_iNumberOfHits);
			m_txtHitCount.setVisibility(View.VISIBLE);
		}
		
		// Scales so the longer side becomes 400 px, keeping the aspect ratio: 800x600 gives 0.5
		// and 400x300; 300x600 gives about 0.667 and 200x400.
		// An empty or undecodable thumbnail decodes to null and is not shown.
		Bitmap oBMP = (m_oImage!=null) ? BitmapFactory.decodeByteArray(m_oImage, 0, m_oImage.length) : null;
		if (oBMP!=null) {
			iMaxSize=400;
			iBitmapWidth = oBMP.getWidth();
			iBitmapHeight = oBMP.getHeight();
            if (iBitmapHeight>iBitmapWidth) {
            	fScale=(float)iMaxSize/(float)iBitmapHeight;
            }  else {
            	fScale=(float)iMaxSize/(float)iBitmapWidth;
            }
            
            ImageView imgImageView=new ImageView(this);
            m_llDataControl.addView(imgImageView);
            imgImageView.setImageBitmap(oBMP);
            // Sizes are in pixels and can enlarge a small thumbnail: 200x100 scales by 2.0 to
            // 400x200.
            imgImageView.setLayoutParams(new LinearLayout.LayoutParams((int)(iBitmapWidth*fScale),(int)(iBitmapHeight*fScale)));
            imgImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imgImageView.setOnClickListener(new View.OnClickListener() {
    		    public void onClick(View v) {
    		    	//Show large image ...
		        	Intent oIntent = new Intent(DisplayHitActivity.this, DisplayImageActivity.class);
                    oIntent.putExtra("Name", m_sName);
                    // The thumbnail bytes, not a larger image, are handed to DisplayImageActivity
                    // with the name.
                    oIntent.putExtra("Image", m_oImage);
                    startActivity(oIntent);    	   
    		    }
    		  });
			
            drawLineSeparator(m_llDataControl);
		}
		
		for (int i=0;i<m_iNumDataItems;i++) {
			// Every colon is removed, so "Date of Birth:" becomes "Date of Birth".
			sPrompt = m_sDataPrompts[i].replaceAll(":","");
			sValue = m_sDataVals[i];
			
			// sNEW_LINE is the platform line separator; a value containing it gets a single title
			// row instead of an inline value.
			if (sValue.contains(sNEW_LINE))	{
				//Multi-line value: show title row that opens the text blob
                LinearLayout llTextBlobArrow=new LinearLayout(this);
                llTextBlobArrow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                llTextBlobArrow.setOrientation(LinearLayout.HORIZONTAL);
                // The title and text travel as tags on the row, so the shared listener reads them
                // from the clicked view.
                llTextBlobArrow.setTag(R.string.TAG_TITLE, sPrompt);
                llTextBlobArrow.setTag(R.string.TAG_TEXTBLOB, sValue);
                llTextBlobArrow.setClickable(true);
                
                TextView txtDataPrompt=new TextView(this);
                txtDataPrompt.setText(sPrompt);
                txtDataPrompt.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                txtDataPrompt.setBackgroundColor(getResources().getColor(R.color.dataheadercolor)); 
                txtDataPrompt.setPadding(20, 30, 20, 40);
                txtDataPrompt.setTextSize(20);

                TextView txtTextBlobArrow=new TextView(this);
                txtTextBlobArrow.setText(">");
                txtTextBlobArrow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                txtTextBlobArrow.setBackgroundColor(getResources().getColor(R.color.dataheadercolor)); 
                txtTextBlobArrow.setPadding(20, 30, 20, 40);
                txtTextBlobArrow.setTextSize(20);
                txtTextBlobArrow.setGravity(Gravity.RIGHT);
                              
                llTextBlobArrow.setOnClickListener(
        			    new View.OnClickListener() {
        			      public void onClick(View v) {
        			    	  Intent oIntent = new Intent(DisplayHitActivity.this, TextBlobActivity.class);
        			    	  oIntent.putExtra("Title", (String)v.getTag(R.string.TAG_TITLE));//Use title from parent LL, not lower line clicked
        	                  oIntent.putExtra("TextBlob", (String)v.getTag(R.string.TAG_TEXTBLOB));
        			    	  startActivity(oIntent);
        			      }
        			    });
                
                llTextBlobArrow.addView(txtDataPrompt);
                llTextBlobArrow.addView(txtTextBlobArrow);
                m_llDataControl.addView(llTextBlobArrow);
    			
    			drawLineSeparator(m_llDataControl);
			} else if ((sPrompt.equalsIgnoreCase("Name")) || (sPrompt.equalsIgnoreCase("Name:"))) {
				//Name is already shown as title
			} else {
    			//Alternate colors
		        TextView txtDataPrompt=new TextView(this);
		        txtDataPrompt.setText(sPrompt);
		        txtDataPrompt.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		        // bLastColored starts true, so the first plain row is white and the second light
		        // gray; text-blob rows and the Name item do not flip it.
		        if (bLastColored) {
			        txtDataPrompt.setBackgroundColor(Color.WHITE);
		        } else {
		        	txtDataPrompt.setBackgroundColor(getResources().getColor(R.color.lightergray));
		        }
		        txtDataPrompt.setPadding(20, 10, 20, 0);
		        txtDataPrompt.setTextSize(20);
			    m_llDataControl.addView(txtDataPrompt);
		        
		        TextView txtDataValue=new TextView(this);
		        txtDataValue.setText(sValue);
		        txtDataValue.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		        if (bLastColored) {
			        txtDataValue.setBackgroundColor(Color.WHITE);
		        } else {
		        	txtDataValue.setBackgroundColor(getResources().getColor(R.color.lightergray));
		        }
		        txtDataValue.setPadding(20, 0, 20, 20);
		        txtDataValue.setTextSize(16);
		        txtDataValue.setClickable(true);
		        m_llDataControl.addView(txtDataValue);
			   
		        bLastColored = !bLastColored;
			}
		}
		
		// The device poll may wait for up to about 31 seconds, so it runs on a thread of its own.
		// The flag is never set back, so the device is updated only for the first hit this
		// activity instance shows.
		if (m_bDoDeviceDisplay) {
			m_bDoDeviceDisplay=false;
			new Thread(new Runnable() {
				public void run() {
					// ScannerResponseVMw is an Activity, whose Handler needs a looper on this thread.
					Looper.prepare();
					// A non-zero result means doDeviceDisplay caught an exception; setError
					// changes views, so it must run on the UI thread.
					if (doDeviceDisplay()!=0)
					{
						runOnUiThread(new Runnable() {
							public void run() {
								setError();
							}
						});
					}
				}
			}).start();
		}
	}

	private int doDeviceDisplay() {	
        int i=0;
        try   {
        	int iLoopCount = 0;
        	// Only the stored device type "VMw" drives a device; any other type returns 0 without
        	// doing anything.
        	if (m_oAppPreferences.getDeviceType().equals("VMw")) {
            	ScannerResponseVMw oScannerResponse=new ScannerResponseVMw();
            	oScannerResponse.DoDeviceDisplay(m_iNumberOfHits, (String)m_txtName.getText(), m_oImage);
            	Boolean bDone = oScannerResponse.getDisplayDone(); 
            	// Polls once a second; if the device never reports done, the loop ends after the
            	// 31st sleep, when iLoopCount becomes 31.
            	while (bDone==false) {
					SystemClock.sleep(1000);
					iLoopCount++;
					bDone=oScannerResponse.getDisplayDone();
					if (iLoopCount>30) {
						bDone=true; // Break out after about 30 seconds
					}
				}
            }
        } catch (Exception e)  {
        	e.printStackTrace();
            // Shares m_sLastError with the task, so setError shows whichever message was written
            // last.
            m_sLastError = "Error (doDeviceDisplay): " + e.getMessage();
            i=1;
        }
        
        // 0 on success or when nothing was done, 1 when an exception was caught.
        return i;
	} 
	
	private void drawLineSeparator(LinearLayout llLayout) {
        View viewLine=new View(this);
        // A full-width rule 4 pixels tall.
        viewLine.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 4));
        viewLine.setBackgroundColor(getResources().getColor(R.color.lineseparatorcolor)); 
        llLayout.addView(viewLine);
 	}
	
	private void setError() {
		m_txtName.setText("Error");
		m_txtName.setVisibility(View.VISIBLE);
        TextView txtError=new TextView(this);
        txtError.setText(m_sLastError);
        // The message is added below whatever the data area already holds; nothing is cleared
        // first.
        m_llDataControl.addView(txtError);	
	}
	
	public void btnNext_Click(View view) {
		// Relies on the button being disabled at the last hit to keep m_iHitId in range; resetting
		// m_bImageDone makes the task fetch the new hit's thumbnail.
		m_iHitId++;
		m_bImageDone=false;
		refreshHits();
	}
	public void btnPrev_Click(View view) {
		m_iHitId--;
		m_bImageDone=false;
		refreshHits();
	}

	public void txtHitCount_Click(View view) {		
		//Scroll to top
		m_svScrollView.scrollTo(0, 0);	
	}
	public void txtName_Click(View view) {		
		//Scroll to top
		m_svScrollView.scrollTo(0, 0);	
	}
	
    /**
     * doRetrieve writes the activity's fields from a worker thread; setData reads them only after
     * onPostExecute. The thumbnail is handed over in onPostExecute, which AsyncTask skips for a
     * cancelled task, so a task still running after the user moved on cannot mark the new hit's
     * thumbnail as done.
     */
    public class DisplayHitTask extends AsyncTask<Void, Void, Boolean> 	{
    	/**
    	 * Task-local copies so a cancelled task's thumbnail never reaches the activity's fields.
    	 */
    	private byte[] m_oTaskImage=null;
    	private Boolean m_bTaskImageDone=false;

        @Override
        protected Boolean doInBackground(Void... params) {
        	// doRetrieve returns 0 only on full success, which maps to true.
        	if (doRetrieve()!=0)
        	{
        		return false;
        	} else {
        		return true;
        	}
        }

        private int doRetrieve() {
        	// Starts at 1, so a caught exception returns failure.
        	int i=1;
        	
            try  {
            	FPS oFPS = new FPS(m_sURL);
            	
            	int iRet;
            	// The flag is cleared only after a successful lookup, so a failed one is retried
            	// on the next refresh.
            	if (m_bFirst==true) {
            		FPSSearchResultsObj oSearchResultsObj = new FPSSearchResultsObj();
                    oSearchResultsObj.setReferenceId(m_sReferenceId);
                    
                    iRet = oFPS.SearchResults(oSearchResultsObj);
                    if (iRet!=0) {
                    	m_sLastError = "Search Results Error: " + oFPS.LastError();
                    	return iRet;
                    }
                    if (oSearchResultsObj.getSuccess()==false) {
                    	m_sLastError = "Server Search Results Error: " + oSearchResultsObj.getErrorStr();
                    	return i;
		            }
                    
                    // Written from the worker thread; setData applies the new count to the paging
                    // controls afterwards.
                    m_iNumberOfHits=oSearchResultsObj.getNumberOfHits();
                    m_bFirst=false;
            	}
            	
                FPSSearchResultDataReturnObj oSearchResultDataReturnObj = new FPSSearchResultDataReturnObj();
                oSearchResultDataReturnObj.setReferenceId(m_sReferenceId);
                oSearchResultDataReturnObj.setHitId(m_iHitId);
                
                iRet = oFPS.SearchResultDataReturn(oSearchResultDataReturnObj);
                if (iRet!=0) {
                	m_sLastError = "Search Result Data Return Error: " + oFPS.LastError();
                	i = iRet;
                } else {
		    		// The arrays are used as returned; setData indexes both up to m_iNumDataItems,
		    		// so each must hold at least that many entries.
		    		m_sDataPrompts=oSearchResultDataReturnObj.getDataPrompts();
		    		m_sDataVals=oSearchResultDataReturnObj.getDataVals();
		    		m_iNumDataItems=oSearchResultDataReturnObj.getNumDataItems();
		    		m_sName="";
		    		// If several items have a Name prompt, the last one's value wins.
		    		for (int i2=0;i2<oSearchResultDataReturnObj.getNumDataItems();i2++) {
		    	
		    			String sPrompt = oSearchResultDataReturnObj.getDataPrompts()[i2];
		    			String sValue = oSearchResultDataReturnObj.getDataVals()[i2];	    			
		    			if ((sPrompt.equalsIgnoreCase("Name"))  || (sPrompt.equalsIgnoreCase("Name:"))) {
		    				m_sName = sValue;
		    			}
		    		}

		    		// Skipped after a refresh from the menu, which keeps the earlier thumbnail; a
		    		// failed request returns its code, so the hit's data is not shown.
		    		if (m_bImageDone==false) {
                    	FPSSearchResultThumbnailReturnObj oSearchResultThumbnailReturnObj = new FPSSearchResultThumbnailReturnObj();
        	            oSearchResultThumbnailReturnObj.setReferenceId(m_sReferenceId);
        	            oSearchResultThumbnailReturnObj.setHitId(m_iHitId);
                    	
                    	iRet = oFPS.SearchResultThumbnailReturn(oSearchResultThumbnailReturnObj);
                        if (iRet!=0) {
                        	m_sLastError = "Search Result Image Return Error: " + oFPS.LastError();
                        	return iRet;
                        } else {
                        	m_oTaskImage=oSearchResultThumbnailReturnObj.getImage();
                        	m_bTaskImageDone=true;
                        }
                    }
		    		
                	// Reached only when the data request succeeded and any thumbnail request
                	// succeeded too.
                	i=0;	
                }

            } catch (Exception e)  {
            	e.printStackTrace();
                m_sLastError ="Error (doRetrieve): " + e.getMessage();
            }
            
            return i;            
        }

        @Override
        protected void onPostExecute(final Boolean success) {
        	// Cleared first so a later refresh does not cancel a task that has already finished.
        	m_oDisplayHitTask = null;
			m_pbProgressBar.setVisibility(View.GONE);
            if (success) {
            	// False when the thumbnail request was skipped, so m_oImage keeps the thumbnail
            	// shown before.
            	if (m_bTaskImageDone) {
            		m_oImage=m_oTaskImage;
            		m_bImageDone=true;
            	}
            	setData();	
        	} else {
        		setError();
        	}
        }

        @Override
        protected void onCancelled()    {
        	// A newer task may already stand in the field.
        	if (m_oDisplayHitTask == this) {
        		m_oDisplayHitTask = null;
        	}
        }
    }
}
