package com.obnomex.epaper.model;

import android.os.Handler;
import android.os.Looper;

import com.obnomex.epaper.BaseApp;
import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.ProbeAboTask;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.DocAccessFilter;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The regional editions of the app, the selected one, the "Beilage" and "Prospekte" groups.
 * Supplements and brochures belong to the regional issues of the same day and are accessible
 * with any of these issues.
 */
public abstract class BaseRegionModel implements DocAccessFilter {

	private static final String PREF_SELECTED_REGION_GROUP_ID = "prefSelectedRegionGroupId";
	private static final String PREF_PROBE_ABO_MESSAGE_PENDING = "prefProbeAboMessagePending";

	private List<PdfGroup> mRegionGroups = new ArrayList<>();
	private PdfGroup mMainGroup;
	private PdfGroup mBeilageGroup;
	private PdfGroup mProspekteGroup;
	private PdfGroup mSelectedRegionGroup;

	private boolean mProbeAboRunning = false;
	private int mProbeAboTasksPending;
	private boolean mProbeAboActivated;

	// ### the groups of the app's pdf places (aState has its pdf places) ###
	protected abstract List<PdfGroup> findRegionGroups( AppState aState );

	protected abstract PdfGroup findMainGroup( AppState aState );

	protected abstract PdfGroup findBeilageGroup( AppState aState );

	protected abstract PdfGroup findProspekteGroup( AppState aState );

	public void setupRegionals( AppState aState ) {
		// Without pdf places, the previous groups stay as they are.
		if ( aState.getPdfPlaces() == null ) return;

		List<PdfGroup> regionGroups = findRegionGroups( aState );
		// Subclasses may return null, which is stored as an empty list.
		mRegionGroups = regionGroups != null ? regionGroups : new ArrayList<PdfGroup>();
		mMainGroup = findMainGroup( aState );
		mBeilageGroup = findBeilageGroup( aState );
		mProspekteGroup = findProspekteGroup( aState );
		// Must come last, because it reads mRegionGroups and mMainGroup.
		mSelectedRegionGroup = restoreSelectedRegionGroup();
	}

	private PdfGroup restoreSelectedRegionGroup() {
		// -1 means no region has been stored yet.
		int groupId = App.getPreferences().getInt( PREF_SELECTED_REGION_GROUP_ID, -1 );
		for ( PdfGroup group : mRegionGroups ) {
			if ( group.getGroupId() == groupId ) return group;
		}
		// nothing chosen yet: the user has to pick one of several regions (onboarding, menu)
		if ( groupId < 0 && mRegionGroups.size() > 1 && BaseApp.get().supportsMultipleRegions() ) return null;
		// A stored id that no longer matches a region also falls back to the main group, which may
		// be null.
		return mMainGroup;
	}

	public List<PdfGroup> getRegionGroups() {
		return mRegionGroups;
	}

	public PdfGroup getMainGroup() {
		return mMainGroup;
	}

	public PdfGroup getBeilageGroup() {
		return mBeilageGroup;
	}

	public PdfGroup getProspekteGroup() {
		return mProspekteGroup;
	}

	public boolean isMainGroup( PdfGroup aGroup ) {
		return isSameGroup( aGroup, mMainGroup );
	}

	public boolean isBeilage( PdfGroup aGroup ) {
		return isSameGroup( aGroup, mBeilageGroup );
	}

	public boolean isProspekte( PdfGroup aGroup ) {
		return isSameGroup( aGroup, mProspekteGroup );
	}

	private boolean isRegionGroup( PdfGroup aGroup ) {
		for ( PdfGroup group : mRegionGroups ) {
			if ( isSameGroup( aGroup, group ) ) return true;
		}
		return false;
	}

	private static boolean isSameGroup( PdfGroup aGroup, PdfGroup aOther ) {
		return aGroup != null && aOther != null && aGroup.getGroupId() == aOther.getGroupId();
	}

