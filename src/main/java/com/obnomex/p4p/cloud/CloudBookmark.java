/*
 * Models one saved cloud bookmark of one of five kinds, tied to a PDF document and page, whose
 * identity comes from its cloud key-value record or its cloud file. Its content is found through
 * getDataFile: text and cut kinds read the cloud file, and page bookmarks read a page thumbnail
 * from the PDF's cache directory. Text is read on the ImageManager disk executor into a weak
 * reference, and readers learn of it through the content-updated event or by having it set on a
 * tagged view. toJSONObject serializes the metadata, and saveDataToPath writes the attached
 * payload.
 */
package com.obnomex.p4p.cloud;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.TextUtils;
import com.obnomex.util.dateorder.DateOrdered;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.images.Image;
import com.obnomex.util.images.ImageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONObject;

public class CloudBookmark implements DateOrdered {

	public final static String EV_CLOUD_BOOKMARK_CONTENT_UPDATED = "cloudBookmarkContentUpdated";

	public final static String TYPE_BOOKMARK = "bookmark";
	public final static String TYPE_TEXT_ARTICLE = "text_article";
	public final static String TYPE_TEXT_CUT = "text_cut";
	public final static String TYPE_CUT_OUT = "cut_out";
	public final static String TYPE_AV_BOOKMARK = "av_bookmark";
	
	protected String mType;
	protected long mTimestamp;
	protected Date mPdfReleaseDate;

	protected CloudKV mCloudKV;
	protected CloudFile mCloudFile;
	
	protected int mDayOfWeek, mDayOfMonth, mMonth, mYear;

	protected int mRawPageNo;
	protected int mPdfDocumentId;
	protected PdfDocument mPdf;
	protected int mPdfGroupId;
	protected String mArticleId;
	
	protected boolean mRequirePdfToShow;
	
	protected String mPlatform;
	
	/**
	 * saveDataToPath writes a Bitmap as PNG and then drops it; any other value is written as the
	 * UTF-8 text of its toString and kept.
	 */
	protected Object mFileData; //if TEXT - string, else BITMAP
	/**
	 * Held weakly so cached content can be collected, which means every reader must expect null
	 * and reload from disk.
	 */
	protected WeakReference<String> mTextRef;
	protected WeakReference<Image> mImageRef;
	
	public int getDayOfMonth() {
		return mDayOfMonth;
	}

	public int getDayOfWeek() {
		return mDayOfWeek;
	}

	@Override
	public int getMonth() {
		return mMonth;
	}

	@Override
	public int getYear() {
		return mYear;
	}

	protected CloudBookmark() {
		super();
	}

	public static Comparator<CloudBookmark> getComparatorByLatestTimestamp() {
		return new Comparator<CloudBookmark>() {
			@Override
			public int compare(CloudBookmark o1, CloudBookmark o2) {
				
				// Later timestamps sort first, and only the sign of the long difference is
				// returned, so no cast to int is needed: o1=100 and o2=200 give diff 100, which
				// returns 1 and puts o2 first.
				long diff = o2.mTimestamp - o1.mTimestamp;
				if (diff > 0)
					return 1;
				if (diff < 0)
					return -1;
				return 0;
			}
		};
	}

	/**
	 * Stores the result even when it is null, but posts the event only for non-null text; any
	 * failure is swallowed, so no event follows.
	 */
	private void preloadText() {
		
		final File file = getDataFile();
		
		ImageManager.get().getLoadFromDiskExecutor().execute(new Runnable() {
			
			@Override
			public void run() {
			
				try {
					
					String content = TextUtils.loadTextFile(file);
					mTextRef = new WeakReference<>(content);

					if (content != null)
						EV.post(EV_CLOUD_BOOKMARK_CONTENT_UPDATED, CloudBookmark.this);
						
				} catch (Throwable t) {
				}
			}
		});
	}

	public void delete() {

		CloudBookmarksManager.get().removeBookmark(this);

	}

	public String getArticleId() {
		return mArticleId;
	}

	public CloudFile getCloudFile() {
		return mCloudFile;
	}

	public CloudKV getCloudKV() {
		return mCloudKV;
	}

