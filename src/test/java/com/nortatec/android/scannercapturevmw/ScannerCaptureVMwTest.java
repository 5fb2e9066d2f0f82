package com.nortatec.android.scannercapturevmw;

import static com.nortatec.android.fingerlookup.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ScannerCaptureVMwTest {
	@Rule
	public TemporaryFolder m_oFolder = new TemporaryFolder();

	private File m_oInbox;
	private File m_oOutbox;
	private File m_oFP1;
	private File m_oFP2;

	@Before
	public void setUp() throws Exception {
		m_oInbox = m_oFolder.newFolder("inbox");
		m_oOutbox = m_oFolder.newFolder("outbox");
		System.setProperty("biob.inbox", m_oInbox.getPath());
		System.setProperty("biob.outbox", m_oOutbox.getPath());
		m_oFP1 = new File(m_oFolder.getRoot(), "fp1.wsq");
		m_oFP2 = new File(m_oFolder.getRoot(), "fp2.wsq");
	}

	@After
	public void tearDown() {
		System.clearProperty("biob.inbox");
		System.clearProperty("biob.outbox");
	}

	private ScannerCaptureVMw start() {
		Intent oIntent = new Intent(RuntimeEnvironment.getApplication(), ScannerCaptureVMw.class)
				.putExtra("FP1FileName", m_oFP1.getPath()).putExtra("FP2FileName", m_oFP2.getPath())
				.putExtra("Finger1", "7").putExtra("Finger2", "8");
		return Robolectric.buildActivity(ScannerCaptureVMw.class, oIntent).setup().get();
	}

	/** A grey image whose pixels are value + x + y, as PNG. */
	private static byte[] png(int iValue) throws Exception {
		BufferedImage oImage = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 24; y++) for (int x = 0; x < 32; x++) oImage.setRGB(x, y, (iValue + x + y) * 0x010101);
		ByteArrayOutputStream oOut = new ByteArrayOutputStream();
		ImageIO.write(oImage, "png", oOut);
		return oOut.toByteArray();
	}

	/** What the WSQ stand-in writes for png(iValue). */
	private static byte[] pgm(int iValue) {
		ByteArrayOutputStream oOut = new ByteArrayOutputStream();
		oOut.writeBytes("P5\n32 24\n255\n".getBytes(StandardCharsets.US_ASCII));
		for (int y = 0; y < 24; y++) for (int x = 0; x < 32; x++) oOut.write(iValue + x + y);
		return oOut.toByteArray();
	}

	/** An ANSI/INCITS 381 finger image record of PNG views (compression 5), one per position. */
	private static byte[] fir(int[] aiPositions, byte[][] aoImages) {
		int iLength = 36;
		for (byte[] oImage : aoImages) iLength += 14 + oImage.length;
		ByteBuffer oFir = ByteBuffer.allocate(iLength);
		oFir.put("FIR\u0000010\u0000".getBytes(StandardCharsets.US_ASCII)).putShort((short) 0).putInt(iLength);
		oFir.put(new byte[8]).put((byte) aoImages.length).put((byte) 1);
		oFir.putShort((short) 500).putShort((short) 500).putShort((short) 500).putShort((short) 500).put((byte) 8).put((byte) 5).putShort((short) 0);
		for (int i = 0; i < aoImages.length; i++) {
			oFir.putInt(14 + aoImages[i].length).put((byte) aiPositions[i]).put((byte) 1).put((byte) 1).put((byte) 80).put((byte) 0);
			oFir.putShort((short) 32).putShort((short) 24).put((byte) 0).put(aoImages[i]);
		}
		return oFir.array();
	}

	/** Sends the record as the device would, in a file named name~ID.bin. */
	private void send(String sFileName, byte[] oFir) throws Exception {
		File oTemp = m_oFolder.newFile(sFileName);
		Files.write(oTemp.toPath(), oFir);
		Files.move(oTemp.toPath(), new File(m_oInbox, oTemp.getName()).toPath(), StandardCopyOption.ATOMIC_MOVE);
	}

	/** Pushes the record of positions 2 and 3 as the device would, transaction 42. */
	private void push(ScannerCaptureVMw oCapture) throws Exception {
		send("fir~42.bin", fir(new int[] {2, 3}, new byte[][] {png(40), png(120)}));
		waitFor("the prints", () -> oCapture.findViewById(R.id.btnOK).isEnabled() && new File(m_oOutbox, "vmwnohit~42.jpg").isFile());
	}

	@Test
	public void pushedPrintsShowAndOkWritesThem() throws Exception {
		ScannerCaptureVMw oCapture = start();
		assertFalse(oCapture.findViewById(R.id.btnOK).isEnabled());
		push(oCapture);

		assertEquals("Right index", ((TextView) oCapture.findViewById(R.id.txtFinger1)).getText().toString());
		assertEquals("Right middle", ((TextView) oCapture.findViewById(R.id.txtFinger2)).getText().toString());
		assertEquals(32, ((BitmapDrawable) ((ImageView) oCapture.findViewById(R.id.imgFinger2)).getDrawable()).getBitmap().getWidth());
		assertNotNull(((ImageView) oCapture.findViewById(R.id.imgFinger1)).getDrawable());
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/drawable-mdpi/vmwnohit.jpg")),
				Files.readAllBytes(new File(m_oOutbox, "vmwnohit~42.jpg").toPath()));

		oCapture.findViewById(R.id.btnOK).performClick();
		assertTrue(oCapture.isFinishing());
		Intent oResult = shadowOf(oCapture).getResultIntent();
		assertEquals("true", oResult.getStringExtra("Captured"));
		assertEquals("2", oResult.getStringExtra("Finger1"));
		assertEquals("3", oResult.getStringExtra("Finger2"));
		assertArrayEquals(pgm(40), Files.readAllBytes(m_oFP1.toPath()));
		assertArrayEquals(pgm(120), Files.readAllBytes(m_oFP2.toPath()));
	}

	@Test
	public void aRecordOfOneFingerIsAnsweredAndTheNextRecordShows() throws Exception {
		ScannerCaptureVMw oCapture = start();
		send("fir~41.bin", fir(new int[] {2}, new byte[][] {png(40)}));
		waitFor("the reply", () -> new File(m_oOutbox, "vmwnohit~41.jpg").isFile());
		assertFalse(oCapture.findViewById(R.id.btnOK).isEnabled());

		push(oCapture);
		assertEquals("Right middle", ((TextView) oCapture.findViewById(R.id.txtFinger2)).getText().toString());
	}

	@Test
	public void cancelReturnsNotCapturedAndWritesNothing() throws Exception {
		ScannerCaptureVMw oCapture = start();
		push(oCapture);
		oCapture.btnCancel_Click();

		assertTrue(oCapture.isFinishing());
		Intent oResult = shadowOf(oCapture).getResultIntent();
		assertEquals("false", oResult.getStringExtra("Captured"));
		assertEquals("7", oResult.getStringExtra("Finger1"));
		assertFalse(m_oFP1.exists());
		assertFalse(m_oFP2.exists());
	}
}
