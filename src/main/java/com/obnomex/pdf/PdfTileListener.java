/*
 * Notified when a tile is ready, flagging whether it came from file.
 */
package com.obnomex.pdf;

import com.obnomex.pdf.engine.PdfTileManager;

public interface PdfTileListener {
    void onTileAvailable(PdfTileManager.Tile tile, boolean fromFile);
}
