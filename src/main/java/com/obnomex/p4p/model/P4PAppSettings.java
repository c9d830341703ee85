/*
 * Wraps a JSON settings document keyed by OS name ("Kindle", "BB", "Android" or "forAll"), each
 * holding named groups of string settings. fromJSON picks the device's OS key once, parses the
 * text, and returns null if parsing fails. Lookups go from OS object to group, fall back to the
 * "default" group and, in findSetting, to the forAll object, then to the caller's default.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;

import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class P4PAppSettings
{
	public static final String	GROUP_DEFAULT	= "default";

	public static final String	OS_ALL			= "forAll";
	public static final String	OS_BLACKBERRY	= "BB";
	public static final String	OS_ANDROID		= "Android";
	public static final String	OS_KINDLE		= "Kindle";
	public static final String	OS_iOS			= "iOS";

	private String		mOS;

	private JSONObject	mObj;

	private String findSettingInGroup(JSONObject obj, String setting)
	{
		if(obj == null) return null;

		String res = obj.optString(setting);
		// optString gives "" for a missing key, so an empty value counts as absent and lets
		// findSetting move on to forAll.
		return (res.isEmpty()) ? (null) : (res);

	}

	private String findSettingInValues(JSONObject obj, String group, String setting)
	{
		if(obj == null) return null;

		JSONObject targetGrp = obj.optJSONObject(group);

		if(targetGrp == null)
		{
			targetGrp = obj.optJSONObject(GROUP_DEFAULT);
		}

		if(targetGrp == null) return null;

		return findSettingInGroup(targetGrp, setting);

	}

	public static P4PAppSettings fromJSON(String data)
	{
		try
		{
			P4PAppSettings result = new P4PAppSettings();

			if(App.get().AMAZON_KINDLE())
			{
				result.mOS = OS_KINDLE;
			}
			else if(App.get().BLACKBERRY())
			{
				result.mOS = OS_BLACKBERRY;
			}
			else
			{

				result.mOS = OS_ANDROID;
			}

			result.mObj = new JSONObject(data);
			return result;
		}
		catch( Throwable e )
		{
			e.printStackTrace();
		}

		return null;
	}

	public String findSetting(String group, String setting, String defVal)
	{
		String res;
		// Example: if the setting is missing both from group "x" and from the default group under
		// Android, the forAll object is searched the same way before defVal is returned.
		res = findSettingInValues(mObj.optJSONObject(mOS), group, setting);
		if(res != null) return res;
		res = findSettingInValues(mObj.optJSONObject(OS_ALL), group, setting);
		if(res != null) return res;
		return defVal;

	}

	/**
	 * Indexes group first and OS wrapper second, the reverse of the other lookups, with no
	 * fallback to default or forAll.
	 */
	public String getSetting(String mainGrp, String osWrapper, String setting, String defVal)
	{
		JSONObject targetGrp = mObj.optJSONObject(mainGrp);
		if(targetGrp == null) return defVal;

		targetGrp = targetGrp.optJSONObject(osWrapper);
		if(targetGrp == null) return defVal;

		return targetGrp.optString(setting, defVal);

	}

	/**
	 * Unlike findSetting, forAll is used only when the OS object is absent, not when the setting
	 * is missing, and an empty stored value is returned as it is.
	 */
	public String getSetting(String grp, String setting, String defVal)
	{
		JSONObject osw = mObj.optJSONObject(mOS);
		if(osw == null)
		{
			osw = mObj.optJSONObject(OS_ALL);
		}
		if(osw == null) return defVal;

		JSONObject targetGrp = osw.optJSONObject(grp);
		if(targetGrp == null)
		{
			targetGrp = osw.optJSONObject(GROUP_DEFAULT);
		}

		if(targetGrp == null) return defVal;

		return targetGrp.optString(setting, defVal);
	}

	/**
	 * Reads only the default group of the chosen OS object.
	 */
	public String getSetting(String setting, String defVal)
	{
		JSONObject osw = mObj.optJSONObject(mOS);
		if(osw == null)
		{
			osw = mObj.optJSONObject(OS_ALL);
		}
		if(osw == null) return defVal;

		JSONObject targetGrp = osw.optJSONObject(GROUP_DEFAULT);

		if(targetGrp == null)
		{
			return defVal;
		}

		return targetGrp.optString(setting, defVal);
	}

}
