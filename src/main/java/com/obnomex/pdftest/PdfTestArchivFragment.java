/*
 * Shows archived PDF documents as a grid of cover tiles, each drawn according to its download
 * status, and lets a tap download, re-download or open a document. onResume registers for the
 * "evAppInitDone" event and starts app initialization; uiEvent passes the result to
 * onApplicationInitDone, which shows an error or forced-update dialog or else fills the grid
 * through loadDocs. ItemViewHolder binds one tile and reacts to thumbnail and zip download
 * callbacks. EditController switches the buttons into a selection mode and deletes confirmed
 * documents with ArchiveDeleteTask; dismissing the shared delete progress dialog reloads the grid.
 */
package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.ArchiveDeleteTask;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.p4plib.R;
import com.obnomex.util.TextUtils;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.download.zip.ZipDownloadListener;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbsManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;

public class PdfTestArchivFragment extends P4PFragment implements App.AppInitListener,
														AdapterView.OnItemClickListener,
														AdapterView.OnItemLongClickListener,
														DialogInterface.OnDismissListener,
														EvReceiver
{
	/**
	 * Day.month.year format for each tile's release date; it is static, so one instance is shared
	 * by all fragments of this class.
	 */
	private static DateFormat mItemDescSdf = new SimpleDateFormat("dd.MM.yyyy");
	
	GridView mGrid;
	List<PdfDocumentArchived> mDocs;
	String mItemDescTemplate = null;
	ProgressDialog mDeleteProgressDialog;
	View mEditButton, mEditCancelButton, mEditConfirmButton;
	EditController mEditCtrl;
	DocsAdapter mGridAdapter;
	
	/**
	 * Zoom flags that the long-press options dialog starts from the group properties and edits,
	 * and that its Open button then passes to openPdf.
	 */
	boolean pdfPortrait50zoom, pdfLandscape50zoom;
	/**
	 * Document picked by the last long press, read later by mOpenDialogClick.
	 */
	PdfDocument mDocToOpenWithParams = null;
	
	/**
	 * Merges the archive with the start page documents, oldest first since sortNewestFirst is
	 * false, and installs a new adapter, which also drops the old adapter's cached first tile.
	 * Runs after a successful init and after the delete progress dialog closes.
	 */
	protected void loadDocs()
	{
		boolean sortNewestFirst = false;
		AppState state = App.get().getState();
		mDocs = App.get().archive().getDocumentsMerged(state.getStartPageDocs(), sortNewestFirst, App.get().abo());
		
		mGridAdapter = new DocsAdapter(mDocs);
		mGrid.setAdapter(mGridAdapter);
	}
	
	/**
	 * Hides the blocking dialog first, then branches on the status code; only a status that is
	 * none of the three handled codes loads the documents.
	 */
	@Override
	public void onApplicationInitDone(AppState appState)
	{
		((PdfTestActivity) getActivity()).hideBlockingProgressDialog();
		
		if (appState.getStatusCode() == AppState.FORCED_UPDATE)
		{
			MainJSON ja = appState.getMainJSON();
			((PdfTestActivity) getActivity()).launchForcedUpdateDialog(null, ja.getUpdateText(), ja.getAndroidStoreLink());
		}
		else if (appState.getStatusCode() == AppState.INIT_ERROR_NO_NETWORK)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getText(R.string.networkError).toString());
			
			// Both the button and a cancel finish the activity, so no path leaves the screen open
			// after a network failure.
			builder.setNegativeButton("Ok",
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							getActivity().finish();
						}

					});
			
			builder.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							getActivity().finish();
						}
					});
			
			builder.create().show();
		}
		else if (appState.getStatusCode() == AppState.INIT_ERROR)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.appLoadingError);
			
			builder.setNegativeButton(android.R.string.ok,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							getActivity().finish();
						}

					});
			
			builder.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							getActivity().finish();
						}
					});
			
			builder.create().show();
		}
		else
			loadDocs();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Hands the hosting activity to App when the fragment is created.
		App.get().mainActivityOnCreate(getP4PActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.pdftest_act_archive, container, false);
		
		mItemDescTemplate = "%1$s / %2$s";
		mGrid = (GridView) v.findViewById(R.id.archGridView);
		
		mGrid.setOnItemClickListener(this);
		mGrid.setOnItemLongClickListener(this);
		
		mEditButton = v.findViewById(R.id.archEditBtn);
		mEditCancelButton = v.findViewById(R.id.archEditCancelBtn);
		mEditConfirmButton = v.findViewById(R.id.archEditConfirmBtn);
		
		// Views in normalViews show outside edit mode and views in editViews show inside it;
		// EditController swaps their visibility.
		View[] normalViews = {mEditButton};
		View[] editViews = {mEditConfirmButton, mEditCancelButton};
		
		// Indeterminate and not cancelable, so it stays up until ArchiveDeleteTask dismisses it;
		// the dismiss listener set below is this fragment, whose onDismiss reloads the list.
		mDeleteProgressDialog = new ProgressDialog(getActivity());
		mDeleteProgressDialog.setIndeterminate(true);
		mDeleteProgressDialog.setCancelable(false);
		mDeleteProgressDialog.setMessage(getText(R.string.deleteProgressText));
		mDeleteProgressDialog.setOnDismissListener(this);
		
		// The constructor takes editViews before normalViews, matching the order used here.
		mEditCtrl = new EditController(mEditButton, mEditCancelButton, mEditConfirmButton, editViews, normalViews, getText(R.string.deleteComfirmText), mDeleteProgressDialog);
		
		return v;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Update Doc Liste nach dem Löschen
		loadDocs();
	}

	/**
	 * The holder comes from the tag that getView sets. In edit mode only tiles whose zip is
	 * present toggle selection. Otherwise a missing document starts a download, a ready one that
	 * is updated is removed and downloaded again, and a ready one that is not updated opens at
	 * page 0 with its group's zoom flags. Downloading or queued tiles do nothing on tap.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id)
	{
		ItemViewHolder holder = (ItemViewHolder) view.getTag();
		
		if (mEditCtrl.isEditMode())
		{
			// Nicht geladene ausnehmen
			if (holder.zipDir.getStatus() != ZipDir.NOT_PRESENT)
			{
				mEditCtrl.toggleSelection(holder.doc);
			}
		}
		else
		{
			int status = holder.zipDir.getStatus();
			if (status == ZipDir.NOT_PRESENT)
			{
				Log.i("PDF_DOWNLOAD", holder.zipDir.getUrl());
				App.get().downloadDoc(holder.doc);
			}
			else if (status == ZipDir.READY)
			{
				// Order matters: the document leaves the archive and its zip dir is deleted before
				// downloadDoc fetches the new version.
				if (holder.doc.isUpdated())
				{
					// delete
					App.get().archive().removeDocument(holder.doc);
					holder.zipDir.delete();
					
					App.get().downloadDoc(holder.doc);
				}
				else
				{
					((PdfTestActivity) getActivity()).openPdf(holder.doc, 0, false,
							holder.doc.getGroup().getProperties().getFlagPdfPortrait50Zoom(),
							holder.doc.getGroup().getProperties().getFlagPdfLandscape50Zoom());
				}
			}
		}
		
		// Rebinds the visible tiles so their labels and marks show the new status or selection.
		mGrid.invalidateViews();
	}

	/**
	 * Only outside edit mode and only for a ready document does it show an options dialog and
	 * return true to mark the long press handled; every other case returns false.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id)
	{
		if (!mEditCtrl.isEditMode())
		{
			ItemViewHolder holder = (ItemViewHolder) view.getTag();
			if (holder.zipDir.getStatus() == ZipDir.READY)
			{
				mDocToOpenWithParams = holder.doc;
				pdfPortrait50zoom = mDocToOpenWithParams.getGroup().getProperties().getFlagPdfPortrait50Zoom();
				pdfLandscape50zoom = mDocToOpenWithParams.getGroup().getProperties().getFlagPdfLandscape50Zoom();
				
				// Indices 0 and 1 of these names must match the cases in mOpenOptsClickListener.
				CharSequence[] names = {"pdfPortrait50zoom", "pdfLandscape50zoom"};
				boolean[] checked = {pdfPortrait50zoom, pdfLandscape50zoom};
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMultiChoiceItems(names, checked, mOpenOptsClickListener);
				builder.setPositiveButton("Open", mOpenDialogClick);
				builder.create().show();
				
				return true;
			}
		}
		
		return false;
	}
	
	DialogInterface.OnClickListener mOpenDialogClick = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			((PdfTestActivity) getActivity()).openPdf(mDocToOpenWithParams, 0, false,
					pdfPortrait50zoom,
					pdfLandscape50zoom);
		}
	};
	
	/**
	 * Changes only the fragment's flags for the next Open; the group properties stay untouched.
	 */
	DialogInterface.OnMultiChoiceClickListener mOpenOptsClickListener = new DialogInterface.OnMultiChoiceClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked)
		{
			switch (which)
			{
			case 0:
				pdfPortrait50zoom = isChecked;
				break;
				
			case 1:
				pdfLandscape50zoom = isChecked;
				break;
			}
		}
	};

	/**
	 * Registers for the init event, then starts init. When initApp(false) returns true the archive
	 * cache is cleared if an archive exists and a blocking dialog is shown, which
	 * onApplicationInitDone hides.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		EV.register("evAppInitDone", this);
		
		if (App.get().initApp(false) ==  true)
		{
			if (App.get().archive() != null)
				App.get().archive().destroyAllCache();
			
			((PdfTestActivity) getActivity()).showBlockingProgressDialog();
		}
	}
	
	/**
	 * Invalidates the state and forces init with initApp(true); unlike onResume it calls archive()
	 * without a null check before clearing the cache.
	 */
	public void refreshContent(View v)
	{
		App.get().getState().invalidate();
		if (App.get().initApp(true) ==  true)
		{
			App.get().archive().destroyAllCache();
			((PdfTestActivity) getActivity()).showBlockingProgressDialog();
		}
	}
	
	/**
	 * Position 0 gets its own view, kept in firstView and reused only for that position. A
	 * recycled view equal to firstView is never rebound for another position; a new one is
	 * inflated instead. getItem returns null and ids are the positions.
	 */
	class DocsAdapter extends BaseAdapter
	{
		private List<PdfDocumentArchived> docs;
		private View firstView;
		
		public DocsAdapter(List<PdfDocumentArchived> docs)
		{
			this.docs = docs;
		}

		@Override
		public int getCount()
		{
			return docs.size();
		}

		@Override
		public Object getItem(int arg0)
		{
			return null;
		}

		@Override
		public long getItemId(int idx)
		{
			return idx;
		}

		@Override
		public View getView(int idx, View v, ViewGroup vg)
		{
			// Example: asked for position 3 with convertView being firstView, the else branch
			// inflates a new tile, so the first tile never shows document 3.
			if (idx == 0)
			{
				if (firstView == null)
				{
					firstView = LayoutInflater.from(getActivity()).inflate(R.layout.pdftest_arch_magitem, vg, false);
					ItemViewHolder holder = new ItemViewHolder(firstView);
					firstView.setTag(holder);
				}
				
				ItemViewHolder holder = (ItemViewHolder) firstView.getTag();
				holder.bind(docs.get(idx));
				return firstView;
			}
			else
			{
				if (v == null || v == firstView)
				{
					v = LayoutInflater.from(getActivity()).inflate(R.layout.pdftest_arch_magitem, vg, false);
					v.setTag(new ItemViewHolder(v));
				}
				
				ItemViewHolder holder = (ItemViewHolder) v.getTag();
				holder.bind(docs.get(idx));
				return v;
			}
		}
	}
	
	/**
	 * Holds the edit mode flag and the selected documents. The edit button hides the normal views,
	 * shows the edit views and disables confirm. toggleSelection enables confirm while anything is
	 * selected, confirm asks for approval, and yes runs the delete task and then leaves edit mode
	 * as cancel does.
	 */
	class EditController implements View.OnClickListener, DialogInterface.OnClickListener
	{
		private boolean editMode;
		
		private View editButton;
		private View cancelButton;
		private View confirmButton;
		private View[] normalViews;
		private View[] editViews;
		private HashSet<PdfDocument> selectedDocs;
		
		private AlertDialog confirmDialog;
		private ProgressDialog progressDialog;

		public EditController(View editButton, View cancelButton, View confirmButton,
				View[] editViews, View[] normalViews, CharSequence confirmText, ProgressDialog progressDialog)
		{
			editMode = false;
			selectedDocs = new HashSet<PdfDocument>();
			
			this.editButton = editButton;
			this.editButton.setOnClickListener(this);
			
			this.cancelButton = cancelButton;
			this.cancelButton.setOnClickListener(this);
			
			this.confirmButton = confirmButton;
			this.confirmButton.setOnClickListener(this);
			
			this.normalViews = normalViews;
			this.editViews = editViews;
			
			// The same listener handles both answers; onClick(DialogInterface, int) acts only on
			// the positive one.
			confirmDialog = new AlertDialog.Builder(
					getActivity()).setMessage(confirmText)
					.setPositiveButton(R.string.yes, this)
					.setNegativeButton(R.string.no, this)
					.create();
			
			this.progressDialog = progressDialog;
		}
		
		public boolean isEditMode()
		{
			return editMode;
		}
		
		public boolean isSelected(Object obj)
		{
			return selectedDocs.contains(obj);
		}
		
		/**
		 * Invalidating the grid makes every tile rebind and show or hide its delete mark.
		 */
		protected void setEditMode(boolean set)
		{
			editMode = set;
			mGrid.invalidateViews();
		}
		
		/**
		 * Returns true when the document is now selected. Example: selecting A enables confirm and
		 * returns true; selecting A again empties the set, disables confirm and returns false.
		 */
		public boolean toggleSelection(PdfDocument obj)
		{
			if (selectedDocs.remove(obj))
			{
				if (selectedDocs.size() == 0)
				{
					confirmButton.setEnabled(false);
					confirmButton.postInvalidate();
				}
				
				return false;
			}
			else
			{
				selectedDocs.add(obj);
				confirmButton.setEnabled(true);
				confirmButton.postInvalidate();
				return true;
			}
		}

		@Override
		public void onClick(View v)
		{
			if (v == editButton)
			{
				for (int i = 0; i < normalViews.length; i++)
					normalViews[i].setVisibility(View.GONE);
				
				for (int i = 0; i < editViews.length; i++)
					editViews[i].setVisibility(View.VISIBLE);
				
				// Confirm stays disabled until toggleSelection adds the first document.
				confirmButton.setEnabled(false);	// Erst wenn eines ausgewählt
				setEditMode(true);
			}
			else if (v == cancelButton)
			{
				for (int i = 0; i < editViews.length; i++)
					editViews[i].setVisibility(View.GONE);
				
				for (int i = 0; i < normalViews.length; i++)
					normalViews[i].setVisibility(View.VISIBLE);
				
				setEditMode(false);
				selectedDocs.clear();
			}
			else if (v == confirmButton)
			{
				confirmDialog.show();
			}
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// On no, nothing runs here and edit mode and the selection are kept.
			if (which == AlertDialog.BUTTON_POSITIVE)
			{
				if (selectedDocs.size() > 0)
				{
					ArchiveDeleteTask task = new ArchiveDeleteTask(selectedDocs, progressDialog);
					task.execute(new Void[]{null});
				}
				
				// Reuses the cancel path to restore the normal buttons, leave edit mode and clear
				// the selection.
				onClick(cancelButton);
			}
		}
	}
	
	/**
	 * One holder per tile view, rebound by bind whenever the adapter reuses the view. It stores
	 * the current doc, zipDir and thumb, and its callbacks compare the incoming thumb or download
	 * with these, so callbacks for a doc the view showed earlier are ignored.
	 */
	class ItemViewHolder implements ThumbListener, ZipDownloadListener
	{
		PdfDocumentArchived doc;
		ZipDir zipDir;

		Thumb thumb;
		
		ImageView coverImage;
		ImageView deleteMarkImage;
		TextView progressText;
		TextView detailsText;
		View overlay;
		View newLabel;
		View updateLabel;
		ProgressBar progressBar;
		View coverContainer;
		
		ItemViewHolder(View view)
		{
			coverImage = (ImageView) view.findViewById(R.id.archItemCoverImageView);
			deleteMarkImage = (ImageView) view.findViewById(R.id.archItemDelMarkImageView);
			progressText = (TextView) view.findViewById(R.id.archItemProgressText);
			detailsText = (TextView) view.findViewById(R.id.archItemDetailsTextView);
			overlay = view.findViewById(R.id.archItemOverlay);
			newLabel = view.findViewById(R.id.archItemNewLabel);
			updateLabel = view.findViewById(R.id.archItemUpdateLabel);
			progressBar = (ProgressBar) view.findViewById(R.id.archItemProgressBar);
			coverContainer = view.findViewById(R.id.coverContainer);
		}
		
		void bind(PdfDocumentArchived doc)
		{
			this.doc = doc;
			
			detailsText.setText(
					this.doc.getGroup().getName()
					+ "\n"
					+ mItemDescSdf.format(this.doc.getReleaseDateFull())
					+ " / "
					+ TextUtils.formatSizeToMB(doc.getPdfSize()));
			
			// Requests the cover with the PDF update time as a string and this holder as listener;
			// a null bitmap clears the old cover until thumbAvailable supplies the new one.
			thumb = ThumbsManager.get().getThumb(this.doc.getCoverUrl(false), Long.toString(this.doc.getPdfUpdate().getTime()), this);
			
			Bitmap bmp = thumb.getBitmap();
			
			if (bmp == null)
				coverImage.setImageBitmap(null);
			else
				coverImage.setImageBitmap(bmp);
			
			// Download Status
			zipDir = App.get().getZipDirForDoc(this.doc);
			// Reset first, because only a ready and updated document shows the update label.
			updateLabel.setVisibility(View.INVISIBLE);
			
			switch (zipDir.getStatus())
			{
			case ZipDir.NOT_PRESENT:
				progressText.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				newLabel.setVisibility(View.VISIBLE);
				overlay.setVisibility(View.INVISIBLE);
				deleteMarkImage.setVisibility(View.INVISIBLE);
				coverContainer.setBackgroundResource(R.drawable.pdftest_arch_magazin_bg);
				break;
				
			case ZipDir.DOWNLOADING:
			case ZipDir.DOWNLOAD_QUEUED:
				
				// For a running or queued zip this attaches the holder as listener and seeds the
				// percent text from the current progress.
				ZipDownload z = zipDir.download(true);
				z.setListener(this);
				
				newLabel.setVisibility(View.INVISIBLE);
				progressText.setText(TextUtils.getPercent(z.getProgress(), z.getProgressMax()));
				progressText.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				overlay.setVisibility(View.VISIBLE);
				
				if (mEditCtrl.isEditMode())
				{
					deleteMarkImage.setVisibility(View.VISIBLE);
					deleteMarkImage.setEnabled(mEditCtrl.isSelected(doc));
				}
				else
					deleteMarkImage.setVisibility(View.INVISIBLE);
				
				coverContainer.setBackgroundResource(R.drawable.pdftest_arch_magazin_bg);
				break;
				
			case ZipDir.READY:
				progressText.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				
				if (doc.isUpdated())
				{
					newLabel.setVisibility(View.INVISIBLE);
					updateLabel.setVisibility(View.VISIBLE);
					overlay.setVisibility(View.VISIBLE);
					coverContainer.setBackgroundResource(R.drawable.pdftest_arch_magazin_bg);
				}
				else
				{
					newLabel.setVisibility(View.INVISIBLE);
					overlay.setVisibility(View.INVISIBLE);
					coverContainer.setBackgroundResource(R.drawable.pdftest_arch_magazin_bg_ondevice);
				}
				
				if (mEditCtrl.isEditMode())
				{
					deleteMarkImage.setVisibility(View.VISIBLE);
					deleteMarkImage.setEnabled(mEditCtrl.isSelected(doc));
				}
				else
					deleteMarkImage.setVisibility(View.INVISIBLE);
				break;
			}
		}

		@Override
		public void thumbError(Thumb t, int error)
		{
		}

		@Override
		public boolean thumbAvailable(Thumb t)
		{
			// Identity check, so a holder rebound to another doc ignores an older thumb and
			// returns false.
			if (thumb == t)
			{
				Bitmap bmp = thumb.getBitmap();
				
				if (bmp != null)
					coverImage.setImageBitmap(bmp);
				
				return true;
			}
			
			return false;
		}

		@Override
		public void onZipDownloadError(final ZipDownload download, int error)
		{
			// Moves the view changes onto the UI thread before touching any view.
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (download.getZipDir() == zipDir)
					{
						progressText.setVisibility(View.INVISIBLE);
						progressBar.setVisibility(View.INVISIBLE);
						newLabel.setVisibility(View.VISIBLE);
						
						mGrid.invalidateViews();
					}
				}
			});
		}
		
		@Override
		public void onZipDownloadProgressUpdate(final ZipDownload download, final int progress, final int max)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (download.getZipDir() == zipDir)
					{
						// Example: 40 of 100 shows the percent; 100 of 100 counts as done, hiding
						// the text, clearing the overlay unless in edit mode and switching to the
						// on-device background.
						if (progress < max)
						{
							progressText.setText(TextUtils.getPercent(progress, max));
							progressText.invalidate();
						}
						else
						{
							progressText.setVisibility(View.INVISIBLE);
							
							if (!mEditCtrl.isEditMode())
								overlay.setVisibility(View.INVISIBLE);
							
							coverContainer.setBackgroundResource(R.drawable.pdftest_arch_magazin_bg_ondevice);
							
							overlay.postInvalidate();
						}
						
						progressBar.setMax(download.getProgressMax());
						progressBar.setProgress(download.getProgress());
						progressBar.invalidate();
					}
				}
			});
		}
	}

	/**
	 * Ignores events while detached. For "evAppInitDone" it reports whether the fragment is still
	 * added after handling; other actions return false.
	 */
	@Override
	public boolean uiEvent(String action, Object data)
	{
		if (!isAdded())
			return false;
		
		if (action.equals("evAppInitDone"))
		{
			onApplicationInitDone( (AppState) data );
			return isAdded();
		}
		
		return false;
	}
}
