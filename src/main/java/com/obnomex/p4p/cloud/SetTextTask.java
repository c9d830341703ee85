package com.obnomex.p4p.cloud;

import com.obnomex.events.EV;

class SetTextTask implements Runnable {

	final String text;
	final LoadTextTask loadTask;

	SetTextTask(LoadTextTask loadTask, String content) {

		this.loadTask = loadTask;
		this.text = content;
	}

	@Override
	public void run() {

		// the view may have been rebound to another bookmark meanwhile
		if (loadTask.view.getTag() != loadTask.bookmark)
			return;

		loadTask.view.setText(text);
		// The event is posted only when the view still shows this bookmark.
		EV.post(CloudBookmark.EV_CLOUD_BOOKMARK_CONTENT_UPDATED, loadTask.bookmark);
	}

}
