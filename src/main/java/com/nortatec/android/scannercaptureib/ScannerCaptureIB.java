/*
 * Runs a USB fingerprint scanner to take one flat two-finger image, showing a live preview and
 * per-finger quality colours. When the user accepts, it writes each of the two split finger images
 * as a WSQ file to paths given by the launching intent, then returns result extras. Every scanner
 * and screen step goes through a Handler-based state machine. Each transitionTo* method posts a
 * message carrying an AppState ordinal, and the matching handleTransitionTo* checks
 * m_savedData.state, moves it on, and often posts the next step. SDK callbacks only post messages
 * or use runOnUiThread, and exiting sets m_bExiting so the machine stops capture and closes the
 * device before doFinish completes.
 */
package com.nortatec.android.scannercaptureib;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.integratedbiometrics.NbisUtilities.WsqUtilities;
import com.integratedbiometrics.ibscanultimate.IBScan;
import com.integratedbiometrics.ibscanultimate.IBScanDevice;
import com.integratedbiometrics.ibscanultimate.IBScanDeviceListener;
import com.integratedbiometrics.ibscanultimate.IBScanException;
import com.integratedbiometrics.ibscanultimate.IBScanListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Serves as both the scanner-list listener, registered in onCreate, and the per-device listener,
 * registered only when capture starts in handleTransitionToCapturing.
 */
public class ScannerCaptureIB extends Activity implements IBScanListener, IBScanDeviceListener {
    private static final String TAG = "Simple Scan";

    private static final int DEVICE_DESCRIPTION_COLOR = Color.GRAY;
    private static final String NO_DEVICE_DESCRIPTION_STRING = "(no scanner)";
    private static final int NO_DEVICE_DESCRIPTION_COLOR = Color.RED;

    /**
     * Interval between re-checks of the capture-active flag while a capture is being cancelled in
     * the STOPPING_CAPTURE loop.
     */
    private static final int STOPPING_CAPTURE_DELAY_MILLIS = 250;

    /**
     * Size of the quality indicator array; AppData.fingerQualityColors is written with the same
     * four indices, so the two must stay equal.
     */
    private static final int FINGER_QUALITIES_COUNT = 4;
    private static final int FINGER_QUALITY_NOT_PRESENT_COLOR = Color.LTGRAY;
    private static final int FINGER_QUALITY_POOR_COLOR = Color.RED;
    private static final int FINGER_QUALITY_FAIR_COLOR = Color.YELLOW;
    private static final int FINGER_QUALITY_GOOD_COLOR = Color.GREEN;

    /**
     * Only the first scanner in the SDK's list is opened, and the refresh step likewise describes
     * only device 0.
     */
    private static final int INITIALIZING_DEVICE_INDEX = 0;

    private static final int PREVIEW_IMAGE_BACKGROUND = Color.LTGRAY;

    private TextView m_txtInstructions;
    private TextView m_txtDescription;
    private TextView[] m_txtFingerQuality = new TextView[FINGER_QUALITIES_COUNT];
    private ImageView m_imagePreviewImage;
    private Button m_OKBtn;
    private Button m_RecaptureBtn;
    private RadioGroup m_RadioFingers;
    private RadioButton m_RadioRight;
    private RadioButton m_RadioLeft;

    /**
     * Passed to beginCaptureImage and compared in deviceImagePreviewAvailable to pick the
     * rolling-line preview path.
     */
    private IBScanDevice.ImageType m_imageType = IBScanDevice.ImageType.FLAT_TWO_FINGERS;
    private IBScan m_ibScan;
    private IBScanDevice m_ibScanDevice;
    /**
     * The two halves of the split array from the last result; doFinish compresses both, so they
     * must be set before an accepted finish.
     */
    private IBScanDevice.ImageData m_lastImageSplit1;
    private IBScanDevice.ImageData m_lastImageSplit2;

    /**
     * Holds the state-machine state and the values last shown on screen, so populateUI can reapply
     * them.
     */
    private AppData m_savedData = new AppData();

    /**
     * Output paths and finger codes read from the launching intent; doFinish overwrites the codes
     * when a capture is accepted and returns them unchanged on cancel.
     */
    private String m_sFP1FileName = "";
    private String m_sFP2FileName = "";
    private int m_iFinger1 = 0;
    private int m_iFinger2 = 0;
    /**
     * Stays true until the first INITIALIZED transition. While it is true, an attached scanner is
     * opened and then capture starts on its own; later refreshes only describe the device.
     */
    private Boolean m_bFirstLive = true;
    private Boolean m_bCaptured = false;
    /**
     * Set by doFinish. It makes the SCANNER_ATTACHED, INITIALIZED and CLOSING steps call doFinish
     * again, so shutdown continues one step at a time.
     */
    private Boolean m_bExiting = false;
    /**
     * Filled by doFinish's catch block and shown by its callers when it returns non-zero.
     */
    private String m_sLastError = "";

