/*
 * Refreshes article-view HTML templates on its own thread. It waits for network, then downloads
 * and unpacks the main template zip named in the main configuration, plus one zip per group that
 * has a template URL and a modification date. A template directory's last-modified time serves as
 * its version: a download runs only when that time is older than the server's timestamp, and a
 * successful download stamps the directory with that timestamp.
 */
package com.obnomex.p4p;

import android.util.Log;

import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.pdf.PdfReader;
import com.obnomex.util.FilesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AvHtmlTemplateUpdateTask extends Thread{
	public static final String TAG = AvHtmlTemplateUpdateTask.class.getSimpleName();
	List<PdfGroup> groups;
	List<GroupTemplate> groupTemplates = new ArrayList<GroupTemplate>();

	public AvHtmlTemplateUpdateTask(PdfGroup group) {
		groups = new ArrayList<PdfGroup>(1);
		groups.add(group);
	}

	public AvHtmlTemplateUpdateTask(List<PdfGroup> groups) {
		this.groups = groups;
	}

	@Override
	public void run() {
		// Polls once a second for up to C.WAIT_FOR_CONNECTION_SECONDS seconds and stops as soon as
		// network is available.
		for (int i=C.WAIT_FOR_CONNECTION_SECONDS; i>0 && !Settings.hasNetwork(); i--) {
			try{Thread.sleep(1000l);}catch (Throwable t){} // wait for connection
		}

		if (!Settings.hasNetwork()) {
			Log.e(TAG, "Cannot update AvHtmlTemplates - no network..");
			return;
		}

		// Load main template
		try {
			if (App.get().getState() != null && App.get().getState().getMainJSON() != null){
				MainJSON mainJSON = App.get().getState().getMainJSON();
				String url = mainJSON.getAvHtmlTemplateZipUrl();
				if (url != null) {
					File templateDir = PdfReader.getArticleViewHtmlTemplateDir();
					if (templateDir.lastModified() < mainJSON.getAvHtmlTemplateModifiedTimestamp()) {
						if (FilesUtil.downloadAndUnpackZipFileSync(url, templateDir, true)) {
							templateDir.setLastModified(mainJSON.getAvHtmlTemplateModifiedTimestamp());
						} else {
							// A failed download deletes the directory only while network is up;
							// offline, the existing copy is kept.
							if (Settings.hasNetwork()) FilesUtil.deleteDir(templateDir); // delete because it might not be the right version
						}
					}
				}
			}
		} catch (Throwable t){ Log.e(TAG, "Error processing Main AvHtmlTemplate", t);}


		// Load Group templates
		for (PdfGroup group:groups) {
			// Groups lacking either the URL or the modification date are skipped, so isOutdated
			// never sees a null date.
			if (group.getAvTemplateUrl() != null && group.getAvTemplateModified() != null) {
				groupTemplates.add(new GroupTemplate(group));
			}
		}

		for (GroupTemplate template:groupTemplates) {
			// Each group has its own try, so one failing template does not stop the rest.
			try {
				if (template.isOutdated()) {
					if (FilesUtil.downloadAndUnpackZipFileSync(template.zipUrl, template.targetDir, true)) {
						template.targetDir.setLastModified(template.modifiedDate.getTime());
						Log.i(TAG, "Downloaded AvHtmlTemplate for "+ template.groupName);
					} else {
						Log.e(TAG, "Error downloading AvHtmlTemplate for "+ template.groupName);
						if (Settings.hasNetwork()) FilesUtil.deleteDir(template.targetDir); // delete because it might not be the right version
					}
				}
			} catch (Throwable t){
				Log.e(TAG, "Error processing AvHtmlTemplate for "+ template.groupName, t);
			}
		}
	}

	class GroupTemplate {
		public GroupTemplate(PdfGroup group) {
			this.groupName = group.getName();
			this.modifiedDate = group.getAvTemplateModified();
			this.zipUrl = group.getAvTemplateUrl();
			this.targetDir = PdfReader.getArticleViewHtmlTemplateDir(group.getGroupId());
		}
		String groupName;
		Date modifiedDate;
		String zipUrl;
		File targetDir ;

		/**
		 * File.lastModified gives 0 for a missing directory, so a new group is always outdated. A
		 * directory stamped 1000 ms against a date of 2000 ms is outdated; one stamped 2000 ms is
		 * not.
		 */
		public boolean isOutdated() {
			return targetDir.lastModified() < modifiedDate.getTime();
		}
	}


}
