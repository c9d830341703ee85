/*
 * Shows the app's licences in a dialog holding an expandable list, with one group per licence name
 * and a single child under each group that shows that licence's text. getLicenceAdapter merges the
 * main and additional name and text resource arrays by index into one adapter. showLicences puts
 * that adapter into an AlertDialog. The child's text is loaded by TextUtils.loadTextAsset from the
 * path stored in the text list, and it is cached under that path, so collapsing and reopening a
 * group does not load it again.
 */
package com.obnomex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obnomex.p4plib.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class LicencesDialog {

	/**
	 * Builds the adapter from resources. The name list and the text list must stay the same
	 * length, because the adapter looks up a group's text by the group's own index.
	 */
	private static LicenceAdapter getLicenceAdapter(Context context){
		LicenceAdapter licenceAdapter = new LicenceAdapter(context);
		String[] licencesNamesArr = context.getResources().getStringArray(R.array.licencesName);
		String[] licencesFullTextsArr = context.getResources().getStringArray(R.array.licencesFullText);
		ArrayList<String> licencesName =  new ArrayList<String>(Arrays.asList(licencesNamesArr));
        ArrayList<String> licencesFullText =  new ArrayList<String>(Arrays.asList(licencesFullTextsArr));

		String[] additionalLicencesNamesArr = context.getResources().getStringArray(R.array.additionalLicencesName);
		String[] additionalLicencesFullTextsArr = context.getResources().getStringArray(R.array.additionalLicencesFullText);
		ArrayList<String> additionalLicencesName =  new ArrayList<String>(Arrays.asList(additionalLicencesNamesArr));
		ArrayList<String> additionalLicencesFullText =  new ArrayList<String>(Arrays.asList(additionalLicencesFullTextsArr));

		// Additional entries are appended only when both additional arrays are non-empty. Each
		// i-th name is paired with the i-th text, after all the main entries.
		if(!additionalLicencesName.isEmpty() && !additionalLicencesFullText.isEmpty()){
			for (int i = 0; (i < additionalLicencesName.size() || i < additionalLicencesFullText.size()); i++){
				licencesName.add(additionalLicencesName.get(i));
				licencesFullText.add(additionalLicencesFullText.get(i));
			}
		}
		licenceAdapter.setData(licencesName, licencesFullText);
				
		return licenceAdapter;
	}
	
	/**
	 * The context must be able to host a window, because AlertDialog.Builder.show attaches the
	 * dialog to it.
	 */
	public static void showLicences(Context context){
		LayoutInflater li = LayoutInflater.from(context);
		View newView = li.inflate(R.layout.licences_dialog, null);
		
		ExpandableListView elv = (ExpandableListView) newView.findViewById(R.id.licencesDialogListView);
		elv.setAdapter(getLicenceAdapter(context));
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setView(newView);
		
		// A null listener makes OK only dismiss the dialog.
		alertDialogBuilder.setPositiveButton(R.string.ok, null);
		
		alertDialogBuilder.show();
	}
	
	/**
	 * Adapter with one group per name and exactly one child per group. groups and children are
	 * parallel lists indexed by group position, and both must be set through setData before the
	 * list asks for any view.
	 */
	static class LicenceAdapter extends BaseExpandableListAdapter {

		Context context;

		ArrayList<String> groups;
		ArrayList<String> children;
		/**
		 * Maps a text path to its loaded text. It lives as long as the adapter, so each path is
		 * loaded at most once per dialog.
		 */
		Map<String,String> textCache;

		public LicenceAdapter(Context context) {
			this.context = context;
			textCache = new HashMap<String, String>();
		}

		public void setData(ArrayList<String> groups, ArrayList<String> children){
			this.groups = groups;
			this.children = children;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// childPosition is ignored because every group has only one child.
			return children.get(groupPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {

			// Packs the group into the upper 32 bits and the child into the lower bits; for
			// example, group 2 and child 0 give 2<<32 = 8589934592.
			return (long)groupPosition<<32|childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			if(convertView == null){
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.license_dialog_text_item, parent, false);
			}
			// The cast requires the root of the inflated item layout to be a TextView.
			TextView text = (TextView) convertView;
			
			String url = children.get(groupPosition);
			String res = textCache.get(url);
			if(res == null){
				res = TextUtils.loadTextAsset(parent.getContext().getApplicationContext(), url);

				textCache.put(url, res);
			}
			text.setText(res);
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {

			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {

			return groups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {

			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {

			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			if(convertView == null){
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.licenses_dialog_header_item, parent, false);
			}
			
			TextView text = (TextView) convertView;
			
			text.setText(groups.get(groupPosition));
			
			return convertView;
		}

		@Override
		public boolean hasStableIds() {

			// Ids are derived from positions alone.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {

			return false;
		}
		
	}
}
