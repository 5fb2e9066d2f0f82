/*
 * Wraps each FPS service method as a Java call. The call copies request fields from a plain holder
 * object, posts them, and copies answer fields back into the same object. Post builds the form
 * body, opens a fresh connection for each try, and retries only on socket timeouts; Call adds the
 * Success check; Value and the public methods read fields from the answer root kept in m_oAnswer.
 * The last answer and last error are kept on the instance, and each call overwrites them.
 */
package com.nortatec.android.fps;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Client of the FPS search web service (an ASP.NET .asmx service), through its HTTP POST binding:
 * each call posts its fields as a form to {URL}/{Method} and reads an XML answer holding Success,
 * ErrorStr and the call's own values; binary values travel as base64. Every call returns 0 on
 * success, else non-zero with LastError() telling why.
 */
public class FPS {
	private String m_sURL = "";
	/**
	 * Default of 30 s, used for both the connect timeout and the read timeout of each try.
	 */
	private int m_iTimeout = 30000;
	private int m_iRetryOnTimeoutCount = 0;
	private String m_sLastError = "";
	/**
	 * Root element of the last successfully parsed answer; Value reads from it, so it is
	 * meaningful only after a Post that returned 0.
	 */
	private Element m_oAnswer;

	public FPS(String sURL) {
		m_sURL = sURL;
	}

	public void setTimeout(int iTimeout) {
		m_iTimeout = iTimeout;
	}

	/**
	 * A call that times out is tried again up to this many times.
	 */
	public void setRetryOnTimeoutCount(int iRetryOnTimeoutCount) {
		m_iRetryOnTimeoutCount = iRetryOnTimeoutCount;
	}

	public String LastError() {
		return m_sLastError;
	}

	public int UserLogon(FPSUserLogonObj oUserLogonObj) {
		// Fields are passed as alternating name and value strings, the form Post expects.
		return Call("UserLogon", "Username", oUserLogonObj.m_sUsername, "Password", oUserLogonObj.m_sPassword);
	}

	public int DeviceRegistration(FPSDeviceRegistrationObj oDeviceRegistrationObj) {
		return Call("DeviceRegistration", "DeviceId", oDeviceRegistrationObj.m_sDeviceId,
				"DeviceType", oDeviceRegistrationObj.m_sDeviceType, "Machine", oDeviceRegistrationObj.m_sMachine,
				"MachineType", oDeviceRegistrationObj.m_sMachineType);
	}

	public int Search(FPSSearchObj oSearchObj) {
		// Prints are base64-encoded before Post runs, so a null print array throws
		// NullPointerException out of Search rather than returning an error code.
		int iResult = Call("Search", "Username", oSearchObj.m_sUsername,
				"Finger1", String.valueOf(oSearchObj.m_iFinger1), "FP1", Base64.getEncoder().encodeToString(oSearchObj.m_oFP1),
				"Finger2", String.valueOf(oSearchObj.m_iFinger2), "FP2", Base64.getEncoder().encodeToString(oSearchObj.m_oFP2));
		if (iResult == 0) {
			oSearchObj.m_sReferenceId = Value("ReferenceId");
		}
		return iResult;
	}

	/**
	 * A search that the server does not know still returns 0: getSuccess() is false and
	 * getErrorStr() holds the server's reason.
	 */
	public int SearchResults(FPSSearchResultsObj oSearchResultsObj) {
		int iResult = Post("SearchResults", "ReferenceId", oSearchResultsObj.m_sReferenceId);
		if (iResult == 0) {
			// Boolean.valueOf is true only for "true" in any case, so a missing Success tag, read
			// as "", counts as failure.
			oSearchResultsObj.m_bSuccess = Boolean.valueOf(Value("Success"));
			oSearchResultsObj.m_sErrorStr = Value("ErrorStr");
			if (oSearchResultsObj.m_bSuccess) {
				// Parsed only on success; a missing or non-numeric NumberOfHits throws
				// NumberFormatException to the caller.
				oSearchResultsObj.m_iNumberOfHits = Integer.parseInt(Value("NumberOfHits"));
			}
		}
		return iResult;
	}

	public int SearchResultDataReturn(FPSSearchResultDataReturnObj oDataReturnObj) {
		int iResult = Call("SearchResultDataReturn", "ReferenceId", oDataReturnObj.m_sReferenceId,
				"HitId", String.valueOf(oDataReturnObj.m_iHitId));
		if (iResult == 0) {
			// Prompts and values are paired by position in document order, and both arrays are
			// sized by the Prompt count.
			NodeList oPrompts = m_oAnswer.getElementsByTagName("Prompt");
			NodeList oVals = m_oAnswer.getElementsByTagName("Value");
			oDataReturnObj.m_sDataPrompts = new String[oPrompts.getLength()];
			oDataReturnObj.m_sDataVals = new String[oPrompts.getLength()];
			for (int i = 0; i < oPrompts.getLength(); i++) {
				oDataReturnObj.m_sDataPrompts[i] = oPrompts.item(i).getTextContent();
				oDataReturnObj.m_sDataVals[i] = oVals.item(i).getTextContent();
			}
		}
		return iResult;
	}

