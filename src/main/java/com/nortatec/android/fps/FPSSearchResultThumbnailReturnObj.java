package com.nortatec.android.fps;

/**
 * Request and answer of FPS.SearchResultThumbnailReturn: the image file of one hit.
 */
public class FPSSearchResultThumbnailReturnObj {
	String m_sReferenceId = "";
	int m_iHitId = 1;
	byte[] m_oImage;

	public void setReferenceId(String sReferenceId) {
		m_sReferenceId = sReferenceId;
	}
	/**
	 * Hit ids are 1-based.
	 */
	public void setHitId(int iHitId) {
		m_iHitId = iHitId;
	}
	public byte[] getImage() {
		return m_oImage;
	}
}
