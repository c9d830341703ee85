/*
 * Shows the stored bookmarks in a grid and either opens a tapped bookmark's page in the PDF viewer
 * or, in edit mode, toggles it for deletion. The inner edit helper owns the swap between normal
 * and edit buttons, the selection set and the start of the delete task. The delete task gets the
 * shared progress dialog, whose dismissal calls back into this fragment to re-read bookmarks and
 * build a fresh adapter. Each grid cell carries a view holder as its tag; the holder binds one
 * bookmark, asks the helper for edit and selection state to show the delete mark, and receives
 * thumbnail callbacks.
 */
package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.bookmarks.BookmarksDeleteTask;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4plib.R;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;

public class PdfTestBookmarksFragment extends P4PFragment implements AdapterView.OnItemClickListener, DialogInterface.OnDismissListener {

	GridView gridView;
	View editBtn;
	View editCancelBtn;
	View editConfirmBtn;

	String pageFormat;
	BookmarksEditHelper editHelper;
	ProgressDialog progressDialog;

	/**
	 * Formats each bookmark's release date as day.month.two-digit year in bind.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");

	BookmarksAdapter adapter;
	List<Bookmark> bookmarks;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.pdftest_act_bookmarks, container, false);
		// Format string that bind fills with the bookmark's displayed page number.
		pageFormat = getString(R.string.pdf_singlePageFormat);

		gridView = (GridView)v.findViewById(R.id.archGridView);
		gridView.setOnItemClickListener(this);

		editBtn = v.findViewById(R.id.archEditBtn);
		editCancelBtn = v.findViewById(R.id.archEditCancelBtn);
		editConfirmBtn = v.findViewById(R.id.archEditConfirmBtn);

		// The edit views are shown only in edit mode and the normal views only outside it; the
		// helper constructor takes editViews before normalViews, matching the argument order
		// below.
		View[] editViews = new View[] {editConfirmBtn, editCancelBtn};
		View[] normalViews = new View[] {editBtn};

		// create dialog
		progressDialog = new ProgressDialog(getActivity());
		// The dialog is handed to every delete task, and this fragment is its dismiss listener, so
		// the grid reloads once a deletion finishes.
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getText(R.string.deleteProgressText));
		progressDialog.setOnDismissListener(this);

		editHelper = new BookmarksEditHelper(editBtn, editCancelBtn, editConfirmBtn, editViews, normalViews, getText(R.string.deleteComfirmText), progressDialog);

		// Only loads the list here; the grid gets its adapter in onResume through reload.
		BookmarksManager.get().loadData();
		bookmarks = BookmarksManager.get().getAllBookmarks();

		return v;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Reloads after the delete progress dialog closes so that removed bookmarks leave the
		// grid.
		reload(-1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The tag is always a BookmarkViewHolder, set by the adapter's getView.
		BookmarkViewHolder holder = (BookmarkViewHolder)view.getTag();
		if (editHelper.isEditing()){

			editHelper.toggleSelection(holder.bookmark);
			// Redraws the cells so that bind updates the enabled state of each delete mark.
			gridView.invalidateViews();

		} else {

			int issueId = holder.bookmark.getIssueId();
			// The bookmark stores only an issue id and a page index; the document comes from the
			// app archive, and the cast needs the host activity to be a PdfTestActivity.
			PdfDocument pdfDoc = App.get().archive().getDocument(issueId);

			((PdfTestActivity)getActivity()).openPdf(pdfDoc, holder.bookmark.getPageIdx(), false, pdfDoc.getGroup().getProperties().getFlagPdfPortrait50Zoom(), pdfDoc.getGroup().getProperties().getFlagPdfLandscape50Zoom());
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// Rebuilds the grid on every resume so that bookmarks changed elsewhere appear.
		reload(0);
	}
	protected void reload(int selection){

		BookmarksManager.get().loadData();
		bookmarks = BookmarksManager.get().getAllBookmarks();

		// A new adapter on each reload also drops the previous adapter's cached first-cell view.
		adapter = new BookmarksAdapter(bookmarks);
		gridView.setAdapter(adapter);
	}

	/**
	 * Two-state controller for deletion: normal mode shows the edit button, while edit mode shows
	 * confirm and cancel and collects tapped bookmarks in a set.
	 */
	class BookmarksEditHelper implements View.OnClickListener, DialogInterface.OnClickListener{

		private View editBtn;
		private View cancelBtn;
		private View confirmBtn;
		private View[] normalViews, editViews;
		private boolean editing = false;
		/**
		 * Selection uses the Bookmark's equals and hashCode, so tapping the same bookmark twice
		 * removes it again.
		 */
		private HashSet<Bookmark> selected = new HashSet<Bookmark>();

		private AlertDialog confirmDialog;
		private ProgressDialog progressDialog;

		public BookmarksEditHelper(View editBtn, View cancelBtn, View confirmBtn, View[] editViews, View[] normalViews, CharSequence confirmMsg, ProgressDialog progressDialog){
			this.editBtn = editBtn;
			this.editBtn.setOnClickListener(this);
			this.cancelBtn = cancelBtn;
			this.cancelBtn.setOnClickListener(this);
			this.confirmBtn = confirmBtn;
			this.confirmBtn.setOnClickListener(this);

			this.normalViews = normalViews;
			this.editViews = editViews;

			// Built once, with this helper listening to both buttons; only the positive button
			// does anything.
			this.confirmDialog =
					new AlertDialog.Builder(getActivity())
							.setMessage(confirmMsg)
							.setPositiveButton(R.string.yes, this)
							.setNegativeButton(R.string.no, this)
							.create();

			this.progressDialog = progressDialog;
		}

