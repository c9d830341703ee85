/*
 * Turns stored cloud data into CloudBookmark objects and builds new ones for the app to save.
 * Key-value entries become page bookmarks ("bmp_" keys) or article bookmarks ("av_" keys). Cloud
 * files become cut-out or text bookmarks according to their "Type" metadata, and JSON strings or
 * objects are read back field by field. For key-value and file input, the linked PdfDocument is
 * looked up in the current PDF places and then in the archive, and its release date is split into
 * calendar fields, with the epoch used when no date is known. Apart from
 * createCustomCloudBookmark, which always returns null, the bookmark-building methods catch any
 * Throwable, print it and return null, so callers must handle null. The factory also builds the
 * bookmarks manager, either in-process and registered for cloud manager events, or as a proxy
 * bound to CloudBookmarksService.
 */
package com.obnomex.p4p.cloud;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.Parse;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class CloudBookmarksManagerFactory {

	public CloudBookmarksManagerFactory() {
		super();
	}

	/**
	 * Returns null for deleted entries and for keys without the "av_" prefix. The page number is
	 * fixed at -1 and the bookmark is marked as needing its PDF to be shown.
	 */
	public CloudBookmark createCloudAvBookmark(CloudKV pkv) {
		try {
			if (pkv.isDeleted())
				return null;
			
			if (!pkv.key().startsWith("av_"))
				return null;
			
			CloudBookmark cb = new CloudBookmark();
			cb.mPlatform = "";
			cb.mCloudKV = pkv;
			cb.mTimestamp = pkv.valAsLong(0);
			// key format: av_<groupId>_<docId>_<articleId>
			String[] ids = pkv.key().split("_", 4);
			// Fewer parts means the key is malformed, so the entry itself is deleted. A
			// non-numeric group or document id instead throws, is caught below and returns null
			// without deleting the entry.
			if (ids.length != 4) {
				pkv.delete();
				return null;
			}
			int groupId = Integer.parseInt(ids[1]);
			int docId = Integer.parseInt(ids[2]);
			String articleId = ids[3];
			cb.mPdfGroupId = groupId;
			cb.mPdfDocumentId = docId;
			cb.mArticleId = articleId;
			cb.mRawPageNo = -1;
			cb.mType = "av_bookmark";
			cb.mRequirePdfToShow = true;

			PdfDocument pdfDoc = null;
			pdfDoc = App.get().getState().getPdfPlaces()
					.findDocumentById(docId);
			// The archive is consulted only when the document is not among the current PDF places.
			if (pdfDoc == null)
				pdfDoc = App.get().archive().getDocument(docId);

			if (pdfDoc != null) {
				cb.mPdf = pdfDoc;
				// When the document is found, its own group id replaces the one parsed from the
				// key.
				cb.mPdfGroupId = cb.mPdf.getGroupId();
				cb.mPdfReleaseDate = cb.mPdf.getReleaseDateFull();
			}

			Calendar cal = Calendar.getInstance();
			// Without a release date the fields come from the epoch in the device time zone, so
			// mYear is 1970, or 1969 west of UTC. Calendar.MONTH is zero-based, so January is 0.
			cal.setTime(cb.mPdfReleaseDate == null ? new Date(0)
					: cb.mPdfReleaseDate);
			cb.mYear = cal.get(Calendar.YEAR);
			cb.mMonth = cal.get(Calendar.MONTH);
			cb.mDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			cb.mDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

			return cb;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Dispatches on the key prefix; keys matching neither "bmp_" nor "av_" go to
	 * createCustomCloudBookmark, which returns null.
	 */
	public CloudBookmark createCloudBookmark(CloudKV pkv) {
		try {
			if (pkv.isDeleted()) {
				return null;
			}

			if (pkv.key().startsWith("bmp_")) {
				return this.createCloudPageBookmark(pkv);
			} else if (pkv.key().startsWith("av_")) {
				return this.createCloudAvBookmark(pkv);
			} else
				return createCustomCloudBookmark(pkv);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Builds a new bookmark for an article. Its fields are set first, then copied as strings into
	 * the metadata of a new CloudFile named after the current time, and the content is attached as
	 * file data last.
	 */
	public CloudBookmark createCloudBookmarkArticle(String content,
			int pdfDocId, int pdfGroupId, Date pdfReleaseDate, int rawPageIdx,
			String articleId) {
		try {

			CloudBookmark cb = new CloudBookmark();
			cb.mType = "text_article";
			cb.mPdfGroupId = pdfGroupId;
			cb.mPdfDocumentId = pdfDocId;
			cb.mArticleId = articleId;
			cb.mPdfReleaseDate = pdfReleaseDate;
			// Callers pass a zero-based page index and the stored page number is one-based, so
			// index 0 becomes Pageid "1".
			cb.mRawPageNo = rawPageIdx + 1;
			cb.mPlatform = this.getPlatform();
			cb.mTimestamp = this.getTimestamp();

			JSONObject meta = new JSONObject();
			meta.put("Type", cb.mType);
			meta.put("Groupid",
					Integer.toString(cb.mPdfGroupId));
			meta.put("Issueid",
					Integer.toString(cb.mPdfDocumentId));
			meta.put("Articleid", cb.mArticleId);
			meta.put("Pageid",
					Integer.toString(cb.mRawPageNo));
			meta.put("Platform", cb.mPlatform);
			meta.put("Timestamp",
					Long.toString(cb.mTimestamp));

			cb.mCloudFile = new CloudFile(CloudManager.get(),
					genUniqueFileName(), new Date(), meta, false);
			// The PDF is linked only when app state exists; otherwise mPdf stays unset.
			if (App.get().getState() != null)
				cb.mPdf = App.get().getState().getPdfPlaces()
						.findDocumentById(cb.mPdfDocumentId);

			cb.setFileData(content);

			return cb;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Works like the article builder but has no article id, uses type "cut_out", creates the
	 * CloudFile with a null manager and stores the bitmap as file data.
	 */
	public CloudBookmark createCloudBookmarkCutOut(Bitmap bmp, int pdfDocId,
			int pdfGroupId, Date pdfReleaseDate, int rawPageIdx) {
		try {

			CloudBookmark cb = new CloudBookmark();
			cb.mType = "cut_out";
			cb.mPdfGroupId = pdfGroupId;
			cb.mPdfDocumentId = pdfDocId;
			cb.mPdfReleaseDate = pdfReleaseDate;
			cb.mRawPageNo = rawPageIdx + 1;
			cb.mPlatform = this.getPlatform();
			cb.mTimestamp = this.getTimestamp();

			JSONObject meta = new JSONObject();
			meta.put("Type", cb.mType);
			meta.put("Groupid",
					Integer.toString(cb.mPdfGroupId));
			meta.put("Issueid",
					Integer.toString(cb.mPdfDocumentId));
			meta.put("Pageid",
					Integer.toString(cb.mRawPageNo));
			meta.put("Platform", cb.mPlatform);
			meta.put("Timestamp",
					Long.toString(cb.mTimestamp));

			cb.mCloudFile = new CloudFile(null, genUniqueFileName(),
					new Date(), meta, false);
			if (App.get().getState() != null)
				cb.mPdf = App.get().getState().getPdfPlaces()
						.findDocumentById(cb.mPdfDocumentId);

			cb.setFileData(bmp);

			return cb;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Parse errors in the string are caught here and return null, like any failure in the object
	 * overload.
	 */
	public CloudBookmark createCloudBookmarkFromJSON(String bmJSON) {
		try {
			JSONObject obj = new JSONObject(bmJSON);
			return createCloudBookmarkFromJSON(obj);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * The in-process manager listens for the cloud manager's initialization, sync and file-ready
	 * events.
	 */
	public CloudBookmarksManager createCloudBookmarksManagerInstance(
			Context context) {
		CloudBookmarksManager cbm = new CloudBookmarksManager();
		EV.register("evCloudManagerInitialized", cbm);
		EV.register("evCloudManagerSync", cbm);
		EV.register("evCloudManagerFileReady", cbm);
		return cbm;
	}

	/**
	 * Binding with BIND_AUTO_CREATE creates the service if needed; the returned proxy answers
	 * nothing useful until mServiceConn reports the connection. Returns null only if binding
	 * throws.
	 */
	public CloudBookmarksManager createCloudBookmarksManagerViaServiceInstance(
			Context context) {
		try {
			CloudBookmarksManagerViaService cbm = new CloudBookmarksManagerViaService();
			context.bindService(
					new Intent(context, CloudBookmarksService.class),
					cbm.mServiceConn, Context.BIND_AUTO_CREATE);
			return cbm;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	public CloudBookmark createCloudPageBookmark(CloudKV pageKVData) {
		try {
			if (pageKVData.isDeleted())
				return null;
			if (!pageKVData.key().startsWith("bmp_"))
				return null;

			CloudBookmark cb = new CloudBookmark();
			cb.mPlatform = "";
			cb.mCloudKV = pageKVData;
			cb.mTimestamp = pageKVData.valAsLong(0);
			// key format: bmp_<docId>_<pageNo>
			String[] ids = pageKVData.key().split("_");
			if (ids.length != 3) {
				pageKVData.delete();
				return null;
			}
			int docId = Integer.parseInt(ids[1]);
			int pageNo = Integer.parseInt(ids[2]);
			cb.mPdfDocumentId = docId;
			// The page number is taken from the key as stored, with no index conversion.
			cb.mRawPageNo = pageNo;
			cb.mType = "bookmark";
			cb.mRequirePdfToShow = true;

			PdfDocument pdfDoc = null;
			pdfDoc = App.get().getState().getPdfPlaces()
					.findDocumentById(docId);
			if (pdfDoc == null)
				pdfDoc = App.get().archive().getDocument(docId);

			if (pdfDoc != null) {
				cb.mPdf = pdfDoc;
				cb.mPdfGroupId = cb.mPdf.getGroupId();
				cb.mPdfReleaseDate = cb.mPdf.getReleaseDateFull();
			}

			Calendar cal = Calendar.getInstance();
			cal.setTime(cb.mPdfReleaseDate == null ? new Date(0)
					: cb.mPdfReleaseDate);
			cb.mYear = cal.get(Calendar.YEAR);
			cb.mMonth = cal.get(Calendar.MONTH);
			cb.mDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			cb.mDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

			return cb;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Returns null for every cloud file, so files whose Type is not one of the three handled types
	 * yield no bookmark.
	 */
	@SuppressWarnings("unused")
	public CloudBookmark createCustomCloudBookmark(CloudFile cloudFile) {
		return null;
	}

	/**
	 * Returns null for every key-value entry, so keys without a recognised prefix yield no
	 * bookmark.
	 */
	@SuppressWarnings("unused")
	public CloudBookmark createCustomCloudBookmark(CloudKV pageKVData) {
		return null;
	}

	/**
	 * The name is the current time in milliseconds as a decimal string, so names differ only when
	 * calls fall in different milliseconds.
	 */
	public String genUniqueFileName() {
		return Long.toString(System.currentTimeMillis());
	}

	/**
	 * Kindle is checked before BlackBerry; any other device reports "Android".
	 */
	public String getPlatform() {
		if (App.get().AMAZON_KINDLE())
			return "Kindle";
		else if (App.get().BLACKBERRY())
			return "BB";
		else
			return "Android";
	}

	public long getTimestamp() {
		return App.get().getUnixTimestamp();
	}

	/**
	 * Keys read with get methods (cbType, cbPdfId, cbPdfGroupId, cbRawPageNo, cbRequirePdf,
	 * cbTimestamp, cbPlatform) are required, and a missing one ends in null. cbArticleId,
	 * cbReleaseDate (epoch milliseconds), cbCloudKV and cbCloudFile may be absent. Calendar fields
	 * are not filled in here.
	 */
	public CloudBookmark createCloudBookmarkFromJSON(JSONObject obj) {
		try {
			CloudBookmark cb = new CloudBookmark();
			cb.mType = obj.getString("cbType");
			cb.mPdfDocumentId = obj.getInt("cbPdfId");
			cb.mArticleId = obj.optString("cbArticleId", null);
			cb.mPdfGroupId = obj.getInt("cbPdfGroupId");
			cb.mRawPageNo = obj.getInt("cbRawPageNo");
			cb.mRequirePdfToShow = obj.getBoolean("cbRequirePdf");
			cb.mTimestamp = obj.getLong("cbTimestamp");
			if (obj.has("cbReleaseDate"))
				cb.mPdfReleaseDate = new Date(obj.getLong("cbReleaseDate"));
			cb.mPlatform = obj.getString("cbPlatform");
			cb.mCloudKV = CloudKV.fromJSON(obj.optJSONObject("cbCloudKV"));
			cb.mCloudFile = CloudFile.fromJSON(obj.optJSONObject("cbCloudFile"));
			if (App.get().getState() != null)
				cb.mPdf = App.get().getState().getPdfPlaces()
						.findDocumentById(cb.mPdfDocumentId);

			return cb;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Deleted files give null. A file without a Type is treated as "bookmark", which, like any
	 * type outside the three handled here, is passed to createCustomCloudBookmark.
	 */
	public CloudBookmark createCloudBookmark(CloudFile cloudFile) {
		try {
			if (cloudFile.isDeleted()) {
				return null;
			}

			String type = cloudFile.getMeta("Type",
					"bookmark");

			if (type.equals("cut_out")
					|| type.equals("text_cut")
					|| type.equals("text_article")) {
				CloudBookmark cb = new CloudBookmark();
				cb.mType = type;
				cb.mCloudFile = cloudFile;
				// Each Parse call is given a fallback for missing or unparsable metadata:
				// timestamp 0, issue id -1, page 1, group id -1, require-PDF true, with the
				// current device platform used for Platform.
				cb.mTimestamp = Parse.longInteger(
						cloudFile.getMeta("Timestamp", null),
						0);
				cb.mPdfDocumentId = Parse.integer(
						cloudFile.getMeta("Issueid", null),
						-1);
				cb.mArticleId = cloudFile.getMeta(
						"Articleid", null);
				cb.mPdf = App.get()
						.getState()
						.getPdfPlaces()
						.findDocumentById(cb.mPdfDocumentId);
				if (cb.mPdf == null)
					cb.mPdf = App.get().archive()
							.getDocument(cb.mPdfDocumentId);
				// The release date comes only from the linked document and never from metadata, so
				// an unresolved issue id leaves the date fields at the epoch.
				if (cb.mPdf != null)
					cb.mPdfReleaseDate = cb.mPdf.getReleaseDateFull();
				Calendar cal = Calendar.getInstance();
				cal.setTime(cb.mPdfReleaseDate == null ? new Date(0)
						: cb.mPdfReleaseDate);
				cb.mYear = cal.get(Calendar.YEAR);
				cb.mMonth = cal.get(Calendar.MONTH);
				cb.mDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
				cb.mDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
				cb.mRawPageNo = Parse.integer(
						cloudFile.getMeta("Pageid", null),
						1);
				// The group id is read from metadata rather than from the document, unlike in the
				// key-value builders.
				cb.mPdfGroupId = Parse.integer(
						cloudFile.getMeta("Groupid", "-1"),
						-1);
				cb.mRequirePdfToShow = Parse.bool(
						cloudFile.getMeta("Requireissue", "1"),
						true);
				cb.mPlatform = cloudFile.getMeta("Platform",
						this.getPlatform());
				return cb;
			} else
				return this.createCustomCloudBookmark(cloudFile);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}

	}

}
