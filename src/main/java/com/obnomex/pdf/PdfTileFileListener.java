/*
 * Receives a finished tile file with its width and height.
 */
package com.obnomex.pdf;

import java.io.File;

public interface PdfTileFileListener {
    void onPdfTileFileReady(File tileFile, int width, int height);
}
