/*
 * Downloads the HTML body of an in-app message into an index.html file inside that message's
 * download directory, using the message text as the request URL. The download runs either on the
 * caller's thread or on this thread. run creates the directory and file, fetches through the
 * shared HTTP client and streams the body to disk with copyStream. Any failure or non-200 status
 * leaves complete false, so the file is deleted.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.util.HttpHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

class HtmlMsgDownloader extends Thread {

	InappMessage message;

	public HtmlMsgDownloader(InappMessage message) {
		super();
		this.message = message;
	}

	/**
	 * Copies in 10 KB chunks until read returns -1, wrapping any exception in a RuntimeException;
	 * neither stream is closed here.
	 */
	public static void copyStream(InputStream input, OutputStream output) {
		try {
			byte[] buffer = new byte[1024 * 10];
			int bytesRead;
			while ((bytesRead = input.read(buffer, 0, buffer.length)) != -1) {
				output.write(buffer, 0, bytesRead);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void startDownload(boolean async) {
		// With async false the download blocks the calling thread until it finishes.
		if (!async) {
			run();
		} else {
			start();
		}
	}

	@Override
	public void run() {
		File targetFile = null;
		boolean complete = false;
		InputStream input = null;
		FileOutputStream output = null;
		try {

			File parentDir = message.getDownloadedHtmlMsgDir();
			if (!parentDir.isDirectory()) {
				parentDir.mkdirs();
			}

			targetFile = new File(parentDir, "index.html");
			if (!targetFile.exists()) {
				targetFile.createNewFile();
			}

			output = new FileOutputStream(targetFile);
			Request request = new Request.Builder().url(message.getMessgeText())
					.build();

			Response response = HttpHelper.getHttpClient()
					.newCall(request).execute();
			// Only an exact 200 counts; any other code leaves the file empty, and the finally
			// block deletes it.
			if (response.code() == 200) {
				input = response.body().byteStream();
				copyStream(input, output);
				complete = true;
			}

		} catch (Throwable t) {
		} finally {
			// input is still null when the request failed before a body arrived; the surrounding
			// catch absorbs that case.
			try {
				input.close();
			} catch (Throwable t2) {
			}
			try {
				output.close();
			} catch (Throwable t3) {
			}
			if (!complete && targetFile != null) {
				targetFile.delete();
			}
		}

	}
}
