/*
 * Turns a JSON object whose keys are 1-based page numbers into lists of typed media items for each
 * page, and resolves file sources against a media root directory. fromJSON stores the parsed root
 * and the directory. getMediaForPage reads the array under key pageIdx + 1 and hands it to
 * decodeMediaFromJson, which picks an inner subclass from each entry's media_type, and caches each
 * non-null result by zero-based page index. The inner classes are non-static, so every item reads
 * the enclosing instance's mMediaDir while it is being built. Each item keeps reusable RectF
 * objects that are overwritten whenever its rectangles are recomputed.
 */
package com.obnomex.p4p.pdfmedia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class PdfMedia {
	
	// JSON keys
	private static final String KEY_HEIGHT = "height", KEY_MEDIA_DESCRIPTION = "description", KEY_MEDIA_PROPERTIES = "properties", KEY_MEDIA_SOURCE = "media_source", KEY_MEDIA_SOURCE_FULL = "media_source_full", KEY_MEDIA_TITLE = "title", KEY_MEDIA_TYPE = "media_type", KEY_PAGE = "page", KEY_WIDTH = "width", KEY_X = "x", KEY_Y = "y", // Basic items 
			BIG = "big", SMALL = "small"; // HTML views
	/**
	 * These media_type values are matched with case-sensitive equals in decodeMediaFromJson, and
	 * an entry whose type matches none of them is skipped without error.
	 */
	public static final String PDF_ARTICLE_HTML_JSON_TYPE = "article_html", PDF_ARTICLE_JSON_JSON_TYPE = "article_json", 
			PDF_BLACK_BOX_JSON_TYPE = "black_box", PDF_GALLERY_JSON_TYPE = "gallery",
			PDF_GALLERY_EMBEDDED_JSON_TYPE = "gallery_embedded",
			PDF_HTML5_JSON_TYPE = "html5", PDF_PHOTO_JSON_TYPE = "photo",
			PDF_URL_JSON_TYPE = "url", PDF_PAGE_JSON_TYPE = "pdf_page", PDF_MARKETING_URL_JSON_TYPE = "marketing_url",
			PDF_VIDEO_EMBEDDED_JSON_TYPE = "video_embedded", PDF_VIDEO_JSON_TYPE = "video", 
			PDF_VIDEO_EMBEDDED_JSON_AUTOSTART_TYPE = "video_embedded_auto", PDF_VIDEO_JSON_AUTOSTART_TYPE = "video_auto",
			PDF_VIDEO_YOUTUBE_JSON_TYPE = "youtube_video",
			PDF_VIDEO_BRIGHTCOVE_TYPE = "brightcove";

	/**
	 * media_source holds the text of a JSON array of file names, and each name is sorted by
	 * substring: containing "big" goes to the big slot, else containing "small" to the small slot,
	 * else to medium. For example ["x_big.html","x.html"] fills big and medium and leaves small
	 * null; a later name for the same slot overwrites an earlier one.
	 */
	public class PdfArticleHtml extends PdfMediaItem {
		protected File mFileBig, mFileSmall, mFileMedium;
		protected String mFileUriBig, mFileUriSmall, mFileUriMedium;

		protected PdfArticleHtml(JSONObject jsonObj, int idx, int pageIdx) throws JSONException {
			// The base constructor has already stored media_source as a string; the type check
			// follows, and parsing that string as a JSONArray throws JSONException when it is not
			// array text.
			super(jsonObj, idx, pageIdx);
			// HTML media type
			if (!mType.equalsIgnoreCase(PDF_ARTICLE_HTML_JSON_TYPE)) throw new JSONException("Bad media type!");
			// Media source
			JSONArray array = new JSONArray(mMediaSrc);
			for (int i = 0; i < array.length(); i++) {
				String src = array.getString(i);
				if (src.contains(BIG)) {
					mFileBig = new File(mMediaDir, src); 
					mFileUriBig = "file://" + mFileBig.getAbsolutePath();
				} else if (src.contains(SMALL)) {
					mFileSmall = new File(mMediaDir, src); 
					mFileUriSmall = "file://" + mFileSmall.getAbsolutePath();					
				} else {
					mFileMedium = new File(mMediaDir, src); 
					mFileUriMedium = "file://" + mFileMedium.getAbsolutePath();						
				}
				
			}
		}
		
		public File getFileBig() { return mFileBig; }
		public File getFileMedium() { return mFileMedium; }
		public File getFileSmall() { return mFileSmall; }
		
		public String getFileUriBig() { return mFileUriBig; }
		public String getFileUriMedium() { return mFileUriMedium; }
		public String getFileUriSmall() { return mFileUriSmall; }
		/**
		 * Overrides the base method so the item's URL is the medium file URI, which is null when
		 * no name fell into the medium slot.
		 */
		public String getMediaUrl () { return mFileUriMedium; }
		
	}
	
	/**
	 * Inner classes need an enclosing PdfMedia, so outside code builds articles through these
	 * factories; each prints the JSONException and returns null when parsing or the required base
	 * keys fail.
	 */
	public PdfArticleJson createPdfArticleJson(final JSONObject object, final int articleId) {
		try {
			return new PdfArticleJson(object, articleId);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Parses the text first, so malformed JSON also leads to null rather than an exception.
	 */
	public PdfArticleJson createPdfArticleJson(final String json, final int articleId) {
		try {
			JSONObject object = new JSONObject(json);
			return new PdfArticleJson(object, articleId);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public PdfArticleJson createPdfArticleJson(final JSONObject object, final String articleStringId) {
		try {
			return new PdfArticleJson(object, articleStringId);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public PdfArticleJson createPdfArticleJson(final String json, final String articleStringId) {
		try {
			JSONObject object = new JSONObject(json);
			
			return new PdfArticleJson(object, articleStringId);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Every field is read with opt methods, so missing string keys give null and missing int keys
	 * give -1; the only exceptions are articleStringId, which becomes empty, and mResort, which
	 * becomes empty.
	 */
	public class PdfArticleJson extends PdfMediaItem implements PdfArticleJsonHtmlLoader.PdfArticleJsonHtmlContentProvider {
		public static final String CONTENT_OBJ_ID = "content";
		public static final String ARTICLE_TITLE_ID = "hauptzeile";
		public static final String ARTICLE_FULL_TITLE_ID = "kurztitel";
		public static final String ARTICLE_VORSPANN_ID = "vorspann";
		public static final String ARTICLE_SUBTITLE_ID = "unterzeile";
		public static final String ARTICLE_TEASER_ID = "teaser";
		public static final String ARTICLE_AUTHOR_ID = "autorzeile";
		public static final String ARTICLE_DACHZEILE_ID = "dachzeile";
		public static final String ARTICLE_RESSORT_ID = "rubrik";
		public static final String ARTICLE_TEXT_ID = "text";
		public static final String ARTICLE_ID = "articleId";
		public static final String ARTICLE_RM_ID = "rmId";
		public static final String ARTICLE_MAIN_RESSORT_ID = "buch";
		public static final String DOCUMENT_ID = "documentId";
		public static final String RESORT_ID = "resort";

		private int articleId;
		private String articleStringId;
		private int documentId;
		private String title;
		private String fullTitle;
		private String vorspann;
		private String subtitle;
		private String teaser;
		private String author;
		private String dachzeile;
		private String ressort;
		private String mainRessort;
		private String text;
		private JSONObject mContent, mFullContent;
		private String mResort;
		private int articleRmId;

		/**
		 * Only entries typed article_json are accepted; the base class also requires width,
		 * height, x, y and page.
		 */
		protected PdfArticleJson(JSONObject jsonObj, int idx, int pageIdx) throws JSONException {
			super(jsonObj, idx, pageIdx);
			if (!mType.equalsIgnoreCase(PDF_ARTICLE_JSON_JSON_TYPE))
				throw new JSONException("Bad media type!");

			mFullContent = jsonObj;
			articleId = jsonObj.optInt(ARTICLE_ID, -1);
			// The same articleId key is read twice: as a number for articleId and as text for
			// articleStringId, which is empty when the key is absent.
			articleStringId = jsonObj.optString(ARTICLE_ID);
			documentId = jsonObj.optInt(DOCUMENT_ID, -1);
			title = jsonObj.optString(ARTICLE_TITLE_ID, null);
			subtitle = jsonObj.optString(ARTICLE_SUBTITLE_ID, null);
			teaser = jsonObj.optString(ARTICLE_TEASER_ID, null);
			fullTitle = jsonObj.optString(ARTICLE_FULL_TITLE_ID, null);
			author = jsonObj.optString(ARTICLE_AUTHOR_ID, null);
			dachzeile = jsonObj.optString(ARTICLE_DACHZEILE_ID, null);
			vorspann = jsonObj.optString(ARTICLE_VORSPANN_ID, null);
			ressort = jsonObj.optString(ARTICLE_RESSORT_ID, null);
			mainRessort = jsonObj.optString(ARTICLE_MAIN_RESSORT_ID, null);
			text = jsonObj.optString(ARTICLE_TEXT_ID, null);
			mContent = jsonObj.optJSONObject(CONTENT_OBJ_ID);
			mResort = jsonObj.optString(RESORT_ID, "");
			// A value of -1 marks an absent rmId and is checked by getBestArticleId. The fallback
			// below, for mIdx 3 and pageIdx 7, gives (3 << 16) | 7 = 196615.
			articleRmId = jsonObj.optInt(ARTICLE_RM_ID, -1);

			// No id given: combine item index (high 16 bits) and page index (low 16 bits)
			if (articleId == -1)
				articleId = ((mIdx << 16) & 0xFFFF0000)
						| (pageIdx & 0x0000FFFF);

		}

		/**
		 * Runs the main constructor with index 0 and page 0, then replaces whatever id it derived
		 * with the caller's value.
		 */
		protected PdfArticleJson(JSONObject jsonObj, int articleId) throws JSONException {
			this(jsonObj, 0, 0);
			this.articleId = articleId;
		}

		/**
		 * articleId keeps the value from the JSON, or 0 from the fallback with index 0 and page 0,
		 * while the string id is replaced.
		 */
		protected PdfArticleJson(JSONObject jsonObj, String articleStringId) throws JSONException {
			this(jsonObj, 0, 0);
			this.articleStringId = articleStringId;
		}

		public int getArticleId() {
			return articleId;
		}

		/**
		 * An empty or null string id falls back to the numeric one, so an article with articleId
		 * 196615 and no string id yields "196615".
		 */
		public String getArticleStringId() {
			if (this.articleStringId == null || this.articleStringId.isEmpty()) {
				return Integer.toString(articleId);
			}
			return this.articleStringId;
		}

		public int getArticleRmId() {
			return articleRmId;
		}

		public String getAuthor() {
			return author;
		}

		/**
		 * Prefers the rmId whenever the JSON supplied one, and otherwise uses articleId, which may
		 * be the derived index/page value.
		 */
		public int getBestArticleId() {
			if (articleRmId != -1)
				return articleRmId;
			else
				return articleId;
		}

		/**
		 * Returns null when there is no content object or no value under the key; the key is
		 * trimmed first, so " text " finds "text".
		 */
		public String getContent(String key) {
			if (mContent == null) return null;

			if (key != null) key = key.trim();
			return mContent.optString(key, null);
		}
		
		public JSONObject getContent() {
			return mContent;
		}

		public String getDachzeile() {
			return dachzeile;
		}

		public int getDocumentId() {
			return documentId;
		}

		/**
		 * This is the same JSONObject that getItemJsonObject returns.
		 */
		public JSONObject getFullContent() {
			return mFullContent;
		}

		public String getFullTitle() {
			return fullTitle;
		}

		public String getMainRessort() {
			return mainRessort;
		}

		public String getResort() {
			return mResort;
		}

		public String getRessort() {
			return ressort;
		}

		public String getSubtitle() {
			return subtitle;
		}

		public String getTeaser() {
			return teaser;
		}

		public String getText() {
			return text;
		}

		public String getTitle() {
			return title;
		}

		public String getVorspann() {
			return vorspann;
		}
		
		/**
		 * The article instance itself serves as its key.
		 */
		@Override
		public Object getUniqueKey() {
			return this;
		}
	}
	
	/**
	 * Keeps only the base geometry, type, source and properties.
	 */
	public class PdfBlackBox extends PdfMediaItem {
		protected PdfBlackBox(JSONObject jsonObj, int idx, int pageIdx) throws JSONException {
			super(jsonObj, idx, pageIdx);
		}
	}

	/**
	 * When media_source is an array, each file gets a title and description from a properties
	 * sub-object keyed by that file name. When it is a single string, both are read from the
	 * properties value under that name. If there is no source, the three arrays stay null.
	 */
	public class PdfGallery extends PdfMediaItem {
		// Special gallery task: multiple sources, JSONObjects etc..
		protected File[] mPhotoFiles;
		protected String[] mTitles, mDescriptions;

		public PdfGallery(JSONObject jsonObj, int idx, int pageIdx) throws JSONException {
			super(jsonObj, idx, pageIdx);

			// Handle source
			if (mMediaMultiSrc != null) {
				mPhotoFiles = new File[mMediaMultiSrc.length];
				mTitles = new String[mMediaMultiSrc.length];
				mDescriptions = new String[mMediaMultiSrc.length];
				for (int i = 0; i < mMediaMultiSrc.length; i++) {
					mPhotoFiles[i] = new File(mMediaDir,mMediaMultiSrc[i]);
					// The slots of a file with no matching properties entry stay null, so the
					// arrays remain the same length as the file list.
					if (mProperties != null) {
						JSONObject pJSONObj = mProperties.optJSONObject(mMediaMultiSrc[i]);
						if (pJSONObj != null) {
							mTitles[i] = pJSONObj.optString(KEY_MEDIA_TITLE, null);
							mDescriptions[i] = pJSONObj.optString(KEY_MEDIA_DESCRIPTION, null);
						}
					}
				}
			} else if (mMediaSrc != null) { // Single picture
				mPhotoFiles = new File[1];
				mTitles = new String[1];
				mDescriptions = new String[1];
				mPhotoFiles[0] =new File(mMediaDir, mMediaSrc);
				if (mProperties != null) {
					mTitles[0] = mProperties.optString(mMediaSrc, null);
					mDescriptions[0] = mProperties.optString(mMediaSrc, null);
				}
			}
		}
		
		public String[] getDescriptions() { return mDescriptions; }
		public File[] getPhotoFiles() { return mPhotoFiles; }
		public String[] getTitles() { return mTitles; }		
		
	}

	/**
	 * Parses exactly like PdfGallery; the separate class lets callers tell gallery_embedded items
	 * apart by type.
	 */
	public class PdfGalleryEmbedded extends PdfGallery {

		public PdfGalleryEmbedded(JSONObject jsonObj, int idx, int pageIdx)
				throws JSONException {
			super(jsonObj, idx, pageIdx);
		}

	}

	/**
	 * The source name with dots replaced by underscores names a directory that holds index.html,
	 * so "promo.zip" resolves to promo_zip/index.html under the media directory.
	 */
	public class PdfHtml5 extends PdfMediaItem {
		protected File mIndexFile;

		protected PdfHtml5(JSONObject jsonObj, int idx, int pageIdx) throws JSONException {
			super(jsonObj, idx, pageIdx);
			File file = new File(mMediaDir,mMediaSrc.replace('.', '_'));
			mIndexFile = new File(file, "index.html");
		}

		public File getIndexHtmlFile() { return mIndexFile; }

	}

	/**
	 * The base constructor requires media_type, width, height, x, y and page, and getString or
	 * getInt throws JSONException for any that is missing. mIdx is the entry's position in its
	 * page array and mRawPageIdx is the zero-based page index.
	 */
	public class PdfMediaItem {
		protected String mType, mMediaSrc, mMediaMultiSrc[];
		protected RectF mOnPageRect = new RectF(), mOnScreenRect = new RectF();
		protected int mWidth, mHeight, mX, mY, mPageNo, mIdx = 0;
		protected JSONObject mProperties, mJsonObject;
		protected int mRawPageIdx;

		public PdfMediaItem(JSONObject jsonObj, int idx, int pageIdx) throws JSONException {
			mJsonObject = jsonObj;
			
			// The original object is kept so subclasses and callers can read keys the base class
			// does not parse.
			mType = jsonObj.getString(KEY_MEDIA_TYPE);
			mWidth = jsonObj.getInt(KEY_WIDTH);
			mHeight = jsonObj.getInt(KEY_HEIGHT);
			mX = jsonObj.getInt(KEY_X);
			mY = jsonObj.getInt(KEY_Y);
			mPageNo = jsonObj.getInt(KEY_PAGE);
			mIdx = idx;
			mRawPageIdx = pageIdx;
			
			// Handle source
			if (jsonObj.has(KEY_MEDIA_SOURCE)) { 
				
				// Multiple sources?..
				try { 
					// An array source fills mMediaMultiSrc; if the value is not an array, the
					// exception is swallowed and mMediaMultiSrc stays null. mMediaSrc is then set
					// either way, and for an array it holds the array's JSON text.
					JSONArray jArr = jsonObj.getJSONArray(KEY_MEDIA_SOURCE);
					mMediaMultiSrc = new String[jArr.length()]; 
					
					for (int i = 0; i < jArr.length(); i++) mMediaMultiSrc[i] = jArr.getString(i);

				} catch (Throwable t) { }			
					
				// Global src?
				mMediaSrc = jsonObj.getString(KEY_MEDIA_SOURCE);
			
			}
			
			// Properties
			if (jsonObj.has(KEY_MEDIA_PROPERTIES)) mProperties = jsonObj.getJSONObject(KEY_MEDIA_PROPERTIES);

		}

		public int getHeight() { return mHeight; }
		public int getIdx() { return mIdx; }
		public JSONObject getItemJsonObject() { return mJsonObject; }
		public RectF getLastOnPageRect() { return mOnPageRect; }
		public RectF getLastOnScreenRect() { return mOnScreenRect; }

		public String getMediaUrl () {
			return mMediaSrc;
		}
		
		/**
		 * Item coordinates are in a 768x1024 reference space and are scaled by 1 / min(768 /
		 * pageWidth, 1024 / pageHeight). For a 1536x2048 page the factor is 2, so an item at x
		 * 100, y 50 sized 200x100 maps to (200, 100, 600, 300). The returned RectF is the shared
		 * field and is overwritten on the next call.
		 */
		public RectF getOnPageRect(float pageWidth, float pageHeight) {
			float dx = 768f / pageWidth;
			float dy = 1024f / pageHeight;
			float factor = 1 / Math.min(dy, dx);
			mOnPageRect.set(mX * factor, mY * factor, (mX * factor) + (mWidth * factor), (mY * factor) + (mHeight * factor));
			return mOnPageRect;
		}

		/**
		 * Copies the page rectangle and shifts it by the visible area's top-left corner, so a left
		 * edge of 200 with the visible area starting at 150 becomes 50. The shared field is
		 * returned.
		 */
		public RectF getOnScreenRect(RectF pageRect, Rect visibleRect) {
			mOnScreenRect.set(pageRect);
			mOnScreenRect.offset(-visibleRect.left, -visibleRect.top);
			return mOnScreenRect;
		}

		public int getPageNo() { return mPageNo; }
		public int getRawPageIdx() { return mRawPageIdx; }
		public String getType() { return mType; }
		public int getWidth() { return mWidth; }
		public int getX() { return mX; }
		public int getY() { return mY; }

	}

	/**
	 * This private mIdx hides the base field, so getIdx still returns the array position while
	 * this one holds the target page.
	 */
	public class PdfPage extends PdfMediaItem {
		private int mIdx = 0;

		protected PdfPage(JSONObject jsonObj, int idx, int pageIdx) throws JSONException {
			super(jsonObj, idx, pageIdx);
			// goToPage is 1-based and is turned into a zero-based index, so 5 becomes 4. When it
			// is absent or 0 the result is 0, and negative values are kept unchanged.
			if (jsonObj.has("goToPage")) mIdx = jsonObj.getInt("goToPage");
			if (mIdx > 0) mIdx--;
		}
		public int getGotoPageLogicalIdx() { return mIdx; }
		
	}

	/**
	 * The photo file is the source name resolved under the media directory.
	 */
	public class PdfPhoto extends PdfMediaItem {
		protected File mPhotoFile;

		protected PdfPhoto(JSONObject jsonObj, int idx, int pageIdx) throws JSONException {
			super(jsonObj, idx, pageIdx);
			mPhotoFile = new File(mMediaDir,mMediaSrc);
		}

		public File getPhotoFile() { return mPhotoFile; }

	}
	
	/**
	 * Both constructors resolve the source as a file under the media directory; the autostart flag
	 * is true only for the *_auto types.
	 */
	public class PdfVideo extends PdfMediaItem {
		protected File mVideoFile;
		private boolean autostart;

		protected PdfVideo(JSONObject jsonObj, int idx, int pageIdx) throws JSONException {
			this(jsonObj, idx, pageIdx, false);
		}
		protected PdfVideo(JSONObject jsonObj, int idx, int pageIdx, boolean autostart) throws JSONException {
			super(jsonObj, idx, pageIdx);
			mVideoFile = new File(mMediaDir,mMediaSrc);
			this.autostart = autostart;
		}

		public File getVideoFile() { return mVideoFile; }
		
		/**
		 * Launch associated video
		 */
		public boolean launchVideo (Context context, CharSequence title) {
			Uri uri = null;
			try {
				// Youtube video does not have file associated
				if (mType.equalsIgnoreCase(PDF_VIDEO_YOUTUBE_JSON_TYPE)) uri = Uri.parse(mMediaSrc);
				else if (mVideoFile.exists()) uri = Uri.parse("file://" + mVideoFile.getAbsolutePath());
			    // A YouTube source is used directly as the URI, and a local file is used only when
			    // it exists. Any Throwable, such as a missing activity, makes the method return
			    // false instead of throwing.
			    Intent intent = new Intent(Intent.ACTION_VIEW);
			    intent.setDataAndType(uri, "video/*");
			    context.startActivity(Intent.createChooser(intent, title));
			    return true;			 
			} catch (Throwable t) {
				
			}
			return false;
		}

		public boolean shouldAutoStart() {
			return autostart;
		}

	}
	
	/**
	 * The URL is the raw media_source string, captured once at construction.
	 */
	public class PdfVideoBrightcove extends PdfMediaItem {

		private String mUrl;

		protected PdfVideoBrightcove(JSONObject jsonObj, int idx, int pageIdx) throws JSONException {
			super(jsonObj, idx, pageIdx);
			mUrl = getMediaUrl();
		}

		public String getVideoUrl() {
			return mUrl;
		}

		
		
	}

	public class PdfViewable extends PdfMediaItem {

		protected PdfViewable(JSONObject jsonObj, int idx, int pageIdx) throws JSONException {
			super(jsonObj, idx, pageIdx);
		}
		
		/**
		 * First checks the optional urlValidFrom/urlValidTo window against App's current time, and
		 * returns false before it or after it. Dates that are empty or unparsable are ignored, and
		 * the whole check is skipped when the time is null.
		 */
		public boolean view(Context c) {
			
			Date today = App.get().getTime();
			if (today != null && mJsonObject != null) {
				Date dFrom = null, dTo = null;
				String from = mJsonObject.optString("urlValidFrom", null), to = mJsonObject.optString("urlValidTo", null);
				if (from!= null && from.length() > 0) try { dFrom = C.get.GENERAL_DATE_FORMAT.parse(from);} catch (Throwable t) {}
				if (to != null && to.length() > 0) try { dTo = C.get.GENERAL_DATE_FORMAT.parse(to); } catch (Throwable t) {}
				// Check dates
				if (dFrom != null && today.before(dFrom))  return false;
				if (dTo != null && today.after(dTo))  return false;
			}
			
			// Try to open url / deep link?
			try {
				Intent viewIntent = new Intent("android.intent.action.VIEW");
		        viewIntent.setData(Uri.parse(mMediaSrc));
				c.startActivity(viewIntent);
				return true;
			} catch (Throwable t) {
			}
			// Try adding default...
			try {
				Intent viewIntent = new Intent("android.intent.action.VIEW");
		        viewIntent.setData(Uri.parse("http://" + mMediaSrc));
				c.startActivity(viewIntent);
				return true;
			} catch (Throwable t) {
			}
			return false;
		}

	}

	/**
	 * Orders items by width times height in ascending order, so a 100x50 item (5000) sorts before
	 * an 80x80 one (6400).
	 */
	public static Comparator<PdfMediaItem> PMI_RECT_AREA_COMPARATOR = new Comparator<PdfMedia.PdfMediaItem>() {
		@Override
		public int compare(PdfMediaItem lhs, PdfMediaItem rhs) {
			return (lhs.mWidth * lhs.mHeight) - (rhs.mWidth * rhs.mHeight);
		}
	};
	
	/**
	 * The root object maps page number strings ("1", "2", …) to arrays of media entries; the cache
	 * is keyed by zero-based page index.
	 */
	protected JSONObject mMediaObj;
	@SuppressWarnings("unchecked")
	protected HashMap<Integer, java.util.List<PdfMediaItem>> mMediaCache = new HashMap<Integer, java.util.List<PdfMediaItem>>();
	protected File mMediaDir;
	
	/**
	 * Package-private so that fromJSON is the way to obtain an instance with its JSON and
	 * directory set.
	 */
	PdfMedia() {}
	
	/**
	 * Any Throwable while decoding, such as a missing required key, makes the whole page return
	 * null rather than a partial list. Skipped types leave gaps in the indices, because each item
	 * keeps its array position i.
	 */
	@SuppressWarnings("unchecked")
	public java.util.List<PdfMediaItem> decodeMediaFromJson(JSONArray pageMediaArray, int pageIdx) {
		try {
			List<PdfMediaItem> pageMediaViews = new ArrayList<PdfMedia.PdfMediaItem>(5);
	
			for (int i = 0; i < pageMediaArray.length(); i++) {
				JSONObject jsonObj = pageMediaArray.getJSONObject(i);
				// Identify
				String type = jsonObj.getString(KEY_MEDIA_TYPE);
				if (type.equals(PDF_ARTICLE_HTML_JSON_TYPE))
					pageMediaViews.add(new PdfArticleHtml(jsonObj, i, pageIdx));
				else if (type.equals(PDF_VIDEO_EMBEDDED_JSON_TYPE)
						|| type.equals(PDF_VIDEO_JSON_TYPE)
						|| type.equals(PDF_VIDEO_YOUTUBE_JSON_TYPE))
					pageMediaViews.add(new PdfVideo(jsonObj, i, pageIdx));
				else if (type.equals(PDF_VIDEO_EMBEDDED_JSON_AUTOSTART_TYPE)
						|| type.equals(PDF_VIDEO_JSON_AUTOSTART_TYPE))
					pageMediaViews.add(new PdfVideo(jsonObj, i, pageIdx, true));
				else if (type.equals(PDF_HTML5_JSON_TYPE))
					pageMediaViews.add(new PdfHtml5(jsonObj, i, pageIdx));
				else if (type.equals(PDF_URL_JSON_TYPE)
						|| type.equals(PDF_MARKETING_URL_JSON_TYPE))
					pageMediaViews.add(new PdfViewable(jsonObj, i, pageIdx));
				else if (type.equals(PDF_PAGE_JSON_TYPE))
					pageMediaViews.add(new PdfPage(jsonObj, i, pageIdx));
				else if (type.equals(PDF_ARTICLE_JSON_JSON_TYPE))
					pageMediaViews.add(new PdfArticleJson(jsonObj, i, pageIdx));
				else if (type.equals(PDF_BLACK_BOX_JSON_TYPE))
					pageMediaViews.add(new PdfBlackBox(jsonObj, i, pageIdx));
				else if (type.equals(PDF_PHOTO_JSON_TYPE))
					pageMediaViews.add(new PdfPhoto(jsonObj, i, pageIdx));
				else if (type.equals(PDF_GALLERY_JSON_TYPE))
					pageMediaViews.add(new PdfGallery(jsonObj, i, pageIdx));
				else if (type.equals(PDF_GALLERY_EMBEDDED_JSON_TYPE))
					pageMediaViews.add(new PdfGalleryEmbedded(jsonObj, i, pageIdx));
				else if (type.equals(PDF_VIDEO_BRIGHTCOVE_TYPE))
					pageMediaViews.add(new PdfVideoBrightcove(jsonObj, i, pageIdx));
				
			}
			return pageMediaViews;
				
		} catch (Throwable t) { return null; }
	}
	
	public File getMediaDir() {
		return this.mMediaDir;
	}
	
	/**
	 * A cached list is returned as the same instance on every call. A missing page key or an empty
	 * array returns null and is not cached, so such pages are looked up again on each call.
	 */
	@SuppressWarnings("unchecked")
	public java.util.List<PdfMediaItem> getMediaForPage(int pageIdx) {
		List<PdfMediaItem> cacheList = mMediaCache.get(pageIdx);
		if (cacheList != null) return cacheList;
		
		// Extract JSONArray
		try {
			JSONArray jArr = mMediaObj.getJSONArray(Integer.toString(pageIdx + 1)); 
			if (jArr.length() == 0) return null;
			 
			// Create list
			List<PdfMediaItem> items = decodeMediaFromJson(jArr, pageIdx);
			if (items != null) mMediaCache.put(pageIdx, items);
			return items;
		} catch (JSONException e) { 
			return null;
		}
			
	}
	
	/**
	 * A missing or non-array page entry gives a new empty array instead of null.
	 */
	public JSONArray getPageMediaJSON(int pageIdx) {
		try {
			return mMediaObj.getJSONArray(Integer.toString(pageIdx + 1)); 
		} catch (JSONException e) {
			return new JSONArray();
		}
	}
	
	/**
	 * Returns the largest numeric key plus one, so keys "1", "2" and "5" give 6. Non-numeric keys
	 * are skipped, and with no numeric key the result is -1.
	 */
	public int getPagesCount() {
		Iterator<String> iter = mMediaObj.keys();
		int page = -1, temp;
		while (iter.hasNext()) {
			
			try {
				temp = Integer.parseInt(iter.next()) + 1;
				if (temp > page) page = temp;
			} catch (Throwable t) {
				// Non-numeric keys are ignored.
			}
			
		}
		return page;

	}
	
	/**
	 * Returns null when the text is not a JSON object; the directory is stored as given and is not
	 * checked.
	 */
	public static PdfMedia fromJSON(String json, File mediaRootDir) {
		PdfMedia media = new PdfMedia();
		try {
			media.mMediaObj = new JSONObject(json);
			media.mMediaDir = mediaRootDir;
			return media;
		} catch (JSONException e) {
			return null;
		}
	}
	
}