	// #########################################################################
	// ### SELECTED REGION #####################################################
	// #########################################################################
	public PdfGroup getSelectedRegionPdfGroup() {
		return mSelectedRegionGroup;
	}

	public boolean isSelectedRegionPdfGroup( PdfGroup aGroup ) {
		return isSameGroup( aGroup, mSelectedRegionGroup );
	}

	public void setSelectedRegionPdfGroup( PdfGroup aGroup ) {
		mSelectedRegionGroup = aGroup;
		// aGroup must not be null. The preference is written before the listeners are told, so
		// they see the new choice.
		App.editPreferences().putInt( PREF_SELECTED_REGION_GROUP_ID, aGroup.getGroupId() ).apply();
		BaseApp.get().onRegionChanged( this, aGroup );
		EV.post( "evRegionChanged", aGroup );
	}

	// #########################################################################
	// ### DOCUMENTS OF AN ISSUE ###############################################
	// #########################################################################

	/** the issue of the selected region released the same day as a regional issue, null if there is none */
	public PdfDocument getRegionalDocument( PdfDocument aDoc ) {
		// Only issues of a region group count. Returns null when the selected region has no issue
		// that day.
		if ( aDoc == null || mSelectedRegionGroup == null || !isRegionGroup( aDoc.getGroup() ) ) return null;
		return mSelectedRegionGroup.getDocumentByDate( aDoc.getReleaseDateFull() );
	}

	/** the regional issues a supplement or brochure belongs to (same release day) */
	public List<PdfDocument> getParentDocs( PdfDocument aDoc ) {
		List<PdfDocument> parents = new ArrayList<>();
		if ( aDoc == null ) return parents;
		for ( PdfGroup group : mRegionGroups ) {
			PdfDocument parent = group.getDocumentByDate( aDoc.getReleaseDateFull() );
			if ( parent != null ) parents.add( parent );
		}
		return parents;
	}

	public List<PdfDocument> getBeilagenDocs( PdfDocument aIssue ) {
		return getDocsOfIssue( mBeilageGroup, aIssue );
	}

	public List<PdfDocument> getProspekteDocs( PdfDocument aIssue ) {
		return getDocsOfIssue( mProspekteGroup, aIssue );
	}

	private static List<PdfDocument> getDocsOfIssue( PdfGroup aGroup, PdfDocument aIssue ) {
		List<PdfDocument> docs = new ArrayList<>();
		if ( aGroup == null || aIssue == null ) return docs;
		// getAllDocumentsByDate may return null, but the result is always a new list.
		List<PdfDocument> sameDay = aGroup.getAllDocumentsByDate( aIssue.getReleaseDateFull() );
		if ( sameDay != null ) docs.addAll( sameDay );
		return docs;
	}

	/** the issue of a later day is already out (published the evening before) */
	public boolean isEarlyEdition( PdfDocumentArchived aDoc ) {
		// Compares with the start of today in Settings time: a document dated tomorrow counts, one
		// dated today does not.
		return aDoc != null && aDoc.getReleaseDateFull() != null
				&& aDoc.getReleaseDateFull().after( DateUtils.normalizeToDayStart( Settings.get().getTime() ) );
	}

	// #########################################################################
	// ### DOC ACCESS: supplements and brochures come with their issue #########
	// #########################################################################
	private PdfDocument findAccessibleParent( PdfDocument aDoc ) {
		// Only supplements and brochures inherit access. Any other document gets null, so this
		// filter grants it nothing.
		if ( aDoc == null || ( !isBeilage( aDoc.getGroup() ) && !isProspekte( aDoc.getGroup() ) ) ) return null;
		AboModel abo = App.get().abo();
		for ( PdfDocument parent : getParentDocs( aDoc ) ) {
			// The first accessible parent in region order wins, and its products are reported.
			if ( abo.hasDocAccess( parent ) ) return parent;
		}
		return null;
	}

	@Override
	public boolean hasDocAccess( PdfDocument aDoc ) {
		return findAccessibleParent( aDoc ) != null;
	}

