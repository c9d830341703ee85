/*
 * Declares the callback a data object uses to open the stream its download is copied into.
 */
package com.obnomex.p4p.core;

import java.io.IOException;
import java.io.OutputStream;

interface OutputStreamProvider {
    public OutputStream createOutputStream() throws IOException;
}
