package com.nortatec.android.fps;

/**
 * Request and answer of FPS.SearchResultDataReturn: the prompts and values of one hit.
 */
public class FPSSearchResultDataReturnObj {
	String m_sReferenceId = "";
	int m_iHitId = 1;
	String[] m_sDataPrompts = new String[0];
	String[] m_sDataVals = new String[0];

	public void setReferenceId(String sReferenceId) {
		m_sReferenceId = sReferenceId;
	}
	/**
	 * Hit ids are 1-based.
	 */
	public void setHitId(int iHitId) {
		m_iHitId = iHitId;
	}
	public String[] getDataPrompts() {
		return m_sDataPrompts;
	}
	public String[] getDataVals() {
		return m_sDataVals;
	}
	public int getNumDataItems() {
		return m_sDataPrompts.length;
	}
}