	@Override
	public String[] getDocAccessProducts( PdfDocument aDoc ) {
		PdfDocument parent = findAccessibleParent( aDoc );
		// Returns an empty array, never null.
		if ( parent == null ) return new String[0];
		return App.get().abo().getDocAccessProducts( parent );
	}

	// #########################################################################
	// ### PROBE ABO ###########################################################
	// #########################################################################
	public boolean probeAboMessagePending() {
		return App.getPreferences().getBoolean( PREF_PROBE_ABO_MESSAGE_PENDING, false );
	}

	public void setProbeAboMessagePending( boolean aPending ) {
		App.editPreferences().putBoolean( PREF_PROBE_ABO_MESSAGE_PENDING, aPending ).apply();
	}

	/**
	 * Starts the probe abo of the regions that offer one when the user can not read their latest issue yet;
	 * posts "evProbeAboFinished" when the check is done.
	 */
	public synchronized void setupProbeAbo( AboModel aAboModel ) {
		// mProbeAboRunning blocks a second run until every task has reported back.
		if ( aAboModel == null || mProbeAboRunning || App.get().shouldHideProbeAbo() ) return;

		final List<PdfGroup> probeGroups = new ArrayList<>();
		Set<Integer> probedIds = new HashSet<>();
		for ( PdfGroup group : mRegionGroups ) {
			// Skips regions that have no probe product, no probe days, no issue, or an issue that
			// is already readable.
			if ( group.getProbeAboProduct( true ) == null || group.getProperties().getProbeAboDays() <= 0
					|| group.getLatestDoc() == null || aAboModel.hasDocAccess( group.getLatestDoc() ) ) continue;
			// the probe abo is bought on the main group of a subgroup
			if ( probedIds.add( group.getParentGroupIdOrSelfId() ) ) probeGroups.add( group );
		}
		if ( probeGroups.isEmpty() ) return;

		mProbeAboRunning = true;
		// onProbeAboDone counts this down, and the last result finishes the run.
		mProbeAboTasksPending = probeGroups.size();
		mProbeAboActivated = false;
		// The tasks are started on the main thread.
		new Handler( Looper.getMainLooper() ).post( new Runnable() {
			@Override
			public void run() {
				// the probe request needs the main json of the app state
				if ( App.get().getState() == null || App.get().getState().getMainJSON() == null ) {
					// Clears the flag so a later call can try again. No task runs in this case.
					synchronized ( BaseRegionModel.this ) {
						mProbeAboRunning = false;
					}
					return;
				}
				for ( final PdfGroup group : probeGroups ) {
					AboProduct product = group.getProbeAboProduct( true );
					new ProbeAboTask( group, null, new ProbeAboTask.ProbeAboResultListener() {
						@Override
						public void probeAboTaskDone( Platform.PlatformResult<Platform.ProbeAboResult> aResult ) {
							onProbeAboDone( group, aResult );
						}
					} ).execute( product.getProductId() );
				}
			}
		} );
	}

	private void onProbeAboDone( PdfGroup aGroup, Platform.PlatformResult<Platform.ProbeAboResult> aResult ) {
		if ( aResult != null && aResult.comStatus && aResult.result != null && aResult.result.status ) {
			App.get().finalizeProbeAboSuccess( aGroup.getLatestDoc(), aResult.result, false );
			mProbeAboActivated = true;
		}
		// Every result except the last returns here.
		if ( --mProbeAboTasksPending > 0 ) return;

		// Any successful probe hides further probe offers and marks the message as pending.
		if ( mProbeAboActivated ) {
			App.get().setShouldHideProbeAbo( true );
			setProbeAboMessagePending( true );
			App.get().fireDocAccessUpdated();
		}
		synchronized ( this ) {
			mProbeAboRunning = false;
		}
		// Posted once per run, after the flag is cleared, so listeners can start a new run.
		EV.post( "evProbeAboFinished", null );
	}
}
