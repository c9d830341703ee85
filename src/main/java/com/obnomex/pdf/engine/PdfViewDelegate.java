/*
 * Operations a PDF view calls on its host: overlay visibility, the current page, per-page media
 * and the tile manager, plus forwarding media clicks and tracking events.
 */
package com.obnomex.pdf.engine;

import com.obnomex.p4p.pdfmedia.PdfMedia;

import java.util.List;

public interface PdfViewDelegate
{
	public void showOverlay();

	public void hideOverlay();

	public boolean isOverlayShown();

	public PdfViewPage getPage();

	public PdfViewPage getCurrentPage();

	public boolean isCurrentPage();

	public List<PdfMedia.PdfMediaItem> getMediaForPage(int pageIdx);

	public boolean handlePdfMediaClick(final List<PdfMedia.PdfMediaItem> list);

	public PdfTileManager getTileManager();

	boolean getWidth50zoomFlag();

	public boolean trackPdfMediaEvent(final List<PdfMedia.PdfMediaItem> list, final String eventAction);

	public boolean isPortrait();
}