		public boolean isEditing(){
			return editing;
		}

		public boolean isSelected(Object o){
			return selected.contains(o);
		}

		protected void setEditing(boolean editing){
			this.editing = editing;
			// Redraws the cells so that bind shows or hides the delete marks for the new mode.
			gridView.invalidateViews();
		}

		/**
		 * Returns true when the item is now selected. Confirm is enabled only while at least one
		 * item is selected: selecting A enables it, and deselecting A again empties the set and
		 * disables it.
		 */
		public boolean toggleSelection(Bookmark item){

			if (selected.remove(item)){
				if (selected.size() == 0){
					confirmBtn.setEnabled(false);
					confirmBtn.postInvalidate();
				}
				return false;
			} else {
				selected.add(item);
				confirmBtn.setEnabled(true);
				confirmBtn.postInvalidate();
				return true;
			}
		}

		@Override
		public void onClick(View v) {

			if (v == editBtn){ // edit button

				for (int i=0;i<normalViews.length;i++) normalViews[i].setVisibility(View.GONE);
				for (int i=0;i<editViews.length;i++) editViews[i].setVisibility(View.VISIBLE);

				// Confirm stays disabled until the first bookmark is selected.
				confirmBtn.setEnabled(false);
				setEditing(true);

			} else if (v == cancelBtn){ // cancel button

				for (int i=0;i<editViews.length;i++) editViews[i].setVisibility(View.GONE);
				for (int i=0;i<normalViews.length;i++) normalViews[i].setVisibility(View.VISIBLE);

				setEditing(false);
				// Dropping the selection means the next edit session starts empty.
				selected.clear();

			} else if (v == confirmBtn){ // confirm button

				if (selected.size() > 0){

					// The task gets the shared progress dialog, whose dismissal triggers the
					// fragment's reload.
					new BookmarksDeleteTask(selected, this.progressDialog).execute((Void)null);

				}

				// Leaves edit mode whether or not anything was selected.
				onClick(cancelBtn);

			}

		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The negative button falls through, leaving edit mode and the selection unchanged.
			if (which == DialogInterface.BUTTON_POSITIVE){
				// confirmed
				if (selected.size() > 0){

					new BookmarksDeleteTask(selected, this.progressDialog).execute((Void)null);

				}

				onClick(cancelBtn);
			}

		}

	}

	/**
	 * Grid adapter over the bookmark list; the list is held by reference and read on every
	 * getCount and getView.
	 */
	class BookmarksAdapter extends BaseAdapter{

		private View cachedView;
		private List<Bookmark> items;

		public BookmarksAdapter(List<Bookmark> items){
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Position 0 always uses one view cached in the adapter instead of the recycled
			// convertView, inflating it on first use and rebinding it on each call.
			if (position == 0){
				if (cachedView == null){
					cachedView = LayoutInflater.from(getActivity()).inflate(R.layout.pdftest_bmarks_item,
							parent, false);
					BookmarkViewHolder holder = new BookmarkViewHolder(cachedView);
					cachedView.setTag(holder);
				}
				((BookmarkViewHolder)cachedView.getTag()).bind(items.get(position));
				return cachedView;

			} else {

				// A recycled view that is the cached first cell is not reused for another
				// position, because it must stay bound to position 0; a fresh view is inflated
				// instead.
				if (convertView == null || convertView == cachedView){
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.pdftest_bmarks_item,
							parent, false);
					convertView.setTag(new BookmarkViewHolder(convertView));
				}
				((BookmarkViewHolder)convertView.getTag()).bind(items.get(position));
				return convertView;
			}

		}

	}

	/**
	 * Binds one bookmark to a grid cell and listens for that bookmark's thumbnail becoming
	 * available.
	 */
	class BookmarkViewHolder implements Bookmark.BookmarkThumbListener{

		Bookmark bookmark;

		TextView pageText, issueText;
		ImageView coverView, delMarkView;

		BookmarkViewHolder(View rootView){

			coverView = (ImageView)rootView.findViewById(R.id.archItemCoverImageView);
			delMarkView = (ImageView)rootView.findViewById(R.id.archItemDelMarkImageView);
			pageText = (TextView)rootView.findViewById(R.id.bmarkPageText);
			issueText = (TextView)rootView.findViewById(R.id.bmarkItemIssueText);
		}

		void bind(Bookmark bookmark){
			this.bookmark = bookmark;

			// Passing this as listener lets the cell receive the cover later through
			// onBookmarkThumbAvailable.
			Bitmap thumb = this.bookmark.getBitmap(this);
			coverView.setImageBitmap(thumb);
			pageText.setText(String.format(pageFormat, this.bookmark.getDisplayedPageNo()));

			issueText.setText(dateFormat.format(bookmark.getReleaseDate()));
			issueText.setVisibility(View.VISIBLE);

			// In edit mode the delete mark is always visible, and its enabled state shows whether
			// this bookmark is selected.
			if (editHelper.isEditing()){
				delMarkView.setEnabled(editHelper.isSelected(this.bookmark));
				delMarkView.setVisibility(View.VISIBLE);
			} else {
				delMarkView.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public boolean onBookmarkThumbAvailable(Bookmark bookmark) {

			// Recycling may have rebound the holder to another bookmark, so the thumbnail is
			// applied only when the reported bookmark is the same instance; returns whether it
			// matched.
			if (this.bookmark == bookmark){
				Bitmap cover = this.bookmark.getBitmap(null);
				if (cover != null){
					coverView.setImageBitmap(cover);
				}
				return true;
			}

			return false;
		}

	}

}