    /**
     * Created without a Looper, so it binds to the thread that builds the activity, which is the
     * UI thread. Callbacks on other threads reach the state machine only through it.
     */
    private Handler m_scanHandler = new Handler(new Handler.Callback() {
        @SuppressWarnings("unchecked")
        public boolean handleMessage(Message msg) {
            // msg.what is an AppState ordinal written by a transitionTo* method. Both sides use
            // the same enum, so reordering it is harmless, but a value outside its range would
            // throw here.
            final AppState transitionState = AppState.values()[msg.what];
            switch(transitionState) {
                case NO_SCANNER_ATTACHED:
                    handleTransitionToNoScannerAttached();
                    break;
                case SCANNER_ATTACHED:
                    String deviceDesc = (String) msg.obj;
                    int deviceCount = msg.arg1;
                    handleTransitionToScannerAttached(deviceDesc, deviceCount);

                    // During an exit, reaching SCANNER_ATTACHED means no device is open, so
                    // doFinish can complete without a close step.
                    if (m_bExiting) {
                        if (doFinish() != 0) {
                            showToastOnUiThread(m_sLastError, Toast.LENGTH_LONG);
                            m_txtInstructions.setText(m_sLastError);
                        }
                    }

                    // An attached scanner is opened automatically only before the first capture.
                    // After a communication break and refresh, the device is only described.
                    if ((!m_bExiting)&&(m_bFirstLive)) {
                        transitionToInitializing(INITIALIZING_DEVICE_INDEX);
                    }

                    break;
                case REFRESH:
                    handleTransitionToRefresh();
                    // This text is set even when the REFRESH handler ignores the message because
                    // an open or capture is already in progress.
                    m_txtInstructions.setText("Initializing ...");
                    break;
                case INITIALIZING:
                    int initializingDeviceIndex = msg.arg1;
                    handleTransitionToInitializing(initializingDeviceIndex);
                    break;
                case INITIALIZED:
                    IBScanDevice device = (IBScanDevice) msg.obj;
                    handleTransitionToInitialized(device);

                    // Reaching INITIALIZED while exiting means the capture has stopped; doFinish
                    // now posts CLOSING and returns 0 until the close completes.
                    if (m_bExiting) {
                        if (doFinish() != 0) {
                            showToastOnUiThread(m_sLastError, Toast.LENGTH_LONG);
                            m_txtInstructions.setText(m_sLastError);
                        }
                    }

                    if ((!m_bExiting)&&(m_bFirstLive)) {
                        // Clearing the flag here limits automatic capture to the first open. Later
                        // returns to INITIALIZED, after each result or stop, leave the device idle
                        // until Recapture.
                        m_bFirstLive = false;
                        transitionToStartingCapture();
                    }

                    break;
                case CLOSING:
                    handleTransitionToClosing();
                    break;
                case STARTING_CAPTURE:
                    handleTransitionToStartingCapture();
                    break;
                case CAPTURING:
                    handleTransitionToCapturing();
                    m_txtInstructions.setText("Place two fingers on scanner");
                    break;
                case STOPPING_CAPTURE:
                    handleTransitionToStoppingCapture();
                    break;
                case IMAGE_CAPTURED:
                    // The array layout matches transitionToImageCaptured: full image, image type,
                    // then the split image array.
                    Object[] objects = (Object[]) msg.obj;
                    IBScanDevice.ImageData image = (IBScanDevice.ImageData) objects[0];
                    IBScanDevice.ImageType imageType = (IBScanDevice.ImageType) objects[1];
                    IBScanDevice.ImageData[] splitImageArray = (IBScanDevice.ImageData[]) objects[2];
                    handleTransitionToImageCaptured(image, imageType, splitImageArray);
                    m_txtInstructions.setText("Click OK to accept");
                    break;
                case COMMUNICATION_BREAK:
                    handleTransitionToCommunicationBreak();
                    break;
            }
            // Returning false lets Handler also call its own handleMessage, which does nothing for
            // a plain Handler.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner_capture_ib);
        ActionBar actionBar = getActionBar();
        // The Up button is handled in onOptionsItemSelected as a cancel.
        actionBar.setDisplayHomeAsUpEnabled(true);

        initUIFields();
        populateUI();

        Intent oIntent = getIntent();

        // All extras arrive as strings. Finger1 and Finger2 must be present numeric strings, or
        // Integer.valueOf throws and onCreate fails.
        m_sFP1FileName = oIntent.getStringExtra("FP1FileName");
        m_sFP2FileName = oIntent.getStringExtra("FP2FileName");
        m_iFinger1 = Integer.valueOf(oIntent.getStringExtra("Finger1"));
        m_iFinger2 = Integer.valueOf(oIntent.getStringExtra("Finger2"));

        // A Finger1 of 7 preselects the left-hand button and any other value the right. doFinish
        // maps the final choice back to the pair 2/3 or 7/8.
        if (m_iFinger1 == 7) {
            m_RadioFingers.check(m_RadioLeft.getId());
        } else {
            m_RadioFingers.check(m_RadioRight.getId());
        }

        m_ibScan = IBScan.getInstance(getApplicationContext());
        // Attach, count-change and open-complete callbacks from the SDK now arrive on this
        // activity.
        m_ibScan.setScanListener(this);

        Resources r = Resources.getSystem();
        Configuration config = r.getConfiguration();
        // onConfigurationChanged runs once with the system's current configuration before the
        // state machine starts.
        onConfigurationChanged(config);

        // Starts the machine from NO_SCANNER_ATTACHED. REFRESH finds the scanner, then
        // SCANNER_ATTACHED opens it, and INITIALIZED starts the first capture.
        transitionToRefresh();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                btnCancel_Click();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //region UI events handlers.

    public void btnRecapture_Click(View v) {
        // STARTING_CAPTURE acts only in INITIALIZED. Because the image-captured step always
        // returns to INITIALIZED, Recapture works after each result.
        transitionToStartingCapture();
    }

    /**
     * Cancel returns Captured as "false" with the finger codes exactly as received; shutdown may
     * finish later through the state machine.
     */
    public void btnCancel_Click() {
        m_bCaptured = false;

        if(doFinish() != 0) {
            MessageBox("MobileID", m_sLastError);
        }
    }

    /**
     * The OK button is disabled while capturing and enabled once a result arrives, so the split
     * images are normally set when this runs.
     */
    public void btnOK_Click(View v) {
        m_bCaptured = true;

        if(doFinish() != 0) {
            MessageBox("MobileID", m_sLastError);
        }
    }

    //endregion

    //region Program logic

    private int doFinish() {
        // Called repeatedly during shutdown. Each pass either posts one more stop or close step
        // and returns 0, or, once the device is closed, writes the files, sets the result and
        // finishes. It returns 1 with m_sLastError set on any exception.
        try {
            int iRet;

            // Set before closing so that later state handlers know to call back into doFinish.
            m_bExiting = true;

            iRet = CloseScanner();

            if (iRet != 0) {
                // A value of 2 means a stop or close was posted. The handler for the resulting
                // state will call doFinish again, so this is not an error.
                if (iRet == 2)
                    return 0;

                MessageBox("MobileID", m_sLastError);

                return (iRet);
            }

            if (m_bCaptured) {
                m_txtInstructions.setText("Creating WSQ's ...");

                String sFileName1;
                String sFileName2;

                // Example: with Right checked, split 1 goes to FP1FileName as finger 2 and split 2
                // to FP2FileName as finger 3. With Left, split 1 goes to FP2FileName and split 2
                // to FP1FileName, reported as 7 and 8.
                if (m_RadioFingers.getCheckedRadioButtonId() == m_RadioRight.getId()) {
                    m_iFinger1 = 2;
                    m_iFinger2 = 3;
                    sFileName1 = m_sFP1FileName;
                    sFileName2 = m_sFP2FileName;
                } else {
                    m_iFinger1 = 7;
                    m_iFinger2 = 8;
                    sFileName1 = m_sFP2FileName;
                    sFileName2 = m_sFP1FileName;
                }

                File oFile = new File (sFileName1);

                // Existing output files are removed first, so a failed compression leaves no stale
                // file at that path.
                if (oFile.exists()) {
                    oFile.delete();
                }

                File oFile1 = new File (sFileName2);

                if (oFile1.exists()) {
                    oFile1.delete();
                }

                // Both split images must be non-null here. Any exception from compression or
                // writing lands in the catch below and returns 1.
                byte[] oWSQ = WsqUtilities.compress (m_lastImageSplit1.toBitmap(), 2.0F);
                writeFile(oWSQ, sFileName1);

                oWSQ = WsqUtilities.compress (m_lastImageSplit2.toBitmap(), 2.0F);
                writeFile(oWSQ, sFileName2);
            }

            Intent oIntent = new Intent();

            oIntent.putExtra("Captured", m_bCaptured.toString());

            oIntent.putExtra("Finger1", String.valueOf(m_iFinger1));
            oIntent.putExtra("Finger2", String.valueOf(m_iFinger2));

            // RESULT_OK is sent for both cancel and accept; the caller tells them apart by the
            // Captured extra, "true" or "false".
            setResult(RESULT_OK, oIntent);

            finish();

            return 0;
        } catch (Exception e) {
            // The activity stays open on failure, so the user can try OK or cancel again.
            m_sLastError = "Error (doFinish): " + e.getMessage();
            return 1;
        }
    }

    private int CloseScanner() {
        // Returns 2 when a stop or close step had to be posted first, and 0 in every other state,
        // including CLOSING during the final pass.
        int iRet = 0;

        if (m_savedData.state == AppState.CAPTURING)
        {
            m_txtInstructions.setText("Uninitializing ...");
            // An active capture is stopped first. The stop loop ends in INITIALIZED, whose handler
            // calls doFinish, which then reaches the branch below.
            transitionToStoppingCapture();
            iRet = 2;
        }
        else if (m_savedData.state == AppState.INITIALIZED)
        {
            m_txtInstructions.setText("Uninitializing ...");
            transitionToClosing();
            iRet = 2;
        }

        return (iRet);
    }

    public void writeFile(byte[] data, String fileName) throws IOException {
        // Creates or truncates the file. The stream is closed in finally even if write throws, and
        // the exception propagates to doFinish.
        FileOutputStream out = new FileOutputStream(fileName);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    //endregion

    //region Message boxes

    private void MessageBox(String sTitle, String sMessage) {
        // Informational dialog only; the OK button just dismisses it.
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
        dlgAlert.setMessage(sMessage);
        dlgAlert.setTitle(sTitle);

        dlgAlert.setPositiveButton("OK", null);
        dlgAlert.setCancelable(true);
        dlgAlert.create().show();
    }

    //endregion

    //region Shutdown

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back takes the same staged shutdown as cancel instead of
        // finishing at once.
        btnCancel_Click();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Drops queued transitions so none run against the outgoing instance. The device is then
        // cancelled and closed, and null is returned, so the new instance starts again from
        // refresh.
        m_scanHandler.removeCallbacksAndMessages(null);

        if (m_ibScanDevice != null) {
            try {
                boolean isActive = m_ibScanDevice.isCaptureActive();
                if (isActive) {
                    m_ibScanDevice.cancelCaptureImage();
                }
            } catch (IBScanException ibse) {
                Log.e(TAG, "error canceling capture " + ibse.getType().toString());
            }

            try {
                m_ibScanDevice.close();
            } catch (IBScanException ibse) {
                Log.e(TAG, "error closing device " + ibse.getType().toString());
            }
            m_ibScanDevice = null;
        }

        return null;
    }

    //endregion

    //region UI

    private void initUIFields() {
        // Must run after setContentView and before any handler or populateUI touches these views.
        m_txtInstructions = (TextView) findViewById(R.id.instructions);
        m_txtDescription = (TextView) findViewById(R.id.description);
        m_txtFingerQuality[0] = (TextView) findViewById(R.id.scan_states_color1);
        m_txtFingerQuality[1] = (TextView) findViewById(R.id.scan_states_color2);
        m_txtFingerQuality[2] = (TextView) findViewById(R.id.scan_states_color3);
        m_txtFingerQuality[3] = (TextView) findViewById(R.id.scan_states_color4);
        m_imagePreviewImage = (ImageView) findViewById(R.id.preview_image);
        // Light grey stays visible around the scaled preview, which may be smaller than the view
        // in one dimension.
        m_imagePreviewImage.setBackgroundColor(PREVIEW_IMAGE_BACKGROUND);

        m_OKBtn = (Button) findViewById(R.id.ok_btn);
        m_RecaptureBtn = (Button) findViewById(R.id.recapture_btn);

        m_RadioFingers = (RadioGroup) findViewById(R.id.radioFingers);
        m_RadioRight = (RadioButton) findViewById(R.id.radioRight);
        m_RadioLeft = (RadioButton) findViewById(R.id.radioLeft);
    }

    private void populateUI() {

        // On a fresh instance m_savedData holds defaults, so this shows "(no scanner)" in red and
        // four grey quality boxes.
        setDescription(m_savedData.description, m_savedData.descriptionColor);

        if (m_savedData.imageBitmap != null) {
            m_imagePreviewImage.setImageBitmap(m_savedData.imageBitmap);
        }

        for(int i = 0; i < FINGER_QUALITIES_COUNT; i++) {
            m_txtFingerQuality[i].setBackgroundColor(m_savedData.fingerQualityColors[i]);
        }

        m_imagePreviewImage.setLongClickable(m_savedData.imagePreviewImageClickable);
    }

    private void showToastOnUiThread(final String message, final int duration) {
        // Wrapping showToast in runOnUiThread because it can be called from a non-UI thread
        // (the IBScan listener messages).
        runOnUiThread(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), message, duration);
                toast.show();
            }
        });
    }

    private void setDescription(final String description, final int color) {
        // Values are stored before the view update is posted, so populateUI sees them even if the
        // Runnable has not run yet.
        m_savedData.description = description;
        m_savedData.descriptionColor = color;

        // Need to call runOnUiThread because this method can be called from a non-UI thread
        runOnUiThread(new Runnable() {
            public void run() {
                m_txtDescription.setText(description);
                m_txtDescription.setBackgroundColor(color);
            }
        });
    }

    private void setCaptureTypes(final String[] captureTypes) {
        // Need to call runOnUiThread because this method can be called from a non-UI thread
        runOnUiThread(new Runnable() {
            public void run() {
            }
        });
    }

    //endregion

    //region Transitions

    private void transitionToNoScannerAttached() {
        // Each transitionTo* method only queues a message. The state changes later on the UI
        // thread, so a caller still sees the old state right after posting.
        Message transitionMessage = m_scanHandler.obtainMessage(AppState.NO_SCANNER_ATTACHED.ordinal());
        m_scanHandler.sendMessage(transitionMessage);
    }

    private void transitionToScannerAttached(String deviceDesc, int deviceCount) {
        // arg1 carries the device count and obj the text shown in the description view.
        Message transitionMessage = m_scanHandler.obtainMessage(AppState.SCANNER_ATTACHED.ordinal(), deviceCount, 0, deviceDesc);
        m_scanHandler.sendMessage(transitionMessage);
    }

    private void transitionToRefresh() {
        Message transitionMessage = m_scanHandler.obtainMessage(AppState.REFRESH.ordinal());
        m_scanHandler.sendMessage(transitionMessage);
    }

    private void transitionToInitializing(int deviceIndex) {
        // arg1 carries the index later passed to openDeviceAsync.
        Message transitionMessage = m_scanHandler.obtainMessage(AppState.INITIALIZING.ordinal(), deviceIndex, 0);
        m_scanHandler.sendMessage(transitionMessage);
    }

    private void transitionToInitialized(IBScanDevice device) {
        Message transitionMessage = m_scanHandler.obtainMessage(AppState.INITIALIZED.ordinal(), device);
        m_scanHandler.sendMessage(transitionMessage);
    }

    private void transitionToClosing() {
        Message transitionMessage = m_scanHandler.obtainMessage(AppState.CLOSING.ordinal());
        m_scanHandler.sendMessage(transitionMessage);
    }

    private void transitionToStartingCapture() {
        Message transitionMessage = m_scanHandler.obtainMessage(AppState.STARTING_CAPTURE.ordinal());
        m_scanHandler.sendMessage(transitionMessage);
    }

    private void transitionToCapturing() {
        Message transitionMessage = m_scanHandler.obtainMessage(AppState.CAPTURING.ordinal());
        m_scanHandler.sendMessage(transitionMessage);
    }

    private void transitionToStoppingCapture() {
        Message transitionMessage = m_scanHandler.obtainMessage(AppState.STOPPING_CAPTURE.ordinal());
        m_scanHandler.sendMessage(transitionMessage);
    }

    private void transitionToStoppingCaptureWithDelay(int delayMillis) {
        // Used by the STOPPING_CAPTURE loop to re-check the capture after a pause instead of
        // blocking the UI thread.
        Message transitionMessage = m_scanHandler.obtainMessage(AppState.STOPPING_CAPTURE.ordinal());
        m_scanHandler.sendMessageDelayed(transitionMessage, delayMillis);
    }

    private void transitionToImageCaptured(IBScanDevice.ImageData image, IBScanDevice.ImageType imageType, IBScanDevice.ImageData[] splitImageArray) {
        // Packs three values into one obj array, unpacked by index in the IMAGE_CAPTURED case.
        Message transitionMessage = m_scanHandler.obtainMessage(AppState.IMAGE_CAPTURED.ordinal(), 0, 0, new Object[]{image, imageType, splitImageArray});
        m_scanHandler.sendMessage(transitionMessage);
    }

    private void transitionToCommunicationBreak() {
        Message transitionMessage = m_scanHandler.obtainMessage(AppState.COMMUNICATION_BREAK.ordinal());
        m_scanHandler.sendMessage(transitionMessage);
    }

    private void handleTransitionToNoScannerAttached() {
        // Accepted only from REFRESH; any other current state is logged and left unchanged.
        switch (m_savedData.state) {
            case REFRESH:
                m_savedData.state = AppState.NO_SCANNER_ATTACHED;
                setDescription(NO_DEVICE_DESCRIPTION_STRING, NO_DEVICE_DESCRIPTION_COLOR);
                break;
            default:
                Log.e(TAG, "Received unexpected transition to NO_SCANNER_ATTACHED from " + m_savedData.state.toString());
                break;
        }
    }

    private void handleTransitionToScannerAttached(String deviceDesc, int deviceCount) {
        // Accepted only from REFRESH, which is where the device count and description were read.
        switch (m_savedData.state) {
            case REFRESH:
                m_savedData.state = AppState.SCANNER_ATTACHED;
                setDescription(deviceDesc, DEVICE_DESCRIPTION_COLOR);
                break;
            default:
                Log.e(TAG, "Received unexpected transition to SCANNER_ATTACHED from " + m_savedData.state.toString());
                break;
        }
    }

    private void handleTransitionToRefresh() {
        // REFRESH re-reads the scanner list from an idle state and posts SCANNER_ATTACHED or
        // NO_SCANNER_ATTACHED. Busy states ignore it, and INITIALIZED only checks the open device.
        switch (m_savedData.state) {
            case NO_SCANNER_ATTACHED:
            case SCANNER_ATTACHED:
            case CLOSING:
                m_savedData.state = AppState.REFRESH;
                setCaptureTypes(new String[] {});

                // Look for the scan device and request permission to it if necessary. The attached/detached
                // notifications should handle this in the usual case but it doesn't hurt to let the API explicitly
                // do the check here.
                UsbManager manager = (UsbManager)getApplicationContext().getSystemService(Context.USB_SERVICE);
                HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
                Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
                while (deviceIterator.hasNext() == true) {
                    UsbDevice device = deviceIterator.next();
                    boolean isScanDevice = IBScan.isScanDevice(device);
                    if (isScanDevice == true) {
                        boolean hasPermission = manager.hasPermission(device);
                        if (hasPermission == false) {
                            m_ibScan.requestPermission(device.getDeviceId());
                        }
                    }
                }

                try {
                    // When more than one scanner is counted, only device 0 is described; the count
                    // is still passed on in arg1.
                    int deviceCount = m_ibScan.getDeviceCount();
                    if (deviceCount > 0) {
                        try {
                            IBScan.DeviceDesc deviceDesc = m_ibScan.getDeviceDescription(0);
                            transitionToScannerAttached(deviceDesc.productName + " - " + deviceDesc.serialNumber, deviceCount);
                        } catch (IBScanException ibse) {
                            Log.e(TAG, "Received exception getting device description " + ibse.getType().toString());
                            transitionToNoScannerAttached();
                        }
                    } else {
                        transitionToNoScannerAttached();
                    }
                } catch (IBScanException ibse) {
                    Log.e(TAG, "Received exception getting device count " + ibse.getType().toString());
                    transitionToNoScannerAttached();
                }
                break;
            case REFRESH:
            case INITIALIZING:
            case STARTING_CAPTURE:
            case CAPTURING:
            case STOPPING_CAPTURE:
            case IMAGE_CAPTURED:
            case COMMUNICATION_BREAK:
                // Ignored.
                break;
            // A refresh during INITIALIZED probes the open device; an exception from the probe
            // leads to closing it.
            case INITIALIZED:
                if (m_ibScanDevice != null) {
                    try {
                        m_ibScanDevice.isCaptureActive();
                    } catch (IBScanException ibse) {
                        transitionToClosing();
                    }
                }
                break;
            default:
                Log.e(TAG, "Received unexpected transition to REFRESH from " + m_savedData.state.toString());
                break;
        }
    }

    private void handleTransitionToInitializing(int deviceIndex) {
        // Accepted only from SCANNER_ATTACHED. openDeviceAsync returns at once, and its result
        // comes through scanDeviceOpenComplete, which posts INITIALIZED or CLOSING.
        switch (m_savedData.state) {
            case SCANNER_ATTACHED:
                m_savedData.state = AppState.INITIALIZING;
                // Long-click on the preview stays off until a result is captured.
                m_imagePreviewImage.setLongClickable(false);
                m_savedData.imagePreviewImageClickable = false;
            try {
                m_ibScan.openDeviceAsync(deviceIndex);
            } catch (IBScanException ibse) {
                showToastOnUiThread("Could not initialize device with exception " + ibse.getType().toString(), Toast.LENGTH_SHORT);
                transitionToClosing();
            }
            break;

            default:
                Log.e(TAG, "Received unexpected transition to INITIALIZING from " + m_savedData.state.toString());
                break;
        }
    }

    private void handleTransitionToInitialized(IBScanDevice device) {
        // Reached with the opened device from INITIALIZING, and with null from the capture steps.
        // A null device only changes the state and keeps the current m_ibScanDevice.
        switch (m_savedData.state) {
            case INITIALIZING:
            case STARTING_CAPTURE:
            case STOPPING_CAPTURE:
            case IMAGE_CAPTURED:
                m_savedData.state = AppState.INITIALIZED;
                if(device != null) {
                    try {
                        device.setProperty(IBScanDevice.PropertyId.ENABLE_POWER_SAVE_MODE, "TRUE");
                    } catch (IBScanException ibse) {
                        Log.e(TAG, "Could not begin enable power save mode " + ibse.getType().toString());
                    }

                    Vector<String> typeVector = new Vector<>();
                    // Of all types, only FLAT_TWO_FINGERS at 500 is tested; the names of available
                    // types go into the list.
                    for (IBScanDevice.ImageType imageType : IBScanDevice.ImageType.values()) {
                        try {
                            if (imageType == IBScanDevice.ImageType.FLAT_TWO_FINGERS){
                                boolean available = device.isCaptureAvailable(imageType, IBScanDevice.ImageResolution.RESOLUTION_500);
                                if (available == true) {
                                    typeVector.add(imageType.toDescription());
                                }
                            }
                        } catch (IBScanException ibse) {
                            Log.e(TAG, "Could not check capture availability " + ibse.getType().toString());
                        }
                    }
                    setCaptureTypes(typeVector.toArray(new String[]{}));

                    // The device is stored only after setup, so a failed open leaves
                    // m_ibScanDevice null.
                    m_ibScanDevice = device;
                }
                break;
            default:
                Log.e(TAG, "Received unexpected transition to INITIALIZED from " + m_savedData.state.toString());
                break;
        }
    }

    private void handleTransitionToClosing() {
        // Accepted from INITIALIZING after a failed open, from INITIALIZED, and from
        // COMMUNICATION_BREAK. The device is closed and cleared, and then the exit completes or
        // the list is refreshed.
        switch (m_savedData.state) {
            case INITIALIZING:
            case INITIALIZED:
            case COMMUNICATION_BREAK: // retrigger from a broken communication channel
                m_savedData.state = AppState.CLOSING;
                if(m_ibScanDevice != null) {
                    try {
                        m_ibScanDevice.close();
                    } catch (IBScanException ibse) {
                        Log.e(TAG, "Could not close device " + ibse.getType().toString());
                    }
                    // Cleared even when close throws, so later steps never use a device that
                    // failed to close.
                    m_ibScanDevice = null;
                }

                if (m_bExiting) {
                    if (doFinish() != 0) {
                        showToastOnUiThread(m_sLastError, Toast.LENGTH_LONG);
                        m_txtInstructions.setText(m_sLastError);
                    }
                } else {
                    // The refresh may describe the scanner again, but because m_bFirstLive is
                    // false by then it is not reopened automatically.
                    transitionToRefresh();
                }

                break;
            default:
                Log.e(TAG, "Received unexpected transition to CLOSING from " + m_savedData.state.toString());
                break;
        }
    }

    private void handleTransitionToStartingCapture() {
        // Accepted only from INITIALIZED, so Recapture during a capture or before the device opens
        // is logged and ignored.
        switch (m_savedData.state) {
            case INITIALIZED:
                m_savedData.state = AppState.STARTING_CAPTURE;
                try {
                    // The third argument is passed through to the SDK unchanged.
                    m_ibScanDevice.beginCaptureImage(m_imageType, IBScanDevice.ImageResolution.RESOLUTION_500, 3);

                    // CAPTURING is posted only after beginCaptureImage returned without an
                    // exception; on failure the state goes back to INITIALIZED.
                    transitionToCapturing();
                } catch (IBScanException ibse) {
                    showToastOnUiThread("Could not begin capturing with error " + ibse.getType().toString(), Toast.LENGTH_SHORT);
                    transitionToInitialized(null);
                }
                break;
            default:
                Log.e(TAG, "Received unexpected transition to STARTING_CAPTURE from " + m_savedData.state.toString());
                break;
        }
    }

    private void handleTransitionToCapturing() {
        // Accepted only from STARTING_CAPTURE. Both buttons stay disabled until a result arrives.
        switch (m_savedData.state) {
            case STARTING_CAPTURE:
                m_savedData.state = AppState.CAPTURING;

                m_OKBtn.setEnabled(false);
                m_RecaptureBtn.setEnabled(false);

                // Device callbacks such as preview, quality and result are registered here, so
                // they start only once capture is under way.
                m_ibScanDevice.setScanDeviceListener(this);

                showToastOnUiThread("Now capturing...put fingers on the sensor", Toast.LENGTH_SHORT);
                break;
            default:
                Log.e(TAG, "Received unexpected transition to CAPTURING from " + m_savedData.state.toString());
                break;
        }
    }

    private void handleTransitionToStoppingCapture() {
        // STOPPING_CAPTURE is also accepted from itself so the delayed re-post can loop. Example:
        // capture active, cancel sent, re-check 250 ms later finds it inactive, then INITIALIZED.
        switch (m_savedData.state) {
            case CAPTURING:
            case STOPPING_CAPTURE:
                m_savedData.state = AppState.STOPPING_CAPTURE;
                boolean noCaptureActive = false;

                try {
                    boolean activeState = m_ibScanDevice.isCaptureActive();
                    if (activeState == false) {
                        noCaptureActive = true;
                    } else {
                        try {
                            m_ibScanDevice.cancelCaptureImage();
                        } catch (IBScanException ibse) {
                            showToastOnUiThread("Could not cancel capturing with error " + ibse.getType().toString(), Toast.LENGTH_SHORT);
                            // A failed cancel or a failed query ends the loop as if no capture
                            // were active, so shutdown cannot loop forever on an error.
                            noCaptureActive = true;
                        }
                    }
                } catch (IBScanException ibse) {
                    showToastOnUiThread("Could not query capture active state " + ibse.getType().toString(), Toast.LENGTH_SHORT);
                    noCaptureActive = true;
                }

                if (noCaptureActive == true) {
                    transitionToInitialized(null);
                } else {
                    transitionToStoppingCaptureWithDelay(STOPPING_CAPTURE_DELAY_MILLIS);
                }

                break;
            default:
                Log.e(TAG, "Received unexpected transition to STOPPING_CAPTURE from " + m_savedData.state.toString());
                break;
        }
    }

    private void handleTransitionToImageCaptured(final IBScanDevice.ImageData image, IBScanDevice.ImageType imageType, IBScanDevice.ImageData[] splitImageArray) {
        // Accepted only from CAPTURING. The split array must hold at least two entries, or the
        // index below throws on the UI thread.
        switch (m_savedData.state) {
            case CAPTURING:
                m_savedData.state = AppState.IMAGE_CAPTURED;

                m_lastImageSplit1 = splitImageArray[0];
                m_lastImageSplit2 = splitImageArray[1];

                m_savedData.imagePreviewImageClickable = true;
                m_imagePreviewImage.setLongClickable(true);

                m_OKBtn.setEnabled(true);
                m_RecaptureBtn.setEnabled(true);

                // Returning to INITIALIZED lets both Recapture and closing proceed from the
                // captured state.
                transitionToInitialized(null);
                break;
            default:
                showToastOnUiThread("Received unexpected transition to STOPPING_CAPTURE from " + m_savedData.state.toString(), Toast.LENGTH_SHORT);
                break;
        }
    }

    private void handleTransitionToCommunicationBreak() {
        // The closing step then closes the device and refreshes, or finishes when exiting.
        switch (m_savedData.state) {
            case INITIALIZED:
            case CAPTURING:
            case STOPPING_CAPTURE:
                m_savedData.state = AppState.COMMUNICATION_BREAK;
                transitionToClosing();
                break;
            default:
                Log.e(TAG, "Received unexpected transition to COMMUNICATION_BREAK from " + m_savedData.state.toString());
                break;
        }
    }

    //#endregion

    //#region IbScanListener

    public void scanDeviceAttached(int deviceIndex) {
        // Requests permission only; the count-change callback drives the refresh that picks the
        // device up.
        boolean hasPermission = m_ibScan.hasPermission(deviceIndex);
        if (hasPermission == false) {
            m_ibScan.requestPermission(deviceIndex);
        }
    }

    public void scanDeviceDetached(int deviceIndex) {
    }

    public void scanDevicePermissionGranted(int deviceIndex, boolean granted) {
    }

    public void scanDeviceCountChanged(int deviceCount) {
        // Any change in the number of scanners re-runs the lookup, which idle states act on and
        // busy states ignore.
        transitionToRefresh();
    }

    public void scanDeviceInitProgress(int deviceIndex, int progressValue) {
    }

    public void scanDeviceOpenComplete(int deviceIndex, IBScanDevice device, IBScanException exception) {
        // The exception argument is not inspected; a null device alone sends INITIALIZING to
        // CLOSING, which then refreshes.
        if (device != null) {
            transitionToInitialized(device);
        } else {
            transitionToClosing();
        }
    }

    //#endregion

    //#region IbScanDeviceListener

    public void deviceCommunicationBroken(IBScanDevice device) {
        showToastOnUiThread("Communication break with device", Toast.LENGTH_SHORT);
        // Posts the break so closing runs on the UI thread; it is acted on only in INITIALIZED,
        // CAPTURING or STOPPING_CAPTURE.
        transitionToCommunicationBreak();
    }

    public void deviceFingerCountChanged(IBScanDevice device, IBScanDevice.FingerCountState fingerState) {
    }

    public void deviceAcquisitionBegun(IBScanDevice device, IBScanDevice.ImageType imageType) {
    }

    public void deviceAcquisitionCompleted(IBScanDevice device, IBScanDevice.ImageType imageType) {
    }

    public void deviceFingerQualityChanged(IBScanDevice device, final IBScanDevice.FingerQualityState[] fingerQualities) {
        // Need to call runOnUiThread because this method can be called from a non-UI thread
        runOnUiThread(new Runnable() {
            public void run() {
                // Any state other than GOOD, FAIR or POOR keeps the not-present colour. Entries
                // beyond the four views are skipped.
                for (int s = 0; s < fingerQualities.length; s++ ) {
                    int color = FINGER_QUALITY_NOT_PRESENT_COLOR;
                    switch(fingerQualities[s]) {
                        case GOOD:
                            color = FINGER_QUALITY_GOOD_COLOR;
                            break;
                        case FAIR:
                            color = FINGER_QUALITY_FAIR_COLOR;
                            break;
                        case POOR:
                            color = FINGER_QUALITY_POOR_COLOR;
                            break;
                    }
                    if (s < m_txtFingerQuality.length) {
                        m_savedData.fingerQualityColors[s] = color;
                        m_txtFingerQuality[s].setBackgroundColor(color);
                    }
                }

                // Resets the boxes not covered by this report. Example: two qualities colour boxes
                // 0 and 1 and turn boxes 2 and 3 light grey.
                for (int s = fingerQualities.length; s  < m_txtFingerQuality.length; s++) {
                    m_savedData.fingerQualityColors[s] = FINGER_QUALITY_NOT_PRESENT_COLOR;
                    m_txtFingerQuality[s].setBackgroundColor(FINGER_QUALITY_NOT_PRESENT_COLOR);
                }
            }
        });
    }

    public void deviceImagePreviewAvailable(IBScanDevice device, IBScanDevice.ImageData image) {
        int dstWidth = m_imagePreviewImage.getWidth();
        int dstHeight = m_imagePreviewImage.getHeight();

        // Determine width and height (uses image resolution and maintains image aspect ratio)
        int dstHeightTemp = image.height * dstWidth / image.width;
        // Fits the image inside the view, keeping its aspect ratio, with integer division.
        // Example: a 400x300 view and an 800x750 image give a height of 375, which exceeds 300, so
        // the width becomes 320, giving 320x300.
        if (dstHeightTemp > dstHeight) {
            dstWidth = image.width * dstHeight / image.height;
        } else {
            dstHeight = dstHeightTemp;
        }

        Bitmap bitmapScaled = null;
        // Only the rolling type draws the rolling line. If reading the rolling info fails, a plain
        // scaled preview is used instead.
        if (m_imageType.equals(IBScanDevice.ImageType.ROLL_SINGLE_FINGER)) {
            IBScanDevice.RollingData rollingData = null;
            try {
                rollingData = m_ibScanDevice.getRollingInfo();
            } catch (IBScanException ibse) {
                Log.e(TAG, "failure getting rolling line " + ibse.getType().toString());
            }
            if (rollingData != null) {
                bitmapScaled = image.toBitmapScaled(dstWidth, dstHeight, rollingData.rollingState, rollingData.rollingLineX);
            } else {
                bitmapScaled = image.toBitmapScaled(dstWidth, dstHeight);
            }
        }
        else {
            bitmapScaled = image.toBitmapScaled(dstWidth, dstHeight);
        }

        if (bitmapScaled == null) {
            // No bitmap means nothing is posted, and the previous preview stays on screen.
            return;
        }

        final Bitmap bitmap = bitmapScaled;

        // Need to call runOnUiThread because this method can be called from a non-UI thread
        runOnUiThread(new Runnable() {
            public void run() {
                // Saved so populateUI can show the last preview again.
                m_savedData.imageBitmap = bitmap;
                m_imagePreviewImage.setImageBitmap(bitmap);
            }
        });
    }

    public void deviceImageResultAvailable(IBScanDevice device, IBScanDevice.ImageData image, IBScanDevice.ImageType imageType, IBScanDevice.ImageData[] splitImageArray) {
        int dstWidth = m_imagePreviewImage.getWidth();
        int dstHeight = m_imagePreviewImage.getHeight();

        // Determine width and height (uses image resolution and maintains image aspect ratio)
        int dstHeightTemp = image.height * dstWidth / image.width;
        // Uses the same fit-inside scaling as the preview, so the final image replaces the preview
        // at the same size.
        if (dstHeightTemp > dstHeight) {
            dstWidth = image.width * dstHeight / image.height;
        } else {
            dstHeight = dstHeightTemp;
        }

        Bitmap bitmapScaled = image.toBitmapScaled(dstWidth, dstHeight);

        if (bitmapScaled != null) {
            final Bitmap bitmap = bitmapScaled;

            // Need to call runOnUiThread because this method can be called from a non-UI thread
            runOnUiThread(new Runnable() {
                public void run() {
                    m_savedData.imageBitmap = bitmap;
                    m_imagePreviewImage.setImageBitmap(bitmap);
                }
            });
        }

        showToastOnUiThread("Image result available", Toast.LENGTH_SHORT);

        // Posted even when scaling returned null, so the state machine still receives the split
        // images.
        transitionToImageCaptured(image, imageType, splitImageArray);
    }

    public void devicePlatenStateChanged(IBScanDevice device, IBScanDevice.PlatenState platenState) {

    }

    public void deviceWarningReceived(IBScanDevice device, IBScanException warning) {
        // Warnings are only shown and do not change the state.
        showToastOnUiThread("Warning received " + warning.getType().toString(), Toast.LENGTH_SHORT);
    }

    //#endregion

    //#region Private Types

    private class AppData {
        /**
         * Defaults describe the no-scanner start: red "(no scanner)", no preview, grey quality
         * boxes, long-click off.
         */
        public AppState state = AppState.NO_SCANNER_ATTACHED;
        public String description = NO_DEVICE_DESCRIPTION_STRING;
        public int descriptionColor = NO_DEVICE_DESCRIPTION_COLOR;
        public Bitmap imageBitmap = null;
        /**
         * One colour per quality view, indexed 0 to 3, matching FINGER_QUALITIES_COUNT.
         */
        public int[] fingerQualityColors = {
                FINGER_QUALITY_NOT_PRESENT_COLOR,
                FINGER_QUALITY_NOT_PRESENT_COLOR,
                FINGER_QUALITY_NOT_PRESENT_COLOR,
                FINGER_QUALITY_NOT_PRESENT_COLOR
        };
        public boolean imagePreviewImageClickable = false;
    }

    /**
     * Ordinals travel as Message.what between the transitionTo* and handleTransitionTo* methods.
     */
    private enum AppState {
        NO_SCANNER_ATTACHED,
        SCANNER_ATTACHED,
        REFRESH,
        INITIALIZING,
        INITIALIZED,
        CLOSING,
        STARTING_CAPTURE,
        CAPTURING,
        STOPPING_CAPTURE,
        IMAGE_CAPTURED,
        COMMUNICATION_BREAK
    }

    //#endregion

}
