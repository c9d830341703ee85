/*
 * Builds product entries from SkuItem objects and writes them as text to a fixed file on external
 * storage for the Amazon SDK tester. The constructor sorts each item by its type into one of three
 * string lists by calling the add methods. Each add method fills a per-type format template.
 * install then joins the lists, consumables first, then entitled items, then subscriptions, and
 * writes the result as UTF-8, replacing any earlier file content.
 */
package com.obnomex.paylib.amazon.util;

import android.util.Log;

import com.obnomex.paylib.SkuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class AmazonSdkTesterJson {
	
	private static final String JSON_TARGET_PATH = "/mnt/sdcard/amazon.sdktester.json";
	private static final String ICON_URL = "http://some/image.jpg";
	private static final String CONSUMABLE_TEMPLATE = "\"%1$s\" : { \"itemType\": \"CONSUMABLE\", \"price\": %2$s, \"title\": \"%3$s\", \"description\": \"%4$s\", \"smallIconUrl\": \"%5$s\" }";
	private static final String ENTITLED_TEMPLATE = "\"%1$s\" : { \"itemType\": \"ENTITLED\", \"price\": %2$s, \"title\": \"%3$s\", \"description\": \"%4$s\", \"smallIconUrl\": \"%5$s\" }";
	/**
	 * Positional indexes let subParent, passed as the sixth format argument, land in the last
	 * field even though it is the second method parameter.
	 */
	private static final String SUBSCRIPTION_TEMPLATE = "\"%1$s\" : { \"itemType\": \"SUBSCRIPTION\", \"price\": %2$s, \"title\": \"%3$s\", \"description\": \"%4$s\", \"smallIconUrl\": \"%5$s\", \"subscriptionParent\": \"%6$s\" }";

	
	private List<SkuItem> mSkuItems;
	private List<String> consumItems;
	private List<String>    entitledItems;
	private List<String>    subItems;

	public AmazonSdkTesterJson(final List<SkuItem> items){

		mSkuItems = items;

		consumItems = new ArrayList<String>();
		entitledItems = new ArrayList<String>();
		subItems = new ArrayList<String>();

		// Items whose type matches none of the three cases are skipped.
		for(SkuItem item : mSkuItems){

			switch (item.getItemType()){

				case CONSUMABLE:{
					addConsumable(item.getName(), item.getPrice(), item.getTitle(), item.getDescription(), ICON_URL);
					break;
				}
				case ENTITLED:{
					addEntitled(item.getName(), item.getPrice(), item.getTitle(), item.getDescription(), ICON_URL);
					break;
				}
				case SUBSCRIPTION:{
					// Every subscription gets the literal parent name parentSku rather than a
					// value taken from the item.
					addSubscription(item.getName(), "parentSku", item.getPrice(), item.getTitle(), item.getDescription(), ICON_URL);
					break;
				}
			}
		}
	}

	/**
	 * Entries are appended back to back with no separator: all consumables in insertion order,
	 * then entitled items, then subscriptions.
	 */
	private String generateJSON(){
		final StringBuilder sb = new StringBuilder();

		for(String str : consumItems){
			sb.append(str);
		}
		for(String str : entitledItems){
			sb.append(str);
		}
		for(String str : subItems){
			sb.append(str);
		}

		return sb.toString();
	}


	public boolean addConsumable(final String name, final String price, final String title, final String desc, final String smallIconUrl){

		// Only these four are checked; a null smallIconUrl is formatted by String.format as the
		// text null.
		if(name==null || price==null || title==null || desc==null){

			return false;
		}else{

			final String str = String.format(CONSUMABLE_TEMPLATE, name, price, title, desc, smallIconUrl);
			consumItems.add(str);
			return true;
		}
	}

	public boolean addEntitled(final String name, final String price, final String title, final String desc, final String smallIconUrl){

		if(name==null || price==null || title==null || desc==null){

			return false;
		}else{

			final String str = String.format(ENTITLED_TEMPLATE, name, price, title, desc, smallIconUrl);
			entitledItems.add(str);
			return true;
		}
	}

	public boolean addSubscription(final String name, final String subParent, final String price, final String title, final String desc, final String smallIconUrl){

		// subParent is not part of this check, so a null parent is written as the text null.
		if(name==null || price==null || title==null || desc==null){

			return false;
		}else{

			final String str = String.format(SUBSCRIPTION_TEMPLATE, name, price, title, desc, smallIconUrl, subParent);
			subItems.add(str);
			return true;
		}
	}




	/**
	 * Returns false if building the text, creating the file or writing throws, and true otherwise;
	 * errors from closing the stream in finally are ignored.
	 */
	public boolean install(){
		final String json;
		{
			json = generateJSON();
			FileOutputStream out = null;
			try {
				Log.v("IAP", "installingSdkTesterJSON:\n"+json);
				final File jsonTarget = new File(JSON_TARGET_PATH);
				if(!jsonTarget.exists()){
					jsonTarget.createNewFile();
				}
				
				out = new FileOutputStream(jsonTarget);
				out.write(json.getBytes("utf-8"));
			} catch(Throwable t){
				return false;
			} finally {
				try{
					out.close();
				} catch(Throwable t){}
			}
			return true;
		}
	}
	
	
}
