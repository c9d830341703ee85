/*
 * Declares a callback that can be told to abort or destroy.
 */
package com.obnomex.pdf.engine;

public interface OperationCallbackInterface {
	void abort();

	void destroy();
}
