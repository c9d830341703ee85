/*
 * Builds a PPDPagesMap from a file and returns null if construction throws anything.
 */
package com.obnomex.pdf;

import com.obnomex.pdf.engine.PPDPagesMap;

import java.io.File;

public class PdfPPDPagesMapFactory {
	
	public PPDPagesMap loadPagesMap(File file){
		try{
			return new PPDPagesMap(file);
		}catch(Throwable t){}
		return null;
	}
}
