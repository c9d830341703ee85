/*
 * Wraps a PdfPlaces parsed from a JSON string using the country code from Settings; fromJSON
 * returns null on any failure, and isEmpty treats a missing result or one without documents as
 * empty.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.Settings;

public class P4PHistoricalRestore {

	private PdfPlaces mPdfPlaces;
	
	
	private P4PHistoricalRestore() {
		
	}
	
	public static P4PHistoricalRestore fromJSON(String jsonStr) {
		try {			
			P4PHistoricalRestore h = new P4PHistoricalRestore();			
			h.mPdfPlaces = PdfPlaces.fromJSON(jsonStr, Settings.get().getCountryCode());			
			return h;
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}
	
	public PdfPlaces getPdfPlaces() {
		return mPdfPlaces;
	}
	
	public boolean isEmpty() {
		return mPdfPlaces == null || mPdfPlaces.getAllDocs().isEmpty();
	}
}
