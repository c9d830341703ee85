/*
 * Shows archived PDF documents in three filterable sections plus a fourth section that hosts a
 * BookmarksFragment child, and lets the user mark and delete entries. A section button calls
 * selectContentType, which pushes that section's static TMGSFilter into the TMGSFilterController
 * and calls reloadContent. reloadContent gathers merged archive documents inside the filter's
 * groups and date range and hands them to DocumentAdapter, which applies the filter's selected
 * option and sorts them. When the app has the Sollazo widget and the supplements section is
 * active, a SollazoAdapter listing offline brochures takes DocumentAdapter's place. Edit mode
 * exists only as the done button's visibility; marks collect in two sets that the done button,
 * after a confirmation popup, passes to CustomArchiveDeleteTask. Section and edit mode survive
 * view recreation through savedState, and filters can be kept in shared preferences once the user
 * agrees.
 */
package com.obnomex.epaper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.base.BaseFragment;
import com.obnomex.epaper.gui.PdfDocumentViewHolder;
import com.obnomex.epaper.model.BaseRegionModel;
import com.obnomex.epaper.model.GA;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ArchiveDeleteTask;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.tmgs.TMGSBookmark;
import com.obnomex.p4p.tmgs.TMGSFilter;
import com.obnomex.p4p.tmgs.TMGSFilterController;
import com.obnomex.p4p.tmgs.TMGSFilterControllerDataProvider;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.util.DateUtils;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.thumbs.ThumbsManager;

import de.sollazo.weekliwebwidgets.services.WISBrochureDocument;
import de.sollazo.weekliwebwidgets.services.WISBrochureService;
import de.sollazo.weekliwebwidgets.services.WISDefinitions;
import de.sollazo.weekliwebwidgets.services.WISPublicationDocument;
import de.sollazo.weekliwebwidgets.services.WISPublicationService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The fragment is its own click listener for every section and edit button, receives EV events, is
 * notified when a delete task ends, and gets filter changes from the TMGSFilterController it
 * creates in onCreateView.
 */
