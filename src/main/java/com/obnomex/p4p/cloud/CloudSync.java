/*
 * Runs one synchronization pass between the local files and key/value pairs held by a CloudManager
 * and a remote server, sorting every difference into result lists. The constructor takes the
 * manager's own lists and maps, and the steps change them in place. run chooses a path by op type.
 * The reset path clears local state, then downloads the values and the file index. The
 * send-and-update path sends locally modified values, deletes locally deleted files, uploads
 * pending files, then downloads the file index. Each step records failures in a sub-error list
 * instead of throwing and sets its flag only on success; run then sets the final state and hands
 * the whole object to the manager's applySync.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.util.HttpHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * run appends to the result lists without clearing them, so running the same instance twice would
 * mix both passes' results.
 */
public class CloudSync implements Runnable
{
	/**
	 * run's switch handles only these two values; any other op type skips both branches and goes
	 * straight to the final state and applySync.
	 */
	public final static int OP_RESET_TO_SERVER_STATE = 0;
	public final static int OP_SEND_AND_UPDATE = 2;

	/**
	 * Chained offsets give CREATED 0, STARTED 1, COMPLETED 2 and COMPLETED_WITH_ERRORS 3; run
	 * itself sets only the two completed states.
	 */
	public static final int CREATED = 0;
	public static final int STARTED = CREATED+1;
	public static final int COMPLETED = STARTED+1;
	public static final int COMPLETED_WITH_ERRORS = COMPLETED+1;
	public static final int ERROR = -1;

	/**
	 * Passed as the code argument of CloudError. ERRMSG_COMM is the message when the HTTP layer
	 * reports a communication failure; otherwise the message is the exception's canonical class
	 * name.
	 */
	private static final String ERRCODE_DOWNLOAD_FILE_INDEX = "downloadFileIndexError";
	private static final String ERRCODE_DOWNLOAD_VALUES = "downloadValuesError";
	private static final String ERRCODE_SEND_VALUES = "sendValuesError";
	private static final String ERRCODE_UPLOAD_FILES = "uploadFilesError";
	private static final String ERRCODE_DELETE_FILE = "deleteFilesError";
	private static final String ERRMSG_COMM = "commError";

	protected int mState = CREATED;
	protected int mOpType;
	protected CloudManager mCM;
	/**
	 * The initializers of mAllFiles and mAllValues are replaced in the constructor by the
	 * manager's lists; the other lists are filled by the steps and read back through the getters.
	 */
	protected List<CloudFile> mAllFiles = new ArrayList<CloudFile>();
	protected List<CloudFile> mFilesLocallyDeleted = new ArrayList<CloudFile>();
	protected List<CloudFile> mFilesLocallyAdded = new ArrayList<CloudFile>();
	protected List<CloudFile> mFilesRemotelyDeleted = new ArrayList<CloudFile>();
	protected List<CloudFile> mFilesRemotelyAdded = new ArrayList<CloudFile>();
	protected List<CloudFile> mFilesRemotelyModified = new ArrayList<CloudFile>();
	protected List<CloudKV> mAllValues = new ArrayList<CloudKV>();
	protected List<CloudKV> mValuesLocallyModified = new ArrayList<CloudKV>();
	protected List<CloudKV> mValuesRemotelyModified = new ArrayList<CloudKV>();
	protected List<CloudKV> mValuesRemotelyRemoved = new ArrayList<CloudKV>();
	protected List<CloudKV> mValuesRemotelyAdded = new ArrayList<CloudKV>();
	protected List<CloudKV> mAllRemoteValues = new ArrayList<CloudKV>();
	/**
	 * downloadFileIndex and sendValues remove every name the server reports, so whatever is left
	 * afterwards is the set of names missing on the server.
	 */
	protected HashMap<String,CloudKV> mValuesByName;
	protected HashMap<String,CloudFile> mCloudFilesByName;
	/**
	 * Each flag is set only after its step finished without an exception or communication failure.
	 */
	protected boolean mValuesDownloaded = false;
	protected boolean mValuesSent = false;
	protected boolean mFileIndexDownloaded = false;
	protected boolean mFilesUploaded = false;
	protected boolean mFilesDeleted = false;
	/**
	 * Any entry here makes run finish as COMPLETED_WITH_ERRORS.
	 */
	private List<CloudError> mSubOpsErrors = new ArrayList<CloudError>();

	public CloudSync(CloudManager cm, int opType)
	{
		mCM=cm;
		mOpType=opType;
		mAllFiles = cm.getFiles();
		mAllValues = cm.getValues();
		mValuesByName = cm.getValuesByName();
		mCloudFilesByName = cm.getCloudFilesByName();
	}