	public File getDataFile() {
		try {
			// A null type throws here and ends in the catch, returning null; av_bookmark falls
			// through to null.
			if (mType.equals(TYPE_CUT_OUT) || mType.equals(TYPE_TEXT_CUT) || mType.equals(TYPE_TEXT_ARTICLE)) {

				if (mCloudFile != null) {
					return mCloudFile.getFile();
				}

			} else if (mType.equals(TYPE_BOOKMARK)) {

				if (mPdf == null)
					return null;

				ZipDir zipDir = App.get().getZipDirForDoc(mPdf);

				// Page numbers are 1-based and thumbnails are named by 0-based index, so raw page
				// 5 maps to "4.thumb".
				return new File(zipDir.getPdfCacheDir(), Integer.toString(mRawPageNo - 1) + ".thumb");

			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return null;
	}

	public Object getFileData() {
		return mFileData;
	}

	public String getId() {

		// The key-value key takes precedence over the file name when both exist.
		if (mCloudKV != null)
			return mCloudKV.key();

		if (mCloudFile != null) {
			return mCloudFile.getName();
		}

		return null;
	}

	public Image getImage() {

		if (mImageRef == null)
			return null;

		return mImageRef.get();
	}

	@Override
	public int getOrderIdx() {
		return mRawPageNo;
	}

	public PdfDocument getPdfDocument() {
		return mPdf;
	}

	public int getPdfDocumentId() {
		return mPdfDocumentId;
	}

	public int getPdfGroupId() {
		return mPdfGroupId;
	}

	public Date getPdfReleaseDate() {
		return mPdfReleaseDate;
	}

	public int getRawPageIdx() {
		return mRawPageNo - 1;
	}

	public int getRawPageNo() {
		return mRawPageNo;
	}

	/**
	 * NULL если он пока не загружен. Но он точно начнет загружаться.
	 * Используйте loadTextToView
	 * 
	 */
	public String getText() {

		if (mTextRef != null && mTextRef.get() != null)
			return mTextRef.get();

		// On a miss this starts an asynchronous read and returns at once, and the text arrives
		// through the content-updated event.
		preloadText();

		return null;
	}

	@Override
	public long getTime() {
		// Gives 0 when no release date is known, so such bookmarks carry the smallest time value.
		return mPdfReleaseDate == null ? 0 : mPdfReleaseDate.getTime();
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public String getType() {
		return mType;
	}

	public boolean isImageBased() {

		return mType.equals(TYPE_BOOKMARK) || mType.equals(TYPE_CUT_OUT);
	}

	public boolean isPdfDownloaded() {

		if (mPdf == null)
			return false;

		ZipDir zip = App.get().getZipDirForDoc(mPdf);

		// Counts as downloaded only when the document's zip directory reports READY.
		return zip.getStatus() == ZipDir.READY;

	}

	public boolean isScreenCut() {
		return mType.equals(TYPE_CUT_OUT);
	}

	public boolean isTextBased() {
		return mType.equals(TYPE_TEXT_CUT) || mType.equals(TYPE_TEXT_ARTICLE);
	}

	public boolean isTextCut() {

		return mType.equals(TYPE_TEXT_CUT);
	}


	public void loadImageToView(final ImageView iv) {
		if (mType.equals(TYPE_BOOKMARK) || mType.equals(TYPE_CUT_OUT)) {
			
			File originFile = getDataFile();
			// Only a weak reference to the Image is kept, so getImage may later return null.
			mImageRef = new WeakReference<Image>(ImageManager.get().fromFile(originFile, iv));

		}
	}

	public void loadTextToView(final TextView tv) {
		if (isTextBased()) {

			if (mTextRef != null) {
				final String text = mTextRef.get();
				if (text != null) {
					// The view is tagged even on the cached path, so a pending SetTextTask for an
					// earlier bookmark sees that the tag changed and skips its update.
					tv.setTag(this);

					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							tv.setText(text);

						}
					});

					return;
				}

				// The text was collected, so the reference is dropped and the method falls through
				// to a fresh disk read.
				mTextRef = null;
			}

			File originFile = getDataFile();

			// The tag must be set before the task is queued, because SetTextTask compares it with
			// this bookmark when it runs.
			tv.setTag(this);

			ImageManager.get().getLoadFromDiskExecutor().execute(new LoadTextTask(this, originFile, tv));

		}
	}

	public boolean saveDataToPath(String path) {
		
		if(mFileData == null)
			return false;

		FileOutputStream fos = null;

		try {

			File dst = new File(path);

			fos = new FileOutputStream(dst);

			if (mFileData instanceof Bitmap) {

				Bitmap bm = (Bitmap) mFileData;
				bm.compress(Bitmap.CompressFormat.PNG, 100, fos);

				// Only a bitmap is released after writing; a text payload stays attached.
				mFileData = null;

			} else {

				OutputStreamWriter ow = new OutputStreamWriter(fos, "utf-8");
				ow.write(mFileData.toString());
				// The writer is flushed but not closed, and the finally block closes the
				// underlying stream.
				ow.flush();

			}

		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		} finally {

			if (fos != null)
				try {
					fos.close();
				} catch (Throwable t2) {
				}

		}
		
		return true;

	}

	public void setFileData(Object fileData) {
		mFileData = fileData;
	}

	public JSONObject toJSONObject() {

		try {

			JSONObject res = new JSONObject();
			// The keys share the cb prefix, and the release date is stored as epoch milliseconds
			// only when present.
			res.put("cbType", mType);

			res.put("cbPdfId", mPdfDocumentId);
			res.put("cbArticleId", mArticleId);
			res.put("cbPdfGroupId", mPdfGroupId);

			res.put("cbRawPageNo", mRawPageNo);

			res.put("cbRequirePdf", mRequirePdfToShow);

			res.put("cbTimestamp", mTimestamp);

			if (mPdfReleaseDate != null)
				res.put("cbReleaseDate", mPdfReleaseDate.getTime());
			
			res.put("cbPlatform", mPlatform);
			
			if (mCloudKV != null)
				res.put("cbCloudKV", mCloudKV.toJSONObject());

			if (mCloudFile != null)
				res.put("cbCloudFile", mCloudFile.toJSONObject());

			return res;
		} catch (Throwable t) {
			t.printStackTrace();
		}

		// Any failure while building yields an empty object instead of null.
		return new JSONObject();
	}

	public boolean ismRequirePdfToShow() {
		return mRequirePdfToShow;
	}

}
