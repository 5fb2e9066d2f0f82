package com.nortatec.android.fps;

/**
 * Request and answer of FPS.SearchResults: the hit count of a search.
 */
public class FPSSearchResultsObj {
	String m_sReferenceId = "";
	Boolean m_bSuccess = false;
	String m_sErrorStr = "";
	int m_iNumberOfHits = 0;

	public void setReferenceId(String sReferenceId) {
		m_sReferenceId = sReferenceId;
	}
	public Boolean getSuccess() {
		return m_bSuccess;
	}
	public String getErrorStr() {
		return m_sErrorStr;
	}
	public int getNumberOfHits() {
		return m_iNumberOfHits;
	}
}