	/**
	 * Expects a JSON array of objects with name, optional lastModified and optional metadata, and
	 * classifies each one against the local map.
	 */
	private void downloadFileIndex()
	{
		try
		{
			HttpHelper.Response<String> resp = HttpHelper.RequestGet(mCM.getFileIndexUrl());
			if(!resp.commStatusOk())
			{
				mSubOpsErrors.add(new CloudError(mCM, CloudError.SYNC_SUB_ERROR, ERRCODE_DOWNLOAD_FILE_INDEX, ERRMSG_COMM, resp.getThrownError(), this, null));
				return;
			}
			JSONArray arr = new JSONArray(resp.getContent());
			// When lastModified is absent the current time is used, so a local file stamped 10:00
			// compared at 10:05 counts as remotely modified.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for(int i=0;i<arr.length();i++)
			{
				JSONObject obj = arr.getJSONObject(i);
				Date lastModified;
				if(obj.has("lastModified"))
					lastModified = df.parse(obj.getString("lastModified"));
				else
					lastModified = new Date();
				String name = obj.getString("name");
				JSONObject metadata = obj.optJSONObject("metadata");
				if(metadata==null)
					metadata = new JSONObject();
				// A name not known locally is remotely added. Here "known" means still in the map,
				// so a file just removed by syncLocallyDeletedFiles but still listed by the server
				// lands in mFilesRemotelyAdded.
				CloudFile localFile = mCloudFilesByName.get(name);
				if(localFile==null)
				{
					CloudFile cf = new CloudFile(mCM, name, lastModified, metadata, true);
					mFilesRemotelyAdded.add(cf);
				}
				else
				{
					// Strictly newer only; equal timestamps fall to the else branch.
					if(lastModified.after(localFile.getLastModified()))
					{
						CloudFile cf = new CloudFile(mCM, name, lastModified, metadata, true);
						mFilesRemotelyModified.add(cf);
						mCloudFilesByName.remove(name);
					}
					else
					{
						// The server copy is not newer, but the local one still has unsent
						// changes, so it is reported as locally added.
						if(localFile.needsSync() && !localFile.isDeleted())
						{
							CloudFile cf = new CloudFile(mCM, name, lastModified, metadata, true);
							mFilesLocallyAdded.add(cf);
						}

						mCloudFilesByName.remove(name);
					}
				}
			}

			// In the reset path the map was cleared first, so every entry is remotely added and
			// this list stays empty.
			mFilesRemotelyDeleted.addAll(mCloudFilesByName.values());
			// A parse failure part way through skips this line, leaving the entries already
			// classified in their lists.
			mFileIndexDownloaded = true;
		}
		catch (Throwable t)
		{
			mSubOpsErrors.add(new CloudError(mCM, CloudError.SYNC_SUB_ERROR, ERRCODE_DOWNLOAD_FILE_INDEX, t.getClass().getCanonicalName(), t, this, null));
		}
	}

	/**
	 * POSTs with the auth params in the query string and no body. Every key of every object
	 * becomes a CloudKV in mAllRemoteValues, with no comparison to local values, since this step
	 * only runs after the reset path has cleared them.
	 */
	private void downloadValues()
	{
		try
		{
			HttpHelper.Response<String> resp = HttpHelper.RequestPost(mCM.getKVStoreUrl()+"?"+mCM.getUrlAuthParams());
			if(!resp.commStatusOk())
			{
				mSubOpsErrors.add(new CloudError(mCM, CloudError.SYNC_SUB_ERROR, ERRCODE_DOWNLOAD_VALUES, ERRMSG_COMM, resp.getThrownError(), this, null));
				return;
			}
			JSONArray arr = new JSONArray(resp.getContent());
			for(int i=0;i<arr.length();i++)
			{
				JSONObject obj = arr.getJSONObject(i);
				//allows to process the response as it is now, which is a list of objects, each of which can have several keys
				Iterator<String> keys = obj.keys();
				while(keys.hasNext())
				{
					String k = keys.next();
					String v = obj.getString(k);
					CloudKV kv = new CloudKV(mCM, k, v, true);
					mAllRemoteValues.add(kv);
				}
			}

			mValuesDownloaded = true;
		}
		catch (Throwable t)
		{
			mSubOpsErrors.add(new CloudError(mCM, CloudError.SYNC_SUB_ERROR, ERRCODE_DOWNLOAD_VALUES, t.getClass().getCanonicalName(), t, this, null));
		}
	}

