/*
 * Holds one category of PDF groups, built from JSON or read back from the P4P cache, storing group
 * ids, a parent id and localized names. Groups, main groups and subcategories are resolved on
 * demand against the app's current state. These lookups return null when that state, or its places
 * or categories, is absent. The cache format starts with a version number, so entries written
 * without the bundle flag can still be read.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupCategory implements P4PCache.P4PCacheable {

	/**
	 * Written first by p4pCacheSerialize; version 2 adds the trailing bundle int, which is read
	 * back only when the stored version is above 1.
	 */
	private static final int P4P_CACHE_VERSION = 2;

	private int categoryId;
	/**
	 * -1 marks a main category; otherwise it is the categoryId of the parent, as matched in
	 * getSubCategories.
	 */
	private int parentId;
	private String name;
	/**
	 * Ids of PdfGroups in this category, in JSON array order; duplicates are kept.
	 */
	private List<Integer> groupIds = new ArrayList<Integer>();
	private HashMap<String, String> localNames = new HashMap<String, String>();
	
	public static GroupCategory fromJSON(JSONObject json) throws JSONException{
		GroupCategory result = new GroupCategory();
		// id and name are required and throw JSONException when missing; bundle defaults to 0 and
		// parentId to -1.
		result.categoryId = json.getInt("id");
		result.mBundle = json.optInt("bundle",0);
		result.parentId = json.optInt("parentId", -1);
		result.name = json.getString("name");
		
		JSONObject names = json.optJSONObject("names");
		if (names != null){
			Iterator<?> myKeys = names.keys();
			while(myKeys.hasNext()){
				String key = (String) myKeys.next();
				String value = names.getString(key);
				result.localNames.put(key, value);
			}
		}
		
		// A missing "pdfPlaces" array leaves the id list empty.
		JSONArray groupIds = json.optJSONArray("pdfPlaces");
		if (groupIds != null){
			for (int i=0; i<groupIds.length(); i++){
				result.groupIds.add(groupIds.getInt(i));
			}
		}
		return result;
	}

	/**
	 * Only 1 means bundle; the default 0 and any other value do not.
	 */
	private int mBundle = 0;

	public boolean containsPdfGroup(PdfGroup group)
	{
	    if (group != null)
	    {
		return containsPdfGroupById(group.getGroupId());
	    } else
	    {
		return false;
	    }
	}

	public boolean containsPdfGroupById(int groupId)
	{
		return groupIds.contains(groupId);
	}
	
	public boolean isBundle() {
		return (mBundle == 1);
	}

	public List<PdfDocument> getAllDocs(boolean includeSubGroups)
	{
	    List<PdfDocument> allDocuments = new ArrayList<PdfDocument>();
	    // With no app state, getPdfGroups returns null and this method returns an empty list
	    // instead.
	    List<PdfGroup> groups = getPdfGroups();
	    if (groups == null)
	    {
		return allDocuments;
	    }
	    for (PdfGroup pdfGroup : groups)
	    {
		List<PdfDocument> documents = pdfGroup.getDocuments();
		allDocuments.addAll(documents);
		List<PdfGroup> subGroups = pdfGroup.getSubGroups();
		
		// Only one level of subgroups is added, and a document listed in several groups appears
		// once per group.
		if (includeSubGroups && subGroups != null)
		{
		    for (PdfGroup pdfGroup2 : subGroups)
		    {
			documents = pdfGroup2.getDocuments();
			allDocuments.addAll(documents);
		    }
		}
	    }
	    return allDocuments;
	}

	public int getCategoryId() {
		return categoryId;
	}
	public String getLocalizedName(String lang) {
		if (localNames.containsKey(lang)){
			return localNames.get(lang);
		}
		
		return null;
	}

	public String getLocalizedName(String lang, String def) {
		if (localNames.containsKey(lang)){
			return localNames.get(lang);
		}
		
		return def;
	}
	
	public String getName() {
		return name;
	}
	
	public List<PdfGroup> getPdfGroups(){
		if (App.get().getState() == null){
			return null;
		}
		return getPdfGroups(App.get().getState().getPdfPlaces());
	}
	
	public List<Integer> getPdfGroupsId(){	
		// Returns the internal list itself, so changes by callers alter this category and what it
		// serializes.
		return this.groupIds;
	}
	
	public List<PdfGroup> getPdfGroups(PdfPlaces pdfPlaces){
		if (pdfPlaces == null){
			return null;
		}
		List<PdfGroup> pdfGroups = new ArrayList<PdfGroup>();
		
		// Ids with no matching group in pdfPlaces are skipped, so the result can be shorter than
		// groupIds.
		for (int pdfGroupId:groupIds){
			PdfGroup pdfGroup = pdfPlaces.findGroupById(pdfGroupId);
			if (pdfGroup != null){
				pdfGroups.add(pdfGroup);
			}
		}
		
		return pdfGroups;
	}
	
	public List<PdfGroup> getPdfMainGroups(PdfPlaces pdfPlaces){
		if (pdfPlaces == null){
			return null;
		}
		List<PdfGroup> pdfGroups = new ArrayList<PdfGroup>();
		
		for (int pdfGroupId:groupIds){
			PdfGroup pdfGroup = pdfPlaces.findMainGroupById(pdfGroupId);
			if (pdfGroup != null){
				pdfGroups.add(pdfGroup);
			}
		}
		
		return pdfGroups;
	}
	
	public List<PdfGroup> getPdfMainGroups(){
		if (App.get().getState() == null){
			return null;
		}
		return getPdfMainGroups(App.get().getState().getPdfPlaces());
	}
	
	public List<GroupCategory> getSubCategories(){
		if (App.get().getState() == null){
			return null;
		}
		
		Categories categories = App.get().getState().getCategories();
		if (categories == null) return null;
		
		List<GroupCategory> subCategories = new ArrayList<GroupCategory>();
		// Keeps categories whose parentId equals this id, giving only direct children, not deeper
		// levels.
		for (GroupCategory category : categories.getCategories()){
			if (category.parentId != categoryId) continue;
			subCategories.add(category);
		}
		return subCategories;
	}
	
	public boolean isMainCategory(){
		return (parentId == -1);
	}

	@Override
	public void p4pCacheDeserialize(DataInput dataInput) throws IOException {
		// Fields are read in exactly the order p4pCacheSerialize writes them; changing one side
		// requires changing the other and the version.
		int prevversion = dataInput.readInt();

		this.categoryId = dataInput.readInt();
		this.parentId  = dataInput.readInt();
		this.name = dataInput.readUTF();

		int groupIdsCount = dataInput.readInt();
		for (int i = 0; i < groupIdsCount; ++i)
			groupIds.add(dataInput.readInt());

		int localNamesCount = dataInput.readInt();
		for (int i = 0; i < localNamesCount; ++i)
		{
			String key = dataInput.readUTF();
			String value = dataInput.readUTF();
			localNames.put(key, value);
		}

		if (prevversion > 1) {
			mBundle = dataInput.readInt();
		}
	}

	@Override
	public void p4pCacheSerialize(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(P4P_CACHE_VERSION);

		dataOutput.writeInt(categoryId);
		dataOutput.writeInt(parentId);
		dataOutput.writeUTF(name);

		int groupIdsCount = groupIds.size();
		dataOutput.writeInt(groupIdsCount);
		for (int i = 0; i < groupIdsCount; ++i)
			dataOutput.writeInt(groupIds.get(i));

		// Map entries go out in HashMap iteration order, which is harmless since they are read
		// back into a map.
		dataOutput.writeInt(localNames.size());
		for (Map.Entry<String, String> curEntry : localNames.entrySet())
		{
			String key = curEntry.getKey();
			String value = curEntry.getValue();
			dataOutput.writeUTF(key);
			dataOutput.writeUTF(value);
		}


		// Written last, matching the read that happens only for stored version 2 or later.
		dataOutput.writeInt(mBundle);
	}
}