public class ArchiveFragment extends BaseFragment implements
        View.OnClickListener,
        EvReceiver,
        ArchiveDeleteTask.ArchiveDeleteTaskListener, TMGSFilterController.Callback {
    /**
     * ACTION_SHOW_MERKZETTEL and ACTION_SHOW_ARCHIVE are the values read from the EXTRA_ACTION
     * argument, either in setArguments or in onResume. The extra is removed once handled, so each
     * request switches the section only once.
     */
    public static final String ACTION_SHOW_MERKZETTEL = "showMerkzettel";
    public static final String ACTION_SHOW_ARCHIVE = "showArchive";
    public static final String EXTRA_ACTION = "extraAction";
    /**
     * Keys of the bundle built by saveState and read back in onCreateView.
     */
    private static final String EXTRA_SECTION = "section";
    private static final String EXTRA_EDIT_MODE = "editMode";

    /**
     * Section codes stored under EXTRA_SECTION and passed to getMinAvailableDate. Only the first
     * three have a filter; SECTION_MERKZETTEL shows the child fragment instead of the list.
     */
    private static final int SECTION_ISSUES = 0;
    private static final int SECTION_BEILAGE = 1;
    private static final int SECTION_SUPPLEMENTS = 2;
    private static final int SECTION_MERKZETTEL = 3;

    /**
     * One filter per list section. They are static, so they outlive a fragment instance.
     * resetFilters fills them, onFiltersChanged replaces the active one, and selectContentType
     * hands the matching one to the controller.
     */
    private static TMGSFilter mIssuesFilter;
    private static TMGSFilter mBeilageFilter;
    private static TMGSFilter mSupplementsFilter;

    /**
     * The parser reads the first ten characters of a brochure validity string in the pattern
     * yyyy-MM-dd. The formatter writes a short German weekday followed by day and month for the
     * row text.
     */
    private static SimpleDateFormat mSollazoDateParser = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
    private static SimpleDateFormat mSollazoDateFormatter = new SimpleDateFormat("EE dd.MM.", Locale.GERMAN);

    /**
     * Given to DocumentAdapter while the Sollazo adapter is shown, so its documents list is empty
     * and select-all marks no hidden PDF documents.
     */
    private final List<PdfDocument> mEmptyListOfIssues = new ArrayList<>();

    private View mIssuesButton, mBeilageButton, mSupplementsButton, mMerkzettelButton;
    private View mOptionsHeader;
    private RecyclerView mArchiveRecyclerView;
    private DocumentAdapter mArchiveAdapter;
    private SollazoAdapter mSollazoAdapter;
    private BookmarksFragment mMerkzettelFragment;
    private TextView mEmptyViewInfoText;
    private View mEmptyView, mDateFilterBtn, mIssuesFilterBtn, mOptionsFilterBtn, mEditButton,
            mEditCenteredButton, mEditSelectAllButton, mEditCancelButton, mEditDoneButton;
    /**
     * Holds the section and edit mode captured in onDestroyView, so the next onCreateView can
     * restore them. onCreateView clears it after use.
     */
    private Bundle savedState = null;

    /**
     * mMarkedForDelete collects documents ticked in edit mode, and mSupplementIdsMarkedForDelete
     * collects brochure ids. Both are cleared whenever edit mode is entered or left without
     * deleting.
     */
    private HashSet<PdfDocument> mMarkedForDelete = new HashSet<>();
    private HashSet<Integer> mSupplementIdsMarkedForDelete = new HashSet<>();
    private TMGSFilterController mFilterController;
    /**
     * Set by resetFilters(true) and consumed in onResume, where the bookmarks fragment gets a
     * fresh default filter.
     */
    private boolean shouldResetMerkzettel = false;

    /**
     * Created lazily in onCreateView from a string resource with the default locale, and shared by
     * every ArchiveDocumentViewHolder for its date text.
     */
    static SimpleDateFormat simpleDateFormat;

    public ArchiveFragment() {
        super();
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);

        // Arguments can arrive while the fragment is already on screen. Only then is the action
        // applied here; otherwise onResume picks it up from getArguments().
        if (getView() != null && isVisible()) {
            if (args != null && args.getString(EXTRA_ACTION) != null) {
                if (args.getString(EXTRA_ACTION).equals(ACTION_SHOW_MERKZETTEL))
                    selectContentType(mMerkzettelButton);
                else if (args.getString(EXTRA_ACTION).equals(ACTION_SHOW_ARCHIVE))
                    selectContentType(mIssuesButton);
                // getArguments() returns the bundle just stored by super.setArguments, so removing
                // the extra here stops onResume from applying it a second time.
                getArguments().remove(EXTRA_ACTION);
            }
        }
    }

    /**
     * Starts from the current time and keeps the earliest release date among the merged documents
     * of the section's groups. For example, documents released 3 and 10 days ago give the one from
     * 10 days ago, and no documents gives now. For SECTION_BEILAGE and SECTION_SUPPLEMENTS a
     * document only counts when getParentDocs returns a non-empty list. Any exception from that
     * lookup skips the document. Other section codes return the current time.
     */
    private Date getMinAvailableDate(int contentType) {
        Date ret = new Date();
        if (contentType == SECTION_ISSUES) {
            for (PdfGroup mGroup : BaseApp.get().regionModel().getRegionGroups()) {
                if (mGroup != null) {
                    for (PdfDocument mDoc : App.get().archive().getDocumentsMerged(mGroup, mGroup.getDocuments(), true, null)) {
                        if (mDoc.getReleaseDateFull().before(ret)) {
                            ret = mDoc.getReleaseDateFull();
                        }
                    }
                }
            }
        } else if (contentType == SECTION_BEILAGE) {
            PdfGroup mGroup = BaseApp.get().regionModel().getBeilageGroup();
            if (mGroup != null) {
                for (PdfDocument mDoc : App.get().archive().getDocumentsMerged(mGroup, mGroup.getDocuments(), true, null)) {
                    if (mDoc.getReleaseDateFull().before(ret)) {
                        try {
                            List<PdfDocument> parentDocs = BaseApp.get().regionModel().getParentDocs(mDoc);
                            if(parentDocs != null && !parentDocs.isEmpty()) {
                                ret = mDoc.getReleaseDateFull();
                            }
                        } catch (Throwable e) {
                        }
                    }
                }
            }
        } else if (contentType == SECTION_SUPPLEMENTS) {
            PdfGroup mGroup = BaseApp.get().regionModel().getProspekteGroup();
            if (mGroup != null) {
                for (PdfDocument mDoc : App.get().archive().getDocumentsMerged(mGroup, mGroup.getDocuments(), true, null)) {
                    if (mDoc.getReleaseDateFull().before(ret)) {
                        try {
                            List<PdfDocument> parentDocs = BaseApp.get().regionModel().getParentDocs(mDoc);
                            if(parentDocs != null && !parentDocs.isEmpty()) {
                                ret = mDoc.getReleaseDateFull();
                            }
                        } catch (Throwable e) {
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Rebuilds the visible list for the active section from the current filter. It returns early
     * until onResume has created mArchiveAdapter, or while the controller has no filter yet.
     */
    private void reloadContent() {
        if (mArchiveAdapter == null || mFilterController.getCurrentFilter() == null) return;
        boolean isAllowPlainDocHandling = true;
        // With the Sollazo widget, the supplements section lists offline brochures instead of
        // archive documents. The empty view and the options header are driven by the brochure
        // count, and the document path below is skipped.
        if (BaseApp.get().hasSollazoWidget() && mSupplementsButton.isActivated()) {
            if (mSollazoAdapter == null)
                mSollazoAdapter = new SollazoAdapter();

            mArchiveRecyclerView.setAdapter(mSollazoAdapter);
            mArchiveAdapter.setDocuments(mEmptyListOfIssues);
            mSollazoAdapter.loadSollazoSupplements();

            setOptionsVisibility((mSollazoAdapter.getItemCount() > 0));
            mEmptyViewInfoText.setText(getString(R.string.archive_empty_prospekte));
            mEmptyView.setVisibility(mSollazoAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
            return;
        }
        mArchiveRecyclerView.setAdapter(mArchiveAdapter);
        // The group ids matter only for the issues section; the date range applies to all three
        // list sections.
        List<Integer> selectedGroupIds = mFilterController.getCurrentFilter().getSelectedPdfGroupsIds();
        Date startDate = mFilterController.getCurrentFilter().getStartDate();
        Date endDate = mFilterController.getCurrentFilter().getEndDate();
        List<PdfDocument> list = new ArrayList<>();
        ArchiveModel mgr = App.get().archive();
        if (mIssuesButton.isActivated()) {
            List<PdfGroup> mGroups = new ArrayList<>();
            // The region groups are copied into a new list, so a null from getRegionGroups just
            // gives no issues instead of failing the loop.
            if (BaseApp.get().regionModel().getRegionGroups() != null)
                mGroups.addAll(BaseApp.get().regionModel().getRegionGroups());
            for (PdfGroup mGroup : mGroups) {
                if (mGroup != null && selectedGroupIds.contains(mGroup.getGroupId())) {
                    for (PdfDocument mDoc : mgr.getDocumentsMerged(mGroup, mGroup.getDocuments(), true, null)) {
                        // The range is inclusive at both ends. A document released exactly at
                        // startDate or endDate passes, because before() and after() are both false
                        // for equal dates.
                        if (!mDoc.getReleaseDateFull().before(startDate) && !mDoc.getReleaseDateFull().after(endDate))
                            list.add(mDoc);
                    }
                }
            }
        } else if (mBeilageButton.isActivated()) {
            PdfGroup mGroup = BaseApp.get().regionModel().getBeilageGroup();
            if (mGroup != null) {
                for (PdfDocument mDoc : mgr.getDocumentsMerged(mGroup, mGroup.getDocuments(), true, null)) {
                    if (!mDoc.getReleaseDateFull().before(startDate) && !mDoc.getReleaseDateFull().after(endDate)) {
                        try {
                            List<PdfDocument> parentDocs = BaseApp.get().regionModel().getParentDocs(mDoc);
                            // A Beilage is listed only when getParentDocs finds at least one
                            // parent. If the lookup throws, that Beilage is left out quietly.
                            if(parentDocs != null && !parentDocs.isEmpty()) {
                                list.add(mDoc);
                            }
                        } catch (Throwable e) {
                        }
                    }
                }
            }
        } else if (mSupplementsButton.isActivated()) {
            PdfGroup mGroup = BaseApp.get().regionModel().getProspekteGroup();
            if (mGroup != null) {
                for (PdfDocument mDoc : mgr.getDocumentsMerged(mGroup, mGroup.getDocuments(), true, null)) {
                    if (!mDoc.getReleaseDateFull().before(startDate) && !mDoc.getReleaseDateFull().after(endDate)) {
                        list.add(mDoc);
                    }
                }
            }
        } else {
            // Reached when the bookmarks section is active. The adapter still gets the empty list,
            // but the empty view is left as it is, because the child fragment is shown instead.
            isAllowPlainDocHandling = false;
        }

        // The options header is only switched on here. selectContentType hides it first, so it
        // stays hidden for a section with no results.
        if (!list.isEmpty())
            setOptionsVisibility(true);
        mArchiveAdapter.setDocuments(list);
        if (isAllowPlainDocHandling) {
            if (mArchiveAdapter.getItemCount() == 0) {
                mEmptyView.setVisibility(View.VISIBLE);
                mEmptyViewInfoText.setText(getString(R.string.archive_empty));
            } else {
                mEmptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This method saves the filter to preferences
     */
    private void saveFilter(TMGSFilter filter) {
        // The JSON string goes under one preference key per section, picked by the active button.
        // With the bookmarks section active no key is written, but apply() still runs.
        String filterString = filter.toJSONObject().toString();
        SharedPreferences.Editor mEditor = App.editPreferences();
        if (mIssuesButton.isActivated())
            mEditor.putString("prefStoreFilterZeitung", filterString);
        else if (mBeilageButton.isActivated())
            mEditor.putString("prefStoreFilterBeilage", filterString);
        else if (mSupplementsButton.isActivated())
            mEditor.putString("prefStoreFilterProspekte", filterString);
        mEditor.apply();
    }

    /**
     * If no section button is active, no section is written and onCreateView falls back to
     * SECTION_ISSUES. Edit mode is read from the done button's visibility.
     */
    private Bundle saveState() {
        Bundle bundle = new Bundle();
        if (mIssuesButton.isActivated())
            bundle.putInt(EXTRA_SECTION, SECTION_ISSUES);
        else if (mBeilageButton.isActivated())
            bundle.putInt(EXTRA_SECTION, SECTION_BEILAGE);
        else if (mSupplementsButton.isActivated())
            bundle.putInt(EXTRA_SECTION, SECTION_SUPPLEMENTS);
        else if (mMerkzettelButton.isActivated())
            bundle.putInt(EXTRA_SECTION, SECTION_MERKZETTEL);

        bundle.putBoolean(EXTRA_EDIT_MODE, isEditMode());

        return bundle;
    }

    private void selectContentType(View buttonToActivate) {
        // Selecting the section that is already active does nothing, so it neither resets the
        // filter nor reloads the list.
        if (buttonToActivate.isActivated()) {
            return;
        }

        // Exactly one section button is activated at a time. The other methods find the section by
        // reading these activated flags.
        mIssuesButton.setActivated(false);
        mBeilageButton.setActivated(false);
        mSupplementsButton.setActivated(false);
        mMerkzettelButton.setActivated(false);

        buttonToActivate.setActivated(true);
        // Hidden until reloadContent finds results for the new section.
        setOptionsVisibility(false);

        if (buttonToActivate == mMerkzettelButton) {
            mMerkzettelFragment.getView().setVisibility(View.VISIBLE);
            mArchiveRecyclerView.setVisibility(View.GONE);
        } else {
            mMerkzettelFragment.getView().setVisibility(View.GONE);
            mArchiveRecyclerView.setVisibility(View.VISIBLE);

            // The issues filter button exists only for the issues section. In edit mode it is
            // INVISIBLE rather than GONE, so updateOptionsFilterButton still sees it as present.
            if (buttonToActivate == mIssuesButton)
                mIssuesFilterBtn.setVisibility(isEditMode() ? View.INVISIBLE : View.VISIBLE);
            else
                mIssuesFilterBtn.setVisibility(View.GONE);

            updateOptionsFilterButton();

            // The chosen section's static filter is handed to the controller before reloadContent,
            // which reads it back through getCurrentFilter().
            if (buttonToActivate == mIssuesButton)
                mFilterController.setFilter(mIssuesFilter, false);
            else if (buttonToActivate == mBeilageButton)
                mFilterController.setFilter(mBeilageFilter, false);
            else if (buttonToActivate == mSupplementsButton)
                mFilterController.setFilter(mSupplementsFilter, false);
            reloadContent();
        }

        // Reapplies the current edit mode, so the edit and filter buttons match the new section.
        // For example, the supplements section with the Sollazo widget swaps in the centered edit
        // button.
        setEditMode(isEditMode());
    }

    /**
     * Places the options button relative to the others through its ConstraintLayout horizontal
     * bias. With the issues button GONE it is centered at 0.5. Otherwise it mirrors the date
     * button around the issues button: date 0.1 and issues 0.5 give 2 × 0.5 − 0.1 = 0.9.
     */
    private void updateOptionsFilterButton() {
        if (mIssuesFilterBtn.getVisibility() == View.GONE) {
            ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) mOptionsFilterBtn.getLayoutParams();
            params2.horizontalBias = 0.5f;
            mOptionsFilterBtn.setLayoutParams(params2);
        } else {
            ConstraintLayout.LayoutParams params1 = (ConstraintLayout.LayoutParams) mDateFilterBtn.getLayoutParams();
            ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) mOptionsFilterBtn.getLayoutParams();
            params2.horizontalBias = 2 * ((ConstraintLayout.LayoutParams) mIssuesFilterBtn.getLayoutParams()).horizontalBias - params1.horizontalBias;
            mOptionsFilterBtn.setLayoutParams(params2);
        }
        mOptionsFilterBtn.requestLayout();
    }

    @Override
    public void deleteTaskStarted(ArchiveDeleteTask task) {

    }

    @Override
    public void deleteTaskFinished(ArchiveDeleteTask task) {
        mMarkedForDelete.clear();
        setEditMode(false);
        mArchiveAdapter.notifyDataSetChanged();
    }

    /**
     * There is no separate edit-mode flag. The done button is VISIBLE only after
     * setEditMode(true), so this reads the state from it, and it needs the views from
     * onCreateView.
     */
    public boolean isEditMode() {
        return mEditDoneButton.getVisibility() == View.VISIBLE;
    }

    public boolean isMerzettelDisplayed() {
        // Safe to call before the view exists, because it checks the button for null.
        return mMerkzettelButton != null  && mMerkzettelButton.isActivated();
    }

    @Override
    public void onClick(View v) {
        if (v == mIssuesButton) {
            selectContentType(mIssuesButton);
        } else if (v == mBeilageButton) {
            selectContentType(mBeilageButton);
        } else if (v == mSupplementsButton) {
            selectContentType(mSupplementsButton);
        } else if (v == mMerkzettelButton) {
            selectContentType(mMerkzettelButton);
        } else if (v == mEditButton || v == mEditCenteredButton) {
            mMarkedForDelete.clear();
            setEditMode(true);
            mArchiveAdapter.notifyDataSetChanged();

            if (BaseApp.get().hasSollazoWidget()) {
                mSupplementIdsMarkedForDelete.clear();
                if (mSollazoAdapter != null)
                    mSollazoAdapter.notifyDataSetChanged();
            }
            BaseApp.get().getGA().trackEvent("buttonClick", isMerzettelDisplayed() ? "Merkzettel" : "Meine Ausgaben", "Bearbeiten", null);
        } else if (v == mEditCancelButton) {
            mMarkedForDelete.clear();
            setEditMode(false);
            mArchiveAdapter.notifyDataSetChanged();

            if (BaseApp.get().hasSollazoWidget()) {
                mSupplementIdsMarkedForDelete.clear();
                if (mSollazoAdapter != null)
                    mSollazoAdapter.notifyDataSetChanged();
            }
        } else if (v == mEditDoneButton) {
            // With nothing marked, done just leaves edit mode. Otherwise a confirmation popup
            // decides: "no" discards the marks, and "yes" starts the deletion.
            if (mMarkedForDelete.size() > 0 || mSupplementIdsMarkedForDelete.size() > 0) {
                BaseApp.get().popups().newMsg(R.string.archive_edit_question).setNegativeBtn(getString(R.string.nein), new Runnable() {
                    @Override
                    public void run() {
                        mMarkedForDelete.clear();
                        setEditMode(false);
                        mArchiveAdapter.notifyDataSetChanged();

                        if (BaseApp.get().hasSollazoWidget()) {
                            mSupplementIdsMarkedForDelete.clear();
                            if (mSollazoAdapter != null)
                                mSollazoAdapter.notifyDataSetChanged();
                        }
                    }
                }).setPositiveBtn(getString(R.string.ja), new Runnable() {
                    @Override
                    public void run() {
                        // Each marked document gives one tracking label, joined with "|". Labels a
                        // and b give "a|b", which goes into the tracking event.
                        List<String> tracking = new ArrayList<>();
                        Iterator<PdfDocument> it = mMarkedForDelete.iterator();
                        while (it.hasNext()) {
                            tracking.add(GA.getDocumentTrackingLabel(it.next()));
                        }
                        String joined = TextUtils.join("|", tracking);

                        // The task gets the mark sets themselves, and its constructor keeps the
                        // supplement id collection it is given. Edit mode stays on until
                        // deleteTaskFinished switches it off.
                        new CustomArchiveDeleteTask(mMarkedForDelete, mSupplementIdsMarkedForDelete, ArchiveFragment.this, true).execute((Void) null);
                        BaseApp.get().getGA().trackEvent("buttonClick", isMerzettelDisplayed() ? "Merkzettel" : "Meine Ausgaben", "Löschen", joined);
                    }
                }).show(getActivity());
            } else {
                mMarkedForDelete.clear();
                setEditMode(false);
                mArchiveAdapter.notifyDataSetChanged();

                if (BaseApp.get().hasSollazoWidget()) {
                    mSupplementIdsMarkedForDelete.clear();
                    if (mSollazoAdapter != null)
                        mSollazoAdapter.notifyDataSetChanged();
                }
            }
        } else if (v == mEditSelectAllButton) {
            // Replaces the marks with every row DocumentAdapter holds after its option filter.
            // When a Sollazo adapter exists, it also marks every loaded brochure id.
            mMarkedForDelete.clear();
            mMarkedForDelete.addAll(mArchiveAdapter.documents);
            mArchiveAdapter.notifyDataSetChanged();
            if (BaseApp.get().hasSollazoWidget()) {
                if (mSollazoAdapter != null) {
                    mSupplementIdsMarkedForDelete.clear();
                    for (WISBrochureDocument supplementDoc : mSollazoAdapter.mSupplements) {
                        mSupplementIdsMarkedForDelete.add(supplementDoc.getId());
                    }
                    mSollazoAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Built once and kept in a static field, so the date format string is read only on the
        // first onCreateView.
        if (simpleDateFormat == null)
            simpleDateFormat = new SimpleDateFormat(getString(R.string.archive_date_format), Locale.getDefault());

        View rootView = inflater.inflate(R.layout.archive_fragment, container, false);

        mIssuesButton = rootView.findViewById(R.id.archive_issuesButton);
        mIssuesButton.setOnClickListener(this);

        mBeilageButton = rootView.findViewById(R.id.archive_beilageButton);
        mBeilageButton.setOnClickListener(this);

        mSupplementsButton = rootView.findViewById(R.id.archive_supplementsButton);
        mSupplementsButton.setOnClickListener(this);

        mMerkzettelButton = rootView.findViewById(R.id.archive_merkzettelButton);
        mMerkzettelButton.setOnClickListener(this);

        mOptionsHeader = rootView.findViewById(R.id.tmgsOptionsHeader);

        mArchiveRecyclerView = rootView.findViewById(R.id.archive_archiveRecyclerView);

        // The bookmarks section is this child fragment from the layout. selectContentType toggles
        // between its view and the RecyclerView.
        mMerkzettelFragment = (BookmarksFragment) getChildFragmentManager().findFragmentById(R.id.archive_merkzettelFragment);

        mEmptyView = rootView.findViewById(R.id.archive_emptyLayout);
        mEmptyViewInfoText = rootView.findViewById(R.id.archive_emptyLayout_infoText);

        mDateFilterBtn = rootView.findViewById(R.id.tmgsFilterBtnDates);
        mIssuesFilterBtn = rootView.findViewById(R.id.tmgsFilterBtnIssues);
        mOptionsFilterBtn = rootView.findViewById(R.id.tmgsFilterBtnOptions);

        mEditButton = rootView.findViewById(R.id.archive_editButton);
        mEditButton.setOnClickListener(this);

        mEditCenteredButton = rootView.findViewById(R.id.archive_editButton_centered);
        mEditCenteredButton.setOnClickListener(this);

        mEditCancelButton = rootView.findViewById(R.id.archive_editCancelButton);
        mEditCancelButton.setOnClickListener(this);

        mEditDoneButton = rootView.findViewById(R.id.archive_editDoneButton);
        mEditDoneButton.setOnClickListener(this);

        mEditSelectAllButton = rootView.findViewById(R.id.archive_editSelectAllButton);
        mEditSelectAllButton.setOnClickListener(this);

        // The controller is built on the root view and reports filter changes back through
        // onFiltersChanged.
        mFilterController = new TMGSFilterController((ViewGroup) rootView, ArchiveFragment.this);

        mFilterController.setTMGSFilterControllerDataProvider(new TMGSFilterControllerDataProvider() {
            @Override
            public List<PdfGroup> getSearchablePdfGroups() {
                return BaseApp.get().regionModel().getRegionGroups();
            }

            @Override
            public Date getMinSearchDate() {
                Date ret = new Date();
                for (PdfGroup mGroup : BaseApp.get().regionModel().getRegionGroups()) {
                    if (mGroup != null) {
                        for (PdfDocument mDoc : App.get().archive().getDocumentsMerged(mGroup, mGroup.getDocuments(), true, null)) {
                            if (mDoc.getReleaseDateFull().before(ret)) {
                                ret = mDoc.getReleaseDateFull();
                            }
                        }
                    }
                }
                return ret;
            }

            // The upper date bound and the range-limit parameter come from the TMGSManager app
            // callback, not from archive data.
            @Override
            public Date getMaxSearchDate() {
                return TMGSManager.get().getAppCallback().getMaxSearchDate();
            }

            @Override
            public String getSelectableDateRangeLimitParam() {
                return TMGSManager.get().getAppCallback().getSelectableDateRangeLimitParam();
            }
        });

        // Fills the static filters without clearing them first. Filters stored in preferences
        // still take over when storing is switched on.
        resetFilters(false);

        // The in-memory savedState from onDestroyView wins. The instance-state bundle is used only
        // after the fragment itself was recreated.
        if (savedInstanceState != null && this.savedState == null) {
            this.savedState = savedInstanceState.getBundle("savedBundle");
        }

        if (savedState != null) {
            // A bundle without a section falls back to the issues section.
            switch (savedState.getInt(EXTRA_SECTION, SECTION_ISSUES)) {
                case SECTION_ISSUES:
                    selectContentType(mIssuesButton);
                    break;
                case SECTION_BEILAGE:
                    selectContentType(mBeilageButton);
                    break;
                case SECTION_SUPPLEMENTS:
                    selectContentType(mSupplementsButton);
                    break;
                case SECTION_MERKZETTEL:
                    selectContentType(mMerkzettelButton);
                    break;
            }
            // Edit mode is applied after the section, so the button set matches the restored
            // section.
            setEditMode(savedState.getBoolean(EXTRA_EDIT_MODE, false));
        } else {
            setEditMode(false);
        }
        // Cleared so a later onCreateView without a matching onDestroyView does not restore old
        // state.
        savedState = null;

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Taken after super.onDestroyView, while the view fields still point at the old buttons,
        // so their activated and visibility state can still be read.
        savedState = saveState();
    }

    @Override
    public void onFiltersChanged(final TMGSFilter filter) {
        // The new filter replaces the active section's static filter, so switching away and back
        // keeps it.
        if (mIssuesButton.isActivated())
            mIssuesFilter = filter;
        else if (mBeilageButton.isActivated())
            mBeilageFilter = filter;
        else if (mSupplementsButton.isActivated())
            mSupplementsFilter = filter;

        // The first filter change, with storing off and no popup shown yet, asks once whether
        // filters should be kept. The "shown" flag is written at once, whatever the answer, so the
        // question never repeats. Answering yes turns storing on and saves this filter. After
        // that, each change is saved.
        boolean mShowDialog = App.getPreferences().getBoolean("prefStoreFilterPopupShowed", false);
        boolean mStoreFilter = App.getPreferences().getBoolean("prefStoreFilter", false);

        if (!mStoreFilter && !mShowDialog) {
            // One editor serves both the immediate flag write and the later write from the popup's
            // yes button, and each path calls apply() itself.
            final SharedPreferences.Editor mEditor = App.editPreferences();
            BaseApp.get().popups().newMsg(R.string.storeFilter_popupMsg)
                    .setTitle(R.string.storeFilter_popupTitle)
                    .setNegativeBtn(getString(R.string.nein), null)
                    .setPositiveBtn(getString(R.string.ja), new Runnable() {
                        @Override
                        public void run() {
                            mEditor.putBoolean("prefStoreFilter", true);
                            mEditor.apply();
                            saveFilter(filter);
                        }
                    }).show(getActivity());
            mEditor.putBoolean("prefStoreFilterPopupShowed", true);
            mEditor.apply();
        } else if (mStoreFilter)
            saveFilter(filter);

        reloadContent();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter is created here rather than in onCreateView. Until the first resume,
        // reloadContent returns early, and a recreated view gets the existing adapter back.
        if (mArchiveAdapter == null)
            mArchiveAdapter = new DocumentAdapter();
        if (mArchiveRecyclerView.getAdapter() == null)
            mArchiveRecyclerView.setAdapter(mArchiveAdapter);

        // Handles an action that arrived through setArguments while the fragment was not visible,
        // then removes it.
        if (getArguments() != null && getArguments().getString(EXTRA_ACTION) != null) {
            if (getArguments().getString(EXTRA_ACTION).equals(ACTION_SHOW_MERKZETTEL))
                selectContentType(mMerkzettelButton);
            else if (getArguments().getString(EXTRA_ACTION).equals(ACTION_SHOW_ARCHIVE))
                selectContentType(mIssuesButton);
            getArguments().remove(EXTRA_ACTION);
        }

        // On a first start without saved state, onCreateView selected no section, so the issues
        // section is chosen here, now that the adapter exists.
        if (!mIssuesButton.isActivated() && !mBeilageButton.isActivated() && !mSupplementsButton.isActivated() && !mMerkzettelButton.isActivated())
            selectContentType(mIssuesButton);

        // These events trigger a reload in uiEvent, except evAppInitDone, which only affects the
        // return value.
        EV.register("evAppInitDone", this);
        EV.register("evArchivDeleteTaskDone", this);
        EV.register("evOldIssuesAutoDeleteTaskDone", this);
        EV.register("evDocAccessUpdated", this);
        // Reloads on every resume, so archive changes made elsewhere show up.
        reloadContent();
        if (shouldResetMerkzettel && mMerkzettelFragment != null) {
            mMerkzettelFragment.resetFilters(new TMGSFilter.Builder().build());
        }
        shouldResetMerkzettel = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // After onDestroyView the captured savedState is written. Otherwise the state is read from
        // the live buttons.
        outState.putBundle("savedBundle", (savedState == null) ? saveState() : savedState);
    }

    /**
     * With true, all three static filters are dropped and the bookmarks filter is flagged for
     * reset on the next onResume. For each section, a filter stored as JSON in preferences is
     * loaded when storing is on. Any failure while reading or parsing is swallowed and leaves the
     * previous value in place. A section still without a filter gets a default one.
     */
    public void resetFilters(boolean resetCurrentSelectedOptions) {
        if (resetCurrentSelectedOptions) {
            mIssuesFilter = null;
            mBeilageFilter = null;
            mSupplementsFilter = null;
        }
        if (App.getPreferences().getBoolean("prefStoreFilter", false)) {
            try {
                JSONObject jsonObject = new JSONObject(App.getPreferences().getString("prefStoreFilterZeitung", null));
                mIssuesFilter = new TMGSFilter(jsonObject);
            } catch (Throwable e) {
                // ignore
            }
        }
        if (mIssuesFilter == null) {
            // The default issues filter starts at the earliest available issue date.
            mIssuesFilter = new TMGSFilter.Builder()
                    .setStartDate(getMinAvailableDate(SECTION_ISSUES))
                    .assumeCurrentDateSetupIsDefault().build();
        }
        if (App.getPreferences().getBoolean("prefStoreFilter", false)) {
            try {
                JSONObject jsonObject = new JSONObject(App.getPreferences().getString("prefStoreFilterBeilage", null));
                mBeilageFilter = new TMGSFilter(jsonObject);
            } catch (Throwable e) {
                // ignore
            }
        }
        if (mBeilageFilter == null) {
            // lastElement() is used only to find out whether the group has any document. Without
            // one, the Beilage filter keeps the builder's default dates.
            PdfDocument latestBeilage = null;
            PdfGroup pdfGroup;
            if (BaseApp.get().regionModel() != null && (pdfGroup = BaseApp.get().regionModel().getBeilageGroup()) != null) {
                if (pdfGroup.getDocuments() != null && pdfGroup.getDocuments().size() > 0) {
                    latestBeilage = pdfGroup.getDocuments().lastElement();
                }
            }
            TMGSFilter.Builder builder = new TMGSFilter.Builder();
            if (latestBeilage != null)
                builder = builder.setStartDate(getMinAvailableDate(SECTION_BEILAGE)).assumeCurrentDateSetupIsDefault();
            mBeilageFilter = builder.build();
        }
        if (App.getPreferences().getBoolean("prefStoreFilter", false)) {
            try {
                JSONObject jsonObject = new JSONObject(App.getPreferences().getString("prefStoreFilterProspekte", null));
                mSupplementsFilter = new TMGSFilter(jsonObject);
            } catch (Throwable e) {
                // ignore
            }
        }
        if (mSupplementsFilter == null) {
            // Same rule as for Beilage: a start date is set only when the Prospekte group holds at
            // least one document.
            PdfDocument latestProspekt = null;
            PdfGroup pdfGroup;
            if (BaseApp.get().regionModel() != null && (pdfGroup = BaseApp.get().regionModel().getProspekteGroup()) != null) {
                if (pdfGroup.getDocuments() != null && pdfGroup.getDocuments().size() > 0) {
                    latestProspekt = pdfGroup.getDocuments().lastElement();
                }
            }
            TMGSFilter.Builder builder = new TMGSFilter.Builder();
            if (latestProspekt != null)
                builder = builder.setStartDate(getMinAvailableDate(SECTION_SUPPLEMENTS)).assumeCurrentDateSetupIsDefault();
            mSupplementsFilter = builder.build();
        }
        if (resetCurrentSelectedOptions) {
            shouldResetMerkzettel = true;
        }
    }

    /**
     * Shows the done, cancel and select-all buttons in edit mode and the edit and filter buttons
     * otherwise. INVISIBLE keeps a button's layout space, so the bar does not shift when toggling.
     * With the Sollazo widget in the supplements section, the filter buttons are GONE and only the
     * centered edit button is used.
     */
    public void setEditMode(boolean editMode) {
        final int editModeVis = (editMode ? View.VISIBLE : View.INVISIBLE);
        final int nonEditModeVis = (editMode ? View.INVISIBLE : View.VISIBLE);

        if (BaseApp.get().hasSollazoWidget() && mSupplementsButton.isActivated()) {
            mEditCenteredButton.setVisibility(nonEditModeVis);

            mDateFilterBtn.setVisibility(View.GONE);
            mIssuesFilterBtn.setVisibility(View.GONE);
            mOptionsFilterBtn.setVisibility(View.GONE);
            mEditButton.setVisibility(View.GONE);
        } else {
            mEditButton.setVisibility(nonEditModeVis);
            mEditCenteredButton.setVisibility(View.GONE);

            mDateFilterBtn.setVisibility(nonEditModeVis);
            mIssuesFilterBtn.setVisibility(mIssuesButton.isActivated() ? nonEditModeVis : View.GONE);
            mOptionsFilterBtn.setVisibility(nonEditModeVis);
        }
        // This visibility is what isEditMode() reads, so it is the actual switch for edit mode.
        mEditDoneButton.setVisibility(editModeVis);
        mEditCancelButton.setVisibility(editModeVis);
        mEditSelectAllButton.setVisibility(editModeVis);
        // The issues filter button may have changed between GONE and visible, so the options
        // button's bias is recomputed.
        updateOptionsFilterButton();
    }

    public void setOptionsVisibility(boolean visible) {
        // INVISIBLE rather than GONE keeps the header's space while a section has no results.
        mOptionsHeader.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void hideKeyboard() {
    }

    @Override
    public boolean uiEvent(String event, Object data) {
        // Events that arrive while the fragment is detached are ignored and report false.
        if (!isAdded())
            return false;

        boolean ret = false;
        if (event.equals("evDocAccessUpdated") ||
                event.equals("evArchivDeleteTaskDone") ||
                event.equals("evOldIssuesAutoDeleteTaskDone")) {
            reloadContent();
        }
        // Returns true only while the fragment is resumed and visible, whether or not the event
        // caused a reload.
        if (isResumed() && isVisible())
            ret = true;
        return ret;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }


    /**
     * Runs ArchiveDeleteTask's own work first, then deletes the matching bookmarks and, with the
     * Sollazo widget, the marked offline brochures. The class is static, so it reaches the
     * fragment only through the listener.
     */
    public static class CustomArchiveDeleteTask extends ArchiveDeleteTask {

        Collection<Integer> supplementIds;
        public CustomArchiveDeleteTask(Collection<PdfDocument> targetDocs, Collection<Integer> supplementIds, ArchiveDeleteTaskListener listener, boolean keepDocsVisible) {
            super(targetDocs, listener, keepDocsVisible);
            this.supplementIds = supplementIds;
        }

        @Override
        protected Void doInBackground(Void... params) {
            super.doInBackground(params);
            if (mTargetDocs != null) {
                boolean bookmarkRemoved = false;
                // Each document is handled in its own try, so a failure on one document does not
                // stop bookmark removal for the rest. The bookmark list is fetched again for each
                // document, after earlier removals.
                for (int i = 0; i < mTargetDocs.size(); i++) {
                    try {
                        PdfDocument doc = mTargetDocs.get(i);
                        //merkzettel entfernen
                        List<TMGSBookmark> bookmarks = BaseApp.get().getAppCallback().getBookmarksIO().getBookmarks();
                        if (bookmarks != null && bookmarks.size() > 0) {
                            for (TMGSBookmark mBookmark : bookmarks) {
                                if (mBookmark.getIssueId() == doc.getId()) {
                                    // The results are OR-ed together, so saveAndSync runs once at
                                    // the end if at least one bookmark was removed.
                                    bookmarkRemoved |= BaseApp.get().getAppCallback().getBookmarksIO().removeBookmark(mBookmark);
                                }
                            }
                        }
                    } catch (Throwable e) {
                    }
                }
                if (bookmarkRemoved) {
                    BaseApp.get().getAppCallback().getBookmarksIO().saveAndSync();
                }
            }
            if (BaseApp.get().hasSollazoWidget()) {
                try {
                    WISBrochureService brochureService = WISBrochureService.getInstance();
                    // A single try wraps the loop, so an exception ends brochure removal for the
                    // remaining ids and is only printed.
                    for (Integer mSupplementId : this.supplementIds) {
                        brochureService.removeOfflineDocument(App.get(), mSupplementId);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * A list row for one archive document that adds a delete checkbox and edit-mode click handling
     * to PdfDocumentViewHolder.
     */
    private class ArchiveDocumentViewHolder extends PdfDocumentViewHolder {
        protected View mEditCheckbox;

        public ArchiveDocumentViewHolder(View v) {
            super(v);
            mEditCheckbox = v.findViewById(R.id.issue_deleteCheckbox);
        }

        /**
         * A row joins edit mode only when its zip status is READY. In edit mode, a click on any
         * other row does nothing, because the open branch below needs the fragment itself out of
         * edit mode.
         */
        protected boolean isEditMode() {
            return ArchiveFragment.this.isEditMode() && mZip.getStatus() == ZipDir.READY;
        }

        protected boolean isMarked() {
            // Matches by document id, not by object, so a different PdfDocument instance with the
            // same id counts as marked.
            Iterator<PdfDocument> it = mMarkedForDelete.iterator();
            while (it.hasNext()) {
                PdfDocument document = it.next();
                if (document.getId() == mItem.getId())
                    return true;
            }
            return false;
        }

        @Override
        public void onViewClicked(View v) {
            try {
                // In edit mode a click toggles the mark and redraws only this row's checkbox.
                // Outside edit mode it opens the document through the main activity.
                if (isEditMode()) {
                    if (isMarked()) {
                        mMarkedForDelete.remove(mItem);
                    } else {
                        mMarkedForDelete.add(mItem);
                    }
                    updateEditState();
                } else if (!ArchiveFragment.this.isEditMode()) {
                    ArchiveFragment.this.getMainActivity().onDocumentClicked(getDocument(), -1, ArchiveFragment.this);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * The checkbox is visible only for rows in edit mode, and its activated state shows
         * whether the row is marked.
         */
        protected void updateEditState() {
            if (isEditMode()) {
                mEditCheckbox.setVisibility(View.VISIBLE);
                mEditCheckbox.setActivated(isMarked());
            } else {
                mEditCheckbox.setVisibility(View.INVISIBLE);
                mEditCheckbox.setActivated(false);
            }
        }

        @Override
        protected void updateDocumentState() {
            // Each document state refresh from the base holder also refreshes the checkbox.
            super.updateDocumentState();
            updateEditState();
        }

        @Override
        protected String getDateText(PdfDocument d) {
            // Depends on the static format that onCreateView creates before any row is bound.
            return simpleDateFormat.format(d.getReleaseDateFull());
        }

        @Override
        protected String getRegionText(PdfDocument d) {
            // Beilage and Prospekte rows show the document name; all other rows show their group's
            // name.
            return (BaseApp.get().regionModel().isBeilage(d.getGroup()) || BaseApp.get().regionModel().isProspekte(d.getGroup())) ? d.getName() : d.getGroup().getName();
        }

        @Override
        protected Fragment getFragment() {
            return ArchiveFragment.this;
        }
    }

    private class DocumentAdapter extends RecyclerView.Adapter<ArchiveDocumentViewHolder> {
        private List<PdfDocument> documents = new ArrayList<>();

        public DocumentAdapter() {
            super();
            // Stable ids come from getItemId, which returns the document id.
            setHasStableIds(true);
        }

        /**
         * Keeps the documents allowed by the filter's selected option: all of them, those the
         * subscription can open or that have a free issue product, or those whose zip is present.
         * Null or empty input, or any other option value, leaves the list empty. The result is
         * sorted and replaces the list.
         */
        public void setDocuments(List<PdfDocument> documents) {
            List<PdfDocument> mNewDocs = new ArrayList<>();
            if (documents != null && documents.size() > 0) {
                TMGSFilter.SELECTED_OPTION mOption = mFilterController.getCurrentFilter().getSelectedOption();
                if (mOption == TMGSFilter.SELECTED_OPTION.ALL_ISSUES) {
                    mNewDocs.addAll(documents);
                } else if (mOption == TMGSFilter.SELECTED_OPTION.ACCESSIBLE_ISSUES) {
                    AboModel abo = App.get().abo();
                    for (PdfDocument doc : documents) {
                        if (abo.hasDocAccess(doc) || doc.hasFreeIssueProduct()) {
                            mNewDocs.add(doc);
                        }
                    }
                } else if (mOption == TMGSFilter.SELECTED_OPTION.DOWNLOADED_ISSUES) {
                    for (PdfDocument doc : documents) {
                        if (App.get().getZipDirForDoc(doc).getStatus() != ZipDir.NOT_PRESENT) {
                            mNewDocs.add(doc);
                        }
                    }
                }
            }
            // Sorts newest day first, comparing only the day part of release dates. For documents
            // on the same day, the main group comes first when the app asks for it, then the
            // selected region group, then group names alphabetically. For example, same-day
            // documents from groups "B" and "A", neither main nor selected, end up as A then B.
            Collections.sort(mNewDocs, new Comparator<PdfDocument>() {
                BaseRegionModel regionModel;
                @Override
                public int compare(PdfDocument o1, PdfDocument o2) {
                    int res = DateUtils.normalizeToDayStart(o2.getReleaseDateFull())
                            .compareTo(DateUtils.normalizeToDayStart(o1.getReleaseDateFull()));
                    if (res == 0) {
                        // The region model is looked up once per sort and reused for every
                        // comparison.
                        if (regionModel == null) regionModel = BaseApp.get().regionModel();
                        if (BaseApp.get().isMainGroupAlwaysFirstInArchive() && regionModel.isMainGroup(o1.getGroup()))
                            return -1;
                        if (BaseApp.get().isMainGroupAlwaysFirstInArchive() && regionModel.isMainGroup(o2.getGroup()))
                            return 1;
                        if (regionModel.isSelectedRegionPdfGroup(o1.getGroup()))
                            return -1;
                        if (regionModel.isSelectedRegionPdfGroup(o2.getGroup()))
                            return 1;
                        return o1.getGroup().getName().compareTo(o2.getGroup().getName());
                    } else {
                        return res;
                    }
                }
            });
            this.documents = mNewDocs;
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            PdfDocument mDoc = getDocumentAt(position);
            // Out-of-range positions get id -1, because getDocumentAt returns null for them.
            return ((mDoc != null) ? mDoc.getId() : -1);
        }

        @Override
        public synchronized int getItemViewType(int position) {
            PdfDocument mDoc = getDocumentAt(position);
            // The layout resource id doubles as the view type, so onCreateViewHolder inflates
            // viewType directly. Beilage and Prospekte documents use the Beilage row layout.
            return ((mDoc != null && (BaseApp.get().regionModel().isBeilage(mDoc.getGroup()) || BaseApp.get().regionModel().isProspekte(mDoc.getGroup()))) ? R.layout.archive_beilage_item : R.layout.archive_item);
        }

        @Override
        public int getItemCount() {
            return documents.size();
        }

        public PdfDocument getDocumentAt(int index) {
            // Returns null instead of throwing for positions outside the list.
            return (index >= 0 && index < documents.size()) ? documents.get(index) : null;
        }

        @NonNull
        @Override
        public ArchiveDocumentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getContext()).inflate(viewType, parent, false);
            return new ArchiveDocumentViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ArchiveDocumentViewHolder holder, int position) {
            holder.setPdfDocument(getDocumentAt(position));
        }
    }



    /**
     * Reuses the archive row for one offline brochure. Its marks go by brochure id into the
     * supplement set, and its edit mode ignores zip status, since brochures have no zip.
     */
    public class SollazoArchiveDocumentViewHolder extends ArchiveDocumentViewHolder {
        protected WISBrochureDocument mSupplementDoc;

        public SollazoArchiveDocumentViewHolder(View v) {
            super(v);
        }


        @Override
        protected boolean isEditMode() {
            return ArchiveFragment.this.isEditMode();
        }

        @Override
        protected boolean isMarked() {
            return mSupplementIdsMarkedForDelete.contains(mSupplementDoc.getId());
        }

        @Override
        public void onViewClicked(View v) {
            // Same toggle as the document row, but on mSupplementIdsMarkedForDelete. Outside edit
            // mode the brochure opens in the offline viewer.
            if (isEditMode()) {
                if (isMarked()) {
                    mSupplementIdsMarkedForDelete.remove(mSupplementDoc.getId());
                } else {
                    mSupplementIdsMarkedForDelete.add(mSupplementDoc.getId());
                }
                updateEditState();
            } else if (!ArchiveFragment.this.isEditMode()) {
                openSupplement();
            }
        }

        public void openSupplement() {
            // Starts the offline viewer activity in a new task, passing the brochure id and the
            // brochure product type as extras.
            Intent intent = new Intent(ArchiveFragment.this.getActivity(), SollazoOfflineViewerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("brochureIdTag", mSupplementDoc.getId());
            intent.putExtra("productTypeTag", WISDefinitions.ProductType.WISProductTypeBrochure.getValue());
            ArchiveFragment.this.getActivity().startActivity(intent);
        }

        public void setup(WISBrochureDocument supplementDoc) {
            // Visuals are rebuilt only when a different brochure object is bound, checked by
            // reference. The edit state below is refreshed on every bind.
            boolean didChange = mSupplementDoc != supplementDoc;
            if (didChange) {
                mSupplementDoc = supplementDoc;
                mCoverImageView.setImageDrawable(null);
                mCoverImageView.requestLayout();

                // The cover is the local image of the brochure's first page.
                WISBrochureDocument.Pages mPage = supplementDoc.getPages().get(0);
                String url = mPage.getImageLocal();
                ThumbsManager.get().loadImage(getFragment(), url, url, mCoverImageView, this);

                // Builds "<from> bis <to>", each side bold. Each validity string is cut to its
                // first ten characters, parsed as yyyy-MM-dd and printed with the weekday format.
                // An empty side prints "--". Any failure clears the text, so the date line shows
                // empty.
                SpannableStringBuilder issueDateSb = new SpannableStringBuilder();
                try {
                    String date1 = supplementDoc.getValidFrom();
                    String date2 = supplementDoc.getValidTo();
                    date1 = date1.substring(0, 10);
                    date2 = date2.substring(0, 10);
                    if (date1 != null && date1.length() > 0) {
                        issueDateSb.append(mSollazoDateFormatter.format(mSollazoDateParser.parse(date1)));
                    } else {
                        issueDateSb.append("--");
                    }
                    StyleSpan bold = new StyleSpan(android.graphics.Typeface.BOLD);
                    issueDateSb.setSpan(bold, 0, issueDateSb.length(), android.text.Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    issueDateSb.append(" bis ");
                    // The second bold span starts after " bis ", so only the second date is bold.
                    int startIndex = issueDateSb.length();
                    if (date2 != null && date2.length() > 0) {
                        issueDateSb.append(mSollazoDateFormatter.format(mSollazoDateParser.parse(date2)));
                    } else {
                        issueDateSb.append("--");
                    }
                    bold = new StyleSpan(android.graphics.Typeface.BOLD);
                    issueDateSb.setSpan(bold, startIndex, issueDateSb.length(), android.text.Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                } catch (Throwable e) {
                    e.printStackTrace();
                    issueDateSb.clear();
                }

                mRegionTextView.setText(supplementDoc.getTitle());
                mDateTextView.setText(issueDateSb);
            }
            // Brochure rows never show a downloaded size.
            mDownloadedSizeTextView.setVisibility(View.GONE);

            updateEditState();
        }

        public void setup(WISPublicationDocument d) {

        }
    }

    /**
     * Lists either offline brochures or offline publications. Loading one list sets the other to
     * null, and getItemCount prefers the brochure list.
     */
    public class SollazoAdapter extends RecyclerView.Adapter<SollazoArchiveDocumentViewHolder> {

        private List<WISPublicationDocument> mBeilagen;
        private List<WISBrochureDocument> mSupplements;

        public SollazoAdapter() {
            super();
        }

        @Override
        public int getItemCount() {
            if (mSupplements != null)
                return mSupplements.size();
            else
                return (mBeilagen != null) ? mBeilagen.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            // Rows are keyed by brochure id.
            return mSupplements.get(position).getId();
        }

        /**
         * Reads the offline brochures again on each call; reloadContent calls it every time the
         * Sollazo supplements section is refreshed.
         */
        public void loadSollazoSupplements() {
            WISBrochureService brochureService = WISBrochureService.getInstance();
            mSupplements = brochureService.offlineDocuments(getActivity());
            mBeilagen = null;
            notifyDataSetChanged();
        }

        /**
         * Switches the adapter to offline publications and drops the brochures, so the count and
         * binding use the publication list.
         */
        public void setBeilagen() {
            WISPublicationService publicationService = WISPublicationService.getInstance();
            mBeilagen = publicationService.offlineDocuments(getActivity());
            mSupplements = null;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(@NonNull SollazoArchiveDocumentViewHolder holder, int position) {
            // A position that fits neither list binds nothing.
            if (mSupplements != null && mSupplements.size() > position) {
                holder.setup(mSupplements.get(position));
            } else if (mBeilagen != null && mBeilagen.size() > position) {
                holder.setup(mBeilagen.get(position));
            }
        }

        @NonNull
        @Override
        public SollazoArchiveDocumentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getContext()).inflate(viewType, parent, false);
            return new SollazoArchiveDocumentViewHolder(v);
        }

        @Override
        public int getItemViewType(int position) {
            // Every Sollazo row uses the Beilage row layout, which onCreateViewHolder inflates
            // from this view type.
            return R.layout.archive_beilage_item;
        }
    }
}