	/**
	 * Builds appId, an optional ssoId and a data field holding a JSON array of single-key objects,
	 * then parses the server's full value list from the response.
	 */
	private void sendValues()
	{
		try
		{
			String kvStoreUrl = mCM.getKVStoreUrl();
			HashMap<String,String> params = new HashMap<String,String>();
			params.put("appId",mCM.getAppId());
			if(mCM.getSsoId()!=null)
				params.put("ssoId", mCM.getSsoId());
			if(!mValuesLocallyModified.isEmpty())
			{
				JSONArray arr = new JSONArray();
				for(CloudKV kv : mValuesLocallyModified)
				{
					JSONObject obj = new JSONObject();
					// Deleted values are sent as empty strings. For example, "a"="1" modified and
					// "b" deleted give [{"a":"1"},{"b":""}].
					obj.put(kv.key(), kv.isDeleted()?"":kv.val());
					arr.put(obj);
				}
				// When nothing was modified, data is left out and the POST only fetches the
				// server's values.
				params.put("data", arr.toString());
			}
			HttpHelper.Response<String> resp = HttpHelper.RequestPost(kvStoreUrl,params);
			if(!resp.commStatusOk())
			{
				mSubOpsErrors.add(new CloudError(mCM, CloudError.SYNC_SUB_ERROR, ERRCODE_DOWNLOAD_VALUES, ERRMSG_COMM, resp.getThrownError(), this, null));
				return;
			}
			JSONArray arr = new JSONArray(resp.getContent());
			for(int i=0;i<arr.length();i++)
			{
				JSONObject obj = arr.getJSONObject(i);
				//allows to process the response as it is now, which is a list of objects, each of which can have several keys
				Iterator<String> keys = obj.keys();
				while(keys.hasNext())
				{
					String k = keys.next();
					String v = obj.getString(k);
					CloudKV kv = new CloudKV(mCM, k, v);
					kv.setSync(true);
					mAllRemoteValues.add(kv);
					// An unknown key is remotely added, a known key with a different value is
					// remotely modified, and a matching value adds nothing; every matched key is
					// removed from the map.
					CloudKV lv = mValuesByName.get(k);
					if(lv==null)
						mValuesRemotelyAdded.add(kv);
					else
					{
						if(!kv.val().equals(lv.val()))
							mValuesRemotelyModified.add(kv);
						mValuesByName.remove(k);
					}
				}
			}

			// Both flags are set because a response that came back after the send also carries the
			// current remote values.
			mValuesRemotelyRemoved.addAll(mValuesByName.values());
			mValuesDownloaded = true;
			mValuesSent = true;
		}
		catch(Throwable e)
		{
			mSubOpsErrors.add(new CloudError(mCM, CloudError.SYNC_SUB_ERROR, ERRCODE_SEND_VALUES, e.getClass().getCanonicalName(), e, this, null));
		}
	}

	/**
	 * Each deleted file leaves mAllFiles and the by-name map before its request and is listed as
	 * locally deleted whatever the request's outcome.
	 */
	private void syncLocallyDeletedFiles()
	{
		String deleteUrl = mCM.getFileDeleteUrl()+"?"+mCM.getUrlAuthParams()+"&package=";
		Iterator<CloudFile> it = mAllFiles.iterator();
		while(it.hasNext())
		{
			CloudFile file = it.next();
			if(file.isDeleted())
			{
				it.remove();
				mCloudFilesByName.remove(file.getName());
				mFilesLocallyDeleted.add(file);
				try
				{
					HttpHelper.Response<String> resp = HttpHelper.RequestGet(deleteUrl+file.getName());
					if(!resp.commStatusOk())
					{
						mSubOpsErrors.add(new CloudError(mCM, CloudError.SYNC_SUB_ERROR, ERRCODE_DELETE_FILE, ERRMSG_COMM, resp.getThrownError(), this,file));
						// A communication failure skips only this file; the loop goes on with the
						// rest.
						continue;
					}
					JSONObject obj = new JSONObject(resp.getContent());
					if(obj.optString("errorCode","OK").equals("ERROR"))
						mSubOpsErrors.add(new CloudError(mCM, CloudError.SYNC_SUB_ERROR, ERRCODE_DELETE_FILE, obj.optString("error","server returned error"), null, this,file));
					else
						file.setSync(true);
					// Set once any delete gets a parsed reply, even one reporting ERROR.
					mFilesDeleted = true;
				}
				catch(Throwable t)
				{
					mSubOpsErrors.add(new CloudError(mCM, CloudError.SYNC_SUB_ERROR, ERRCODE_DELETE_FILE, t.getClass().getCanonicalName(), t, this,file));
				}
			}
		}
	}

