/*
 * Robolectric tests for ScannerCaptureIB. start sets the ibscan.image property only when a scanner
 * is wanted, then launches the activity with two temporary output paths and fingers 2 and 3.
 * waitCaptured waits for the "Click OK to accept" instruction, and finishWith clicks a button and
 * returns the result Intent. The tests check the written files against the data set's R1 prints,
 * the finger swap chosen with the Left radio button, recapture, cancel, and the error reported
 * when there is no scanner.
 */
package com.nortatec.android.scannercaptureib;

import static com.nortatec.android.fingerlookup.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.TextView;

import com.nortatec.android.fingerlookup.TestSupport;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScannerCaptureIBTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File fp1;
    private File fp2;

    @After
    public void tearDown() {
        // System properties last for the whole JVM, so a leftover image path would give the next
        // test a scanner.
        System.clearProperty("ibscan.image");
    }

    private ScannerCaptureIB start(boolean withScanner) throws Exception {
        // withoutAScannerOkReportsTheError depends on the property being absent here.
        if (withScanner) {
            System.setProperty("ibscan.image", TestSupport.SCANNER_IMAGE.getPath());
        }
        // Only File objects are made; nothing is created on disk until the activity writes its
        // output.
        fp1 = new File(folder.getRoot(), "fp1.wsq");
        fp2 = new File(folder.getRoot(), "fp2.wsq");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScannerCaptureIB.class)
                .putExtra("FP1FileName", fp1.getPath()).putExtra("FP2FileName", fp2.getPath())
                .putExtra("Finger1", "2").putExtra("Finger2", "3");
        return Robolectric.buildActivity(ScannerCaptureIB.class, intent).setup().get();
    }

    private static String text(ScannerCaptureIB capture, int id) {
        return ((TextView) capture.findViewById(id)).getText().toString();
    }

    private static void waitCaptured(ScannerCaptureIB capture) {
        waitFor("the capture", () -> text(capture, R.id.instructions).equals("Click OK to accept"));
    }

    /** The enrolled prints of the FPS stand-in are the halves of the stand-in scanner's image. */
    private static byte[] half(String side) throws Exception {
        // "left" reads print R1-2 and any other side reads R1-3.
        return Files.readAllBytes(new File(TestSupport.DATA, "prints/R1-" + (side.equals("left") ? 2 : 3) + ".pgm").toPath());
    }

    private static Intent finishWith(ScannerCaptureIB capture, int buttonId) {
        capture.findViewById(buttonId).performClick();
        waitFor("the capture screen to finish", capture::isFinishing);
        return shadowOf(capture).getResultIntent();
    }

    @Test
    public void capturesOnItsOwnAndOkWithRightWritesBothHalves() throws Exception {
        ScannerCaptureIB capture = start(true);
        waitCaptured(capture);

        assertEquals("IBScan stand-in - twofingers.png", text(capture, R.id.description));
        // After capture, state 1 shows green and state 3 shows light grey.
        assertEquals(Color.GREEN, ((ColorDrawable) capture.findViewById(R.id.scan_states_color1).getBackground()).getColor());
        assertEquals(Color.LTGRAY, ((ColorDrawable) capture.findViewById(R.id.scan_states_color3).getBackground()).getColor());
        // Right is in effect without any radio click: fingers stay 2 and 3, fp1 gets the left half
        // and fp2 the right.
        Intent result = finishWith(capture, R.id.ok_btn);

        assertEquals("true", result.getStringExtra("Captured"));
        assertEquals("2", result.getStringExtra("Finger1"));
        assertEquals("3", result.getStringExtra("Finger2"));
        assertArrayEquals(half("left"), Files.readAllBytes(fp1.toPath()));
        assertArrayEquals(half("right"), Files.readAllBytes(fp2.toPath()));
    }

    @Test
    public void okWithLeftSwapsTheFilesAndFingers() throws Exception {
        ScannerCaptureIB capture = start(true);
        waitCaptured(capture);
        // Choosing Left changes fingers 2 and 3 to 7 and 8 and swaps which half goes to which
        // file.
        capture.findViewById(R.id.radioLeft).performClick();
        Intent result = finishWith(capture, R.id.ok_btn);

        assertEquals("7", result.getStringExtra("Finger1"));
        assertEquals("8", result.getStringExtra("Finger2"));
        assertArrayEquals(half("left"), Files.readAllBytes(fp2.toPath()));
        assertArrayEquals(half("right"), Files.readAllBytes(fp1.toPath()));
    }

    @Test
    public void recaptureCapturesAgain() throws Exception {
        ScannerCaptureIB capture = start(true);
        waitCaptured(capture);
        capture.findViewById(R.id.recapture_btn).performClick();
        // The looper is run so the work queued by the click is done before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Place two fingers on scanner", text(capture, R.id.instructions));
        // OK stays disabled until the new capture completes, and is enabled again after it.
        assertFalse(capture.findViewById(R.id.ok_btn).isEnabled());
        waitCaptured(capture);
        assertTrue(capture.findViewById(R.id.ok_btn).isEnabled());
    }

    @Test
    public void cancelReturnsNotCapturedAndWritesNothing() throws Exception {
        ScannerCaptureIB capture = start(true);
        waitCaptured(capture);
        // Going back is treated as cancel.
        capture.onBackPressed();
        waitFor("the capture screen to finish", capture::isFinishing);

        assertEquals("false", shadowOf(capture).getResultIntent().getStringExtra("Captured"));
        // Neither file exists afterwards, so cancel writes no output at all.
        assertFalse(fp1.exists());
        assertFalse(fp2.exists());
    }

    @Test
    public void withoutAScannerOkReportsTheError() throws Exception {
        ScannerCaptureIB capture = start(false);
        // The looper is run so the activity's start-up, which finds no scanner, has finished.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("(no scanner)", text(capture, R.id.description));
        capture.findViewById(R.id.ok_btn).performClick();
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The error goes to an alert dialog and the activity stays open rather than finishing.
        assertTrue(message, message.startsWith("Error (doFinish): "));
        assertFalse(capture.isFinishing());
    }
}