	public int SearchResultThumbnailReturn(FPSSearchResultThumbnailReturnObj oThumbnailReturnObj) {
		int iResult = Call("SearchResultThumbnailReturn", "ReferenceId", oThumbnailReturnObj.m_sReferenceId,
				"HitId", String.valueOf(oThumbnailReturnObj.m_iHitId));
		if (iResult == 0) {
			// Decodes the base64 text to the image file's raw bytes; text that is not valid base64
			// throws IllegalArgumentException.
			oThumbnailReturnObj.m_oImage = Base64.getDecoder().decode(Value("Image"));
		}
		return iResult;
	}

	/**
	 * Post, then a Success of false becomes a failure with the server's ErrorStr.
	 */
	private int Call(String sMethod, String... asFields) {
		int iResult = Post(sMethod, asFields);
		// Example: Post returns 0 with Success "false" and ErrorStr "Invalid username or
		// password"; the call returns 1 with that text in LastError.
		if (iResult == 0 && !Boolean.parseBoolean(Value("Success"))) {
			m_sLastError = Value("ErrorStr");
			iResult = 1;
		}
		return iResult;
	}

	/**
	 * Posts the name/value pairs to {URL}/{Method} and keeps the answer's root element.
	 */
	private int Post(String sMethod, String... asFields) {
		try {
			StringBuilder sbForm = new StringBuilder();
			// Even indexes are names and are sent as given; odd indexes are values, URL-encoded as
			// UTF-8. Example: ("ReferenceId", "A B") becomes ReferenceId=A+B.
			for (int i = 0; i < asFields.length; i += 2) {
				if (i > 0) sbForm.append('&');
				sbForm.append(asFields[i]).append('=').append(URLEncoder.encode(asFields[i + 1], "UTF-8"));
			}
			byte[] oForm = sbForm.toString().getBytes("UTF-8");

			// Only a SocketTimeoutException loops. With a retry count of 4 the call makes up to 5
			// tries, then reports how many it made.
			for (int iTry = 0; ; iTry++) {
				try {
					HttpURLConnection oConnection = (HttpURLConnection) new URL(m_sURL + "/" + sMethod).openConnection();
					oConnection.setConnectTimeout(m_iTimeout);
					oConnection.setReadTimeout(m_iTimeout);
					oConnection.setDoOutput(true);
					oConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream oOut = oConnection.getOutputStream();
					oOut.write(oForm);
					oOut.close();

					int iStatus = oConnection.getResponseCode();
					// A non-200 status is returned as the result code itself, with the error body
					// added to LastError, and it is not retried.
					if (iStatus != HttpURLConnection.HTTP_OK) {
						m_sLastError = "Error (" + sMethod + "): HTTP " + iStatus + " " + ReadAll(oConnection.getErrorStream());
						return iStatus;
					}
					InputStream oIn = oConnection.getInputStream();
					// A parse failure goes to the outer catch and returns 1, leaving the previous
					// m_oAnswer in place.
					m_oAnswer = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(oIn).getDocumentElement();
					oIn.close();
					return 0;
				} catch (SocketTimeoutException ex1) {
					if (iTry >= m_iRetryOnTimeoutCount) {
						m_sLastError = "Error (" + sMethod + "): timed out after " + (iTry + 1) + " tries";
						return 1;
					}
				}
			}
		} catch (Exception ex1) {
			m_sLastError = "Error (" + sMethod + "): " + ex1.getMessage();
			return 1;
		}
	}

	private String Value(String sName) {
		NodeList oNodes = m_oAnswer.getElementsByTagName(sName);
		// A missing tag reads as an empty string, never null; only the first match anywhere under
		// the root counts.
		return oNodes.getLength() > 0 ? oNodes.item(0).getTextContent() : "";
	}

	private static String ReadAll(InputStream oIn) throws java.io.IOException {
		// getErrorStream can be null when the server sent no body, and that yields an empty
		// string.
		if (oIn == null) return "";
		ByteArrayOutputStream oOut = new ByteArrayOutputStream();
		byte[] oBuffer = new byte[4096];
		for (int iRead; (iRead = oIn.read(oBuffer)) > 0; ) oOut.write(oBuffer, 0, iRead);
		oIn.close();
		return oOut.toString("UTF-8");
	}
}
