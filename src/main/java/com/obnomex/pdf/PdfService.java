/*
 * Android service whose onBind returns null, so it offers clients no binding.
 */
package com.obnomex.pdf;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PdfService extends Service {
	@Override
	public IBinder onBind (Intent intent) {
		return null;
	}

}
