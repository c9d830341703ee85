/*
 * Parses per-platform, per-language message entries from a JSON object, downloads any whose stored
 * copy is stale, and sets one "should show" flag per message type. fromJSON is the entry point:
 * with popup true it fills the five maps and runs downloadNewMessages, otherwise it only runs the
 * tutorial check against the current app version. Text messages are stored in, and read back from,
 * the app's text asset manager. The tutorial is a zip unpacked under the external files directory
 * and served from its index.html or from a bundled asset. The setXxxShowed methods clear the
 * flags, and for update and tutorial they also persist the current app version so later checks can
 * compare against it.
 */
package com.obnomex.p4p.model;

import android.net.Uri;
import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.VersionComparator;
import com.obnomex.util.download.zip.ZipDlManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class HelloMessage
{
	public static final String	FIRST_START_MESSAGE_KEY	= "FIRST_START_MESSAGE";

	public static final String	EOL_MESSAGE_KEY			= "EOL_MESSAGE";
	public static final String	NORMAL_MESSAGE_KEY		= "NORMAL_MESSAGE";

	public static final String	UPDATE_MESSAGE_KEY		= "UPDATE_MESSAGE";

	public static final String	TUTORIAL_MESSAGE_KEY		= "TUTORIAL_MESSAGE";
	public static final String	TUTORIAL_MESSAGE_DEFAULT	= "tutorial.html";

	/**
	 * Pattern for messageModified; a value that doesn't match leaves MessageEntry.modified null.
	 */
	private static SimpleDateFormat	formatter	= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Keyed by the language keys found under the platform object, matched against
	 * Settings.getCurrentLanguage(); all five maps stay null unless fromJSON ran with popup true.
	 */
	private HashMap<String, MessageEntry>	normalMessage;
	private HashMap<String, MessageEntry>	updateMessage;
	private HashMap<String, MessageEntry>	eolMessage;
	private HashMap<String, MessageEntry>	tutorialMessage;

	private HashMap<String, MessageEntry>	firstAppStartMessage;

	/**
	 * Set by downloadNewMessages or performCheckForTutorialMessage and cleared by the matching
	 * setXxxShowed call.
	 */
	private boolean shouldShowNormalMessage;

	private boolean shouldShowUpdateMessage;

	private boolean shouldShowEolMessage;

	private boolean shouldShowTutorialMessage;

	public HelloMessage()
	{
		shouldShowNormalMessage = false;
		shouldShowUpdateMessage = false;
		shouldShowEolMessage = false;
		shouldShowTutorialMessage = false;
	}

	/**
	 * Downloads url into tempFile, then extracts every entry into destDir, returning true only if
	 * both phases finish; an HTTP status of 400 or above, any I/O error or a rejected entry yields
	 * false, and tempFile is removed only after a full extraction.
	 */
	private boolean downloadAndUnzip(String url, File destDir, File tempFile)
	{
		if(destDir == null || tempFile == null || url == null) return false;

		FileOutputStream fos = null;
		InputStream is = null;
		byte[] data = new byte[1024 * 128];
		int byteCount;

		// The stream below opens in append mode, so an old temp file must be gone first or its
		// bytes would prefix the new download.
		if(tempFile.exists()) tempFile.delete();
		if(destDir.exists()) destDir.delete();
		destDir.mkdirs();

		try
		{

			if(!tempFile.exists())
			{
				tempFile.createNewFile();
			}

			fos = new FileOutputStream(tempFile, true);

			OkHttpClient client = HttpHelper.getAuthorizedHttpClient(C.get.HTTP_USERNAME, C.get.HTTP_PASSWORD);
			Request rq = new Request.Builder().url(url).header("User-Agent", C.get.getHttpUserAgent()).build();

			Response resp = client.newCall(rq).execute();

			int code = resp.code();
			if(code >= 400) throw new Exception("Bad HTTP response-" + code + " " + resp.message());

			is = resp.body().byteStream();

			// Copies in 128 KiB chunks with a 5 ms pause after each, which throttles the transfer;
			// read returns -1 at end of stream.
			while((byteCount = is.read(data)) > 0)
			{
				fos.write(data, 0, byteCount);
				try
				{
					Thread.sleep(5);
				}
				catch(Exception e)
				{
				}
			}

		}
		catch(Exception e)
		{
			if(ZipDlManager.DBG) Log.e("Tutorial", "Error downloading zip", e);
			return false;
		}
		finally
		{
			// Either stream may still be null if the failure came before it was opened; the empty
			// catches absorb that along with close errors.
			try
			{
				fos.close();
			}
			catch(Exception ee)
			{
			}
			try
			{
				is.close();
			}
			catch(Exception ee)
			{
			}

		}

		try
		{
			ZipFile z = new ZipFile(tempFile);
			Enumeration<? extends ZipEntry> entries = z.entries();

			// tempFile->zip

			while(entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				if(!entry.isDirectory())
				{
					File f = new File(destDir.getPath() + '/' + entry.getName());
					// Rejects any entry whose canonical path lands outside destDir, such as a name
					// containing "../", and aborts the extraction through the catch below.
					if(!f.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) throw new SecurityException("zt");
					File parentDir = f.getParentFile();
					if(parentDir != null) if(!parentDir.exists()) parentDir.mkdirs();
					fos = new FileOutputStream(f);
					is = z.getInputStream(entry);

					while((byteCount = is.read(data)) > 0)
					{
						fos.write(data, 0, byteCount);
					}
					fos.close();
				}
				else
				{
					File dFile = new File(destDir, entry.getName());
					String dPath = dFile.getCanonicalPath();
					// A directory entry may resolve to destDir itself, such as "./", so equality
					// is accepted as well as a path under it.
					if(!dPath.equals(destDir.getCanonicalPath()) && !dPath.startsWith(destDir.getCanonicalPath() + File.separator)) throw new SecurityException("zt");
					dFile.mkdirs();
				}
			}
			z.close();

			tempFile.delete();

			return true;
		}
		catch(Throwable t)
		{

			if(ZipDlManager.DBG) Log.e("Tutorial", "Error extracting zip", t);
		}
		return false;
	}

	/**
	 * Handles each message type for the current language in turn. If the map lacks that language,
	 * the flag is cleared and the stored asset reset. A fetch happens only when needsUpdate
	 * reports the entry's modified date as newer for that language. Failed or throwing fetches are
	 * ignored and leave the flag as it was.
	 */
	private void downloadNewMessages()
	{

		Settings.get();
		String ln = Settings.getCurrentLanguage();

		if(normalMessage != null && normalMessage.containsKey(ln))
		{
			MessageEntry me = normalMessage.get(ln);
			if(me.url != null && me.url.length() > 0)
			{
				if(App.get().getTextAssetManager().needsUpdate(NORMAL_MESSAGE_KEY, me.modified, ln))
				{
					try
					{
						HttpHelper.Response<String> resp = HttpHelper.RequestGet(me.url);

						if(resp.commStatusOk())
						{
							// The normal message is flagged only when a fresh copy was just
							// downloaded; an up-to-date asset leaves the flag false.
							shouldShowNormalMessage = true;
							App.get().getTextAssetManager().update(NORMAL_MESSAGE_KEY, resp.getContent(), me.modified, ln);
						}
					}
					catch(Exception ee)
					{

					}
				}
			}
		}
		else
		{
			shouldShowNormalMessage = false;
			App.get().getTextAssetManager().resetAsset(NORMAL_MESSAGE_KEY);
		}

		String version = Settings.getAppVersion(App.get());

		if(updateMessage != null && updateMessage.containsKey(ln))
		{
			MessageEntry me = updateMessage.get(ln);
			if(me.url != null && me.url.length() > 0)
			{
				if(App.get().getTextAssetManager().needsUpdate(UPDATE_MESSAGE_KEY, me.modified, ln))
				{
					try
					{
						HttpHelper.Response<String> resp = HttpHelper.RequestGet(me.url);

						if(resp.commStatusOk())
						{
							App.get().getTextAssetManager().update(UPDATE_MESSAGE_KEY, resp.getContent(), me.modified, ln);
							String messageShowedVersion = Settings.get().getString(8, null);
							// Shown only when the entry's minVersion compares equal to the
							// installed version and setting 8, written by setUpdateMessageShowed,
							// is unset or compares greater than the installed version.
							if(VersionComparator.compare(me.minVersion, version) == 0 && (messageShowedVersion == null || VersionComparator.compare(messageShowedVersion, version) > 0))
							{
								shouldShowUpdateMessage = true;
							}
						}
					}
					catch(Exception ee)
					{

					}
				}
				else
				{
					// With the asset already current, the same version rule applies, provided a
					// stored text exists.
					if(App.get().getTextAssetManager().getText(UPDATE_MESSAGE_KEY) != null)
					{
						try
						{
							String messageShowedVersion = Settings.get().getString(8, null);
							if(VersionComparator.compare(me.minVersion, version) == 0 && (messageShowedVersion == null || VersionComparator.compare(messageShowedVersion, version) > 0))
							{
								shouldShowUpdateMessage = true;
							}
						}
						catch(Throwable t)
						{
							t.printStackTrace();
						}
					}
				}
			}
		}
		else
		{
			shouldShowUpdateMessage = false;
			App.get().getTextAssetManager().resetAsset(UPDATE_MESSAGE_KEY);
		}

		if(eolMessage != null && eolMessage.containsKey(ln))
		{
			MessageEntry me = eolMessage.get(ln);
			if(me.url != null && me.url.length() > 0)
			{
				if(App.get().getTextAssetManager().needsUpdate(EOL_MESSAGE_KEY, me.modified, ln))
				{

					try
					{
						HttpHelper.Response<String> resp = HttpHelper.RequestGet(me.url);

						if(resp.commStatusOk())
						{
							shouldShowEolMessage = true;
							App.get().getTextAssetManager().update(EOL_MESSAGE_KEY, resp.getContent(), me.modified, ln);
						}
					}
					catch(Exception ee)
					{

					}
				}

			}
		}
		else
		{
			shouldShowEolMessage = false;

			App.get().getTextAssetManager().resetAsset(EOL_MESSAGE_KEY);
		}
		// A missing entry, URL or parseable date deletes the tutorial directory. A successful
		// unzip stores the URL as the asset text so that needsUpdate has a date to compare next
		// time.
		String tutorialURL = null;
		Date tutorialModified = null;
		String tutorialMinimalVersion = null;
		boolean res = false;

		File tut = getDestTutorialDir();
		if(tutorialMessage != null && tutorialMessage.containsKey(ln))
		{
			MessageEntry me = tutorialMessage.get(ln);
			tutorialURL = me.url;
			tutorialModified = me.modified;
			tutorialMinimalVersion = me.minVersion;
		}
		if(tutorialURL == null || tutorialModified == null)
		{
			if(tut != null && tut.exists()) tut.delete();
		}
		else
		{
			if(tutorialURL.length() > 0)
			{
				if(App.get().getTextAssetManager().needsUpdate(TUTORIAL_MESSAGE_KEY, tutorialModified, ln))
				{
					try
					{
						res = downloadAndUnzip(tutorialURL, tut, getTempTutorialFile());
						if(res) App.get().getTextAssetManager().update(TUTORIAL_MESSAGE_KEY, tutorialURL, tutorialModified, ln);
					}
					catch(Exception ee)
					{
					}
					finally
					{
						// A failed download or extraction removes the partly written directory.
						if(!res && tut != null && tut.exists()) tut.delete();
					}
				}
			}
		}

		// Runs even when no tutorial entry exists; a null minimal version is replaced by the
		// current version inside.
		performCheckForTutorialMessage(version, tutorialMinimalVersion);

		// The first-start text is only downloaded and stored; no flag is set for it, and callers
		// read it through getFirstStartMessage.
		if(firstAppStartMessage != null && firstAppStartMessage.containsKey(ln))
		{
			MessageEntry me = firstAppStartMessage.get(ln);
			if(me.url != null && me.url.length() > 0)
			{
				if(App.get().getTextAssetManager().needsUpdate(FIRST_START_MESSAGE_KEY, me.modified, ln))
				{
					try
					{
						HttpHelper.Response<String> resp = HttpHelper.RequestGet(me.url);

						if(resp.commStatusOk())
						{
							App.get().getTextAssetManager().update(FIRST_START_MESSAGE_KEY, resp.getContent(), me.modified, ln);
						}
					}
					catch(Exception ee)
					{

					}
				}

			}
		}
		else
		{
			App.get().getTextAssetManager().resetAsset(FIRST_START_MESSAGE_KEY);
		}

	}

	/**
	 * If popup is false or obj is null, no parsing or downloading happens and the maps stay null.
	 * Otherwise all downloads run synchronously on the calling thread before the result is
	 * returned.
	 */
	public static HelloMessage fromJSON(JSONObject obj, boolean popup)
	{
		HelloMessage result = new HelloMessage();

		if(popup && obj != null)
		{
			result.normalMessage = new HashMap<String, HelloMessage.MessageEntry>();
			result.updateMessage = new HashMap<String, HelloMessage.MessageEntry>();
			result.eolMessage = new HashMap<String, HelloMessage.MessageEntry>();
			result.tutorialMessage = new HashMap<String, HelloMessage.MessageEntry>();
			result.firstAppStartMessage = new HashMap<String, HelloMessage.MessageEntry>();

			parseMessages(obj.optJSONObject("Normal"), result.normalMessage);
			parseMessages(obj.optJSONObject("Update"), result.updateMessage);
			parseMessages(obj.optJSONObject("EOL"), result.eolMessage);
			parseMessages(obj.optJSONObject("Tutorial"), result.tutorialMessage);
			parseMessages(obj.optJSONObject("FirstStart"), result.firstAppStartMessage);

			result.downloadNewMessages();
		}
		else
		{

			String version = Settings.getAppVersion(App.get());
			result.performCheckForTutorialMessage(version, version);
		}

		return result;
	}

	private File getDestTutorialDir()
	{
		File sd = App.get().getApplicationContext().getExternalFilesDir(null);
		return new File(sd, ".tutorial");
	}

	private File getTempTutorialFile()
	{
		File sd = App.get().getApplicationContext().getExternalFilesDir(null);
		return new File(sd, ".tempTutorial");
	}

	/**
	 * Picks one platform sub-object, testing kindle, then blackberry, then androidTab, and
	 * otherwise androidSm. Each key under it is a language mapped to a MessageEntry; values that
	 * are not objects give null and are skipped.
	 */
	private static void parseMessages(JSONObject obj, HashMap<String, MessageEntry> addTo)
	{
		if(obj == null) return;
		JSONObject m = null;

		if(App.get().AMAZON_KINDLE())
		{
			m = obj.optJSONObject("kindle");

		}
		else if(App.get().BLACKBERRY())
		{
			m = obj.optJSONObject("blackberry");
		}
		else if(App.get().ANDROID_TABLET())
		{
			m = obj.optJSONObject("androidTab");
		}
		else
		{
			m = obj.optJSONObject("androidSm");
		}

		if(m != null)
		{
			Iterator<String> i = m.keys();

			String k;
			MessageEntry e;
			while(i.hasNext())
			{
				k = i.next();

				e = MessageEntry.fromJSON(m.optJSONObject(k));
				if(e != null)
				{
					addTo.put(k, e);
				}
			}
		}
	}

	public String getEolMessage()
	{
		return App.get().getTextAssetManager().getText(EOL_MESSAGE_KEY);
	}

	public String getFirstStartMessage()
	{
		return App.get().getTextAssetManager().getText(FIRST_START_MESSAGE_KEY);
	}

	public String getNormalMessage()
	{
		return App.get().getTextAssetManager().getText(NORMAL_MESSAGE_KEY);
	}

	/**
	 * Prefers the downloaded index.html as a file URI. If that is absent, it checks that the
	 * bundled tutorial.html asset opens and returns its android_asset URL. It returns null if
	 * neither is available, which performCheckForTutorialMessage reads as "no tutorial".
	 */
	public String getTutorialMessagePath()
	{
		File def = new File(getDestTutorialDir(), "index.html");
		String tutorialUrl = null;
		if(def.exists())
		{
			tutorialUrl = Uri.fromFile(def).toString();

		}
		else
		{
			InputStream is = null;
			try
			{
				is = App.get().getResources().getAssets().open(TUTORIAL_MESSAGE_DEFAULT);
				if(is != null)
				{
					is.close();
				}
				else
				{
					return null;
				}

				tutorialUrl = "file:///android_asset/" + TUTORIAL_MESSAGE_DEFAULT;
			}
			catch(Throwable t)
			{

				if(is != null)
				{

					try
					{
						is.close();
					}
					catch(Throwable th)
					{

					}
				}
				return null;
			}
		}
		return tutorialUrl;

	}

	public String getUpdateMessage()
	{
		return App.get().getTextAssetManager().getText(UPDATE_MESSAGE_KEY);
	}

	/**
	 * An empty or null minVersion falls back to curVersion, so the first test's equality holds.
	 * The flag is set only when a tutorial path exists. The second test sets it whenever setting
	 * 14 is unset or compares greater than curVersion, whatever minVersion is; with no tutorial
	 * path the flag is cleared.
	 */
	public void performCheckForTutorialMessage(String curVersion, String minVersion)
	{
		if(minVersion == null || minVersion.isEmpty())
		{
			minVersion = curVersion;
		}

		if(getTutorialMessagePath() != null)
		{
			String messageShowedVersion = Settings.get().getString(14, null);

			if(VersionComparator.compare(minVersion, curVersion) == 0 && (messageShowedVersion == null || VersionComparator.compare(messageShowedVersion, curVersion) > 0))
			{
				shouldShowTutorialMessage = true;
			}

			if(messageShowedVersion == null || VersionComparator.compare(messageShowedVersion, curVersion) > 0)
			{

				shouldShowTutorialMessage = true;
			}
		}
		else
		{
			shouldShowTutorialMessage = false;
		}
	}

	public void setEolMessageShowed()
	{
		shouldShowEolMessage = false;
	}

	public void setNormalMessageShowed()
	{
		shouldShowNormalMessage = false;
	}

	/**
	 * Records the current version under setting 14, the value performCheckForTutorialMessage
	 * compares against, and saves settings.
	 */
	public void setTutorialMessageShowed()
	{
		shouldShowTutorialMessage = false;
		String curVersion = Settings.getAppVersion(App.get());

		Settings.get().setString(14, curVersion);
		Settings.get().save();
	}

	/**
	 * Records the current version under setting 8, read by the update-message check in
	 * downloadNewMessages.
	 */
	public void setUpdateMessageShowed()
	{
		shouldShowUpdateMessage = false;
		String curVersion = Settings.getAppVersion(App.get());

		Settings.get().setString(8, curVersion);
		Settings.get().save();
	}

	public boolean shouldShowEolMessage()
	{
		return shouldShowEolMessage;
	}

	public boolean shouldShowNormalMessage()
	{
		return shouldShowNormalMessage;
	}

	public boolean shouldShowTutorialMessage()
	{
		return shouldShowTutorialMessage;
	}

	public boolean shouldShowUpdateMessage()
	{
		return shouldShowUpdateMessage;
	}

	private static class MessageEntry
	{
		public String	url;

		public Date		modified;

		public String	minVersion;

		/**
		 * A missing messageUrl or minVersion becomes null. A missing or unparseable
		 * messageModified leaves modified null, which makes a tutorial entry count as absent.
		 */
		public static MessageEntry fromJSON(JSONObject obj)
		{
			if(obj == null) return null;
			MessageEntry e = new MessageEntry();
			e.url = obj.optString("messageUrl", null);
			try
			{
				e.modified = formatter.parse(obj.optString("messageModified", ""));
			}
			catch(ParseException ee)
			{
				e.modified = null;
			}

			e.minVersion = obj.optString("minVersion", null);

			return e;
		}

	}

}
