/*
 * Deletes a set of archived documents off the UI thread. Before the work it shows an optional
 * modal dialog and notifies an optional listener. In the background it updates visibility, drops
 * the documents from the archive and from subscription access, and deletes each document's folder
 * and bookmarks. Afterwards it dismisses the dialog, notifies the listener and posts an event with
 * the documents.
 */
package com.obnomex.p4p;

import android.app.Dialog;

import com.obnomex.events.EV;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.ZipDir;

import java.util.Collection;
import java.util.Vector;

public class ArchiveDeleteTask extends P4PAsyncTask<Void,Void,Void> {

	protected Dialog mModalDialog=null;
	protected ArchiveDeleteTaskListener mListener=null;
	protected Vector<PdfDocument> mTargetDocs;
	protected boolean mKeepDocsVisible;

	@Override
	protected void onPreExecute() {
		if (mModalDialog!=null) mModalDialog.show();
		if (mListener!=null) mListener.deleteTaskStarted(this);
	}
		
	@Override
	protected  Void doInBackground (Void... params ) {
		App.get().archive().setDocsVisibility(mTargetDocs, mKeepDocsVisible);
		if (BookmarksManager.get()!=null) BookmarksManager.get().loadData();
		App.get().archive().removeDocuments(mTargetDocs);
		App.get().abo().revokeLocalDocAccess(mTargetDocs);
		for (int i=0; i<mTargetDocs.size(); i++) {
			// Each document has its own try, so a failing folder or bookmark deletion skips only
			// that document's remaining steps and the loop goes on.
			try{
				PdfDocument doc=mTargetDocs.get(i);
			ZipDir folder=App.get().getZipDirForDoc(doc);
			folder.delete();
				if (BookmarksManager.get()!=null)BookmarksManager.get().removeBookmarksForDoc(doc.getId());
			}catch (Throwable t){}
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if (mModalDialog!=null) mModalDialog.dismiss();
		if (mListener!=null) mListener.deleteTaskFinished(this);
		EV.post("evArchivDeleteTaskDone", mTargetDocs); 
	}

	/**
	 * Dialog constructors leave the listener null and listener constructors leave the dialog null,
	 * so each task uses only one of the two.
	 */
	public ArchiveDeleteTask (Collection<PdfDocument> docs, Dialog dialogFroShowingModal) {
		this(docs,dialogFroShowingModal, false);
	}
	
	public ArchiveDeleteTask (Collection<PdfDocument> docs, Dialog dialogFroShowingModal, boolean keepDocsVisible) {		
		mModalDialog=dialogFroShowingModal;
		// The collection is copied into a new Vector, so later changes to the caller's collection
		// do not affect the task.
		mTargetDocs=new Vector<PdfDocument>(docs);
		mKeepDocsVisible=keepDocsVisible;
	}
	
	public ArchiveDeleteTask (Collection<PdfDocument> docs, ArchiveDeleteTaskListener listener) {
		this(docs,listener,false);
	}
	
	public ArchiveDeleteTask (Collection<PdfDocument> docs, ArchiveDeleteTaskListener listener, boolean keepDocsVisible) {		
		mListener=listener;
		mTargetDocs=new Vector<PdfDocument>(docs);
		mKeepDocsVisible=keepDocsVisible;
	}
	
	
	public interface ArchiveDeleteTaskListener{
		public void deleteTaskStarted(ArchiveDeleteTask task);
		public void deleteTaskFinished(ArchiveDeleteTask task);
	}
	
}