	/**
	 * POSTs each file that needs sync and is not deleted as a "package" part, together with appId,
	 * optional ssoId and its metadata JSON.
	 */
	private void uploadFiles()
	{
		String addUrl = mCM.getFileAddUrl();
		HashMap<String,String> params = new HashMap<String,String>();
		// Declared outside the try so the catch can attach the file being processed to its error.
		CloudFile file = null;
		try
		{
			Iterator<CloudFile> it = mAllFiles.iterator();
			while(it.hasNext())
			{
				file = it.next();
				// Cleared on every iteration so no values carry over from the previous file.
				params.clear();
				if(!file.needsSync()||file.isDeleted())
					continue;
				params.put("appId", mCM.getAppId());
				if(mCM.getSsoId()!=null)
					params.put("ssoId",mCM.getSsoId());
				params.put("metadata", file.getMetadataObj().toString());
				HttpHelper.Response<String> resp = HttpHelper.RequestPostWithFile(addUrl,params, "package",file.getFile());
				if(!resp.commStatusOk())
				{
					mSubOpsErrors.add(new CloudError(mCM, CloudError.SYNC_SUB_ERROR,ERRCODE_UPLOAD_FILES,ERRMSG_COMM,resp.getThrownError(),this,file));
					// A communication failure ends the whole loop, so later files are not
					// attempted and mFilesUploaded stays false.
					return;
				}
				JSONObject obj = new JSONObject(resp.getContent());
				if(obj.optString("errorCode","OK").equals("ERROR"))
					mSubOpsErrors.add(new CloudError(mCM, CloudError.SYNC_SUB_ERROR, ERRCODE_DELETE_FILE, obj.optString("error","server returned error"), null, this,file));
				else
					file.setSync(true);
			}
			mFilesUploaded = true;
		}
		catch(Throwable t)
		{
			mSubOpsErrors.add(new CloudError(mCM, CloudError.SYNC_SUB_ERROR, ERRCODE_UPLOAD_FILES, t.getClass().getCanonicalName(), t, this,file));
		}
	}

	public boolean fileIndexDownloaded()
	{
		return mFileIndexDownloaded;
	}

	public boolean filesDeleted()
	{
		return mFilesDeleted;
	}

	public boolean filesUploaded()
	{
		return mFilesUploaded;
	}

	/**
	 * The getters return the live fields, so callers see and can change this instance's state.
	 */
	public List<CloudKV> getAllRemoteValues()
	{
		return mAllRemoteValues;
	}

	public List<CloudKV> getAllValues()
	{
		return mAllValues;
	}

	public List<CloudFile> getFilesLocallyAdded()
	{
		return mFilesLocallyAdded;
	}

	public List<CloudFile> getFilesLocallyDeleted()
	{
		return mFilesLocallyDeleted;
	}

	public List<CloudFile> getFilesRemotelyAdded()
	{
		return mFilesRemotelyAdded;
	}

	public List<CloudFile> getFilesRemotelyDeleted()
	{
		return mFilesRemotelyDeleted;
	}

	public List<CloudFile> getFilesRemotelyModified()
	{
		return mFilesRemotelyModified;
	}

	public int getOpType()
	{
		return mOpType;
	}

	public List<CloudKV> getRemotelyRemovedValues()
	{
		return mValuesRemotelyRemoved;
	}

	public int getState()
	{
		return mState;
	}

	public List<CloudError> getSubOpsErrors()
	{
		return mSubOpsErrors;
	}

	public boolean isInProgress()
	{
		return mState==STARTED;
	}

	public boolean isOk()
	{
		return mState==COMPLETED;
	}

	@Override
	public void run()
	{
		switch(mOpType)
		{
			case OP_RESET_TO_SERVER_STATE:
				// These are the manager's collections, so the reset empties its local state before
				// the server's is loaded.
				mAllValues.clear();
				mValuesByName.clear();
				mAllFiles.clear();
				mCloudFilesByName.clear();
				downloadValues();
				downloadFileIndex();
				break;
			case CloudSync.OP_SEND_AND_UPDATE:
			{
				// Must run before sendValues, which reads only mValuesLocallyModified.
				for(CloudKV kv : mAllValues)
					if(kv.needsSync())
						mValuesLocallyModified.add(kv);
				sendValues();
				syncLocallyDeletedFiles();
				// The 5-second pause happens only when at least one delete got a reply, and it
				// sits between the deletes and the later index download; an interrupt is
				// swallowed.
				if(mFilesDeleted)
				{
					try
					{ Thread.sleep(5000); }
					catch(Throwable t) {}
				}
				uploadFiles();
				downloadFileIndex();
			}
		}

		// applySync is called in both cases, so the manager always receives partial results; the
		// step flags tell it which parts succeeded.
		if(mSubOpsErrors.isEmpty())
			mState = CloudSync.COMPLETED;
		else
		{
			mState = CloudSync.COMPLETED_WITH_ERRORS;
			CloudError.syncError(mCM, this, mSubOpsErrors);
		}
		mCM.applySync(this);
	}

	public boolean valuesDownloaded()
	{
		return mValuesDownloaded;
	}

	public boolean valuesSent()
	{
		return mValuesSent;
	}
}
