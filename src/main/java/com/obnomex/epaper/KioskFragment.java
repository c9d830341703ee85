/*
 * Shows one main issue of the selected region plus two horizontal lists of related documents. When
 * hasSollazoWidget() is true, a WISBrochureService widget in a WebView replaces the second list.
 * onCreateView inflates one of two layouts and restores the saved main date and last latest date.
 * onResume registers for events, attaches the adapters and calls reloadContent, which picks the
 * main document; reloadAdditionalContent then fills the side lists from that document. Init,
 * region and document-access events rerun reloadContent, while login changes only relabel the
 * login button. A calendar popup lets the user switch the main issue to another release date of
 * the same group.
 */
package com.obnomex.epaper;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.base.BaseFragment;
import com.obnomex.epaper.gui.PageControlLayout;
import com.obnomex.epaper.gui.PageSnapHelper;
import com.obnomex.epaper.gui.PagedLinearLayoutManager;
import com.obnomex.epaper.gui.PdfDocumentViewHolder;
import com.obnomex.epaper.gui.PopupsHelper;
import com.obnomex.epaper.model.BaseRegionModel;
import com.obnomex.epaper.model.GA;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.DateUtils;

import de.sollazo.weekliwebwidgets.services.WISBrochureService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class KioskFragment extends BaseFragment implements EvReceiver, View.OnClickListener {

    /**
     * Wraps both side lists; some layouts may lack it, so reloadAdditionalContent checks it for
     * null.
     */
    private View mAdditionalIssuesView;
    private KioskFragment.MainDocumentViewHolder mMainDocumentHolder;

    private View mBeilageView;
    private View mBeilageProgressView;
    private View mSupplementView;
    private View mSupplementProgressView;
    private View mRegionButton;
    private PageControlLayout mBeilagePageControl;
    private PageControlLayout mSupplementPageControl;
    private RecyclerView mBeilageRecyclerView;
    private RecyclerView mSupplementRecyclerView;
    private WebView mSupplementWebView;
    private KioskFragment.DocumentAdapter mBeilageAdapter;
    private KioskFragment.DocumentAdapter mSupplementAdapter;
    private Button mLoginButton;

    private View mAdLayout;
    private FrameLayout mAdContainer;
    private boolean mAdIsLoaded = false;

    /**
     * Static, so it is created by the first onCreateView and reused by later fragments; calendar
     * rows and the main date label format with it.
     */
    static SimpleDateFormat simpleDateFormat;

    /**
     * Main issue date taken from saved state; reloadContent uses it once and then clears it.
     */
    private Date mRestoredDate = null;
    /**
     * Release date of the group's latest document at the last reload; a newer latest document
     * makes reloadContent show that one instead of the user's choice.
     */
    private Date mLastDate = null;

    private void loadSollazoProspects(PdfGroup selectedGroup)
    {
        try {

            // "sollazoMapping" is a JSON object string keyed by group id, e.g. group id 12 reads
            // key "12" to get the region name for the widget.
            Map map = App.get().getState().getMainJSON().getParameters();
            String sollazoMapping = (String)map.get("sollazoMapping");
            // Without a mapping the widget runs with an empty region.
            String regionName = "";
            if(sollazoMapping != null)
            {
                JSONObject json = new JSONObject(sollazoMapping);
                // A missing key or a null group throws here, which skips the widget call; the
                // catch below only prints it.
                regionName = json.getString(Integer.toString(selectedGroup.getGroupId()));
            }

            // Renders brochures into mSupplementWebView; requireActivity throws when the fragment
            // is detached, which is caught as well.
            WISBrochureService.getInstance().widget()
                    .activity(requireActivity())
                    .webView(mSupplementWebView)
                    .attrFromQueryString("showTitle=true")
                    .region(regionName)
                    .execute();
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    private void reloadAdditionalContent()
    {

        BaseRegionModel region = BaseApp.get().regionModel();

        // Beilagen depend on the shown main document, so callers must set the holder's document
        // before calling this.
        List<PdfDocument> beilagen = region.getBeilagenDocs(mMainDocumentHolder.getDocument());
        mBeilageAdapter.setDocuments(beilagen);
        if(beilagen == null || beilagen.size() == 0)
        {
            mBeilageView.setVisibility(View.GONE);
        }
        else
        {
            mBeilageView.setVisibility(View.VISIBLE);
            // The progress indicator is hidden once the adapter holds items, and shown only if it
            // stayed empty.
            if(mBeilageAdapter.getItemCount() > 0) {
                mBeilageProgressView.setVisibility(View.INVISIBLE);
            }
            else {
                mBeilageProgressView.setVisibility(View.VISIBLE);
            }
        }

        // In widget mode the supplement area stays visible, with its content coming from the
        // WebView rather than getProspekteDocs.
        if(BaseApp.get().hasSollazoWidget()) {
            mSupplementView.setVisibility(View.VISIBLE);
        }
        else {
            List<PdfDocument> prospekte = null;
            prospekte = region.getProspekteDocs(mMainDocumentHolder.getDocument());


            // Only reached without the widget, where onResume has created mSupplementAdapter.
            mSupplementAdapter.setDocuments(prospekte);
            if (prospekte == null || prospekte.size() == 0) {
                mSupplementView.setVisibility(View.GONE);
            } else {
                mSupplementView.setVisibility(View.VISIBLE);
                if (mSupplementAdapter.getItemCount() > 0) {
                    mSupplementProgressView.setVisibility(View.INVISIBLE);
                } else {
                    mSupplementProgressView.setVisibility(View.VISIBLE);

                }

            }
        }

        // The container is hidden only when both side areas are GONE.
        if(mAdditionalIssuesView != null)
        {
            // wir blenden den gesamten Layout Bereich aus wenn es sonst keine Dokumente zum darstellen gibt
            if(mSupplementView.getVisibility() == View.GONE && mBeilageView.getVisibility() == View.GONE)
            {
                mAdditionalIssuesView.setVisibility(View.GONE);
            }
            else {
                mAdditionalIssuesView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void reloadContent()
    {
        // Target date precedence: the shown document's date, overridden by a restored date,
        // cleared when a newer latest document exists. E.g. the user views Monday with mLastDate
        // Tuesday; a Wednesday issue arrives, so the target is cleared and Wednesday is shown.
        BaseRegionModel region = BaseApp.get().regionModel();
        PdfDocument toLoad = null;
        Date mainDocToSet = null;

        PdfGroup selectedGroup = region.getSelectedRegionPdfGroup();

        if(BaseApp.get().hasSollazoWidget())
        {
            // The widget is reloaded on every content reload, with the selected group even if it
            // is null.
            loadSollazoProspects(selectedGroup);
        }

        if(mMainDocumentHolder.getDocument() != null)
        mainDocToSet = mMainDocumentHolder.getDocument().getReleaseDateFull();

        if(mRestoredDate != null)
            mainDocToSet = mRestoredDate;

        if(mLastDate != null && selectedGroup != null) {
            PdfDocument latestDoc = selectedGroup.getLatestDoc();
            if ((latestDoc != null) && (latestDoc.getReleaseDateFull().after(mLastDate))) {
                mainDocToSet = null;
            }
        }

        // The restored date applies only to the first reload after recreation.
        mRestoredDate = null;

        if(selectedGroup != null)
        {
            if(mainDocToSet != null) {
                for (PdfDocument current : selectedGroup.getDocuments())
                {
                    // Matching is by calendar day, so a document from the same day with a
                    // different time still counts.
                    if (DateUtils.isSameDay(current.getReleaseDateFull(), mainDocToSet))
                    {
                        toLoad = current;
                        break;
                    }
                }
            }

            // With no day match or no target, the latest document is shown; if there is no
            // selected group, toLoad stays null and the holder is set to null.
            if(toLoad == null)
            {
                toLoad = selectedGroup.getLatestDoc();
            }

            if (selectedGroup.getLatestDoc() != null) {
                // Remembered so the next reload can detect a newer issue.
                mLastDate = selectedGroup.getLatestDoc().getReleaseDateFull();
            }
        }

        // The region chooser appears only when more than one region group exists.
        if(region.getRegionGroups().size() > 1)
        {
            mRegionButton.setVisibility(View.VISIBLE);
        }
        else
        {
            mRegionButton.setVisibility(View.GONE);
        }

        mMainDocumentHolder.setPdfDocument(toLoad);

        // The side lists must follow the newly set main document.
        reloadAdditionalContent();
    }

    private void showCalendar(View anchor, View toggleView)
    {
        // The calendar lists the main document's group, so both the document and its group are
        // required.
        if(mMainDocumentHolder.getDocument() == null)
            return;
        if(mMainDocumentHolder.getDocument().getGroup() == null)
            return;


        final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.kiosk_calendar_popup,null);

        final List<Date> dates = new ArrayList<>();
        // Dates keep the group's document order.
        for(PdfDocument doc: mMainDocumentHolder.getDocument().getGroup().getDocuments())
        {
            dates.add(doc.getReleaseDateFull());
        }
        final ListView calendarListView = (ListView)view.findViewById(R.id.kiosk_calendar_listView);
        calendarListView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return dates.size();
            }

            @Override
            public Object getItem(int position) {
                return dates.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The id is the date in milliseconds, so equal release times share an id.
                return dates.get(position).getTime();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View current = convertView;
                if(current == null)
                {
                    current = inflater.inflate(R.layout.kiosk_calendar_item,parent,false);
                }
                TextView dateTextView = (TextView)current.findViewById(R.id.kiosk_calendarItem_title);
                Date date = (Date) getItem(position);

                dateTextView.setText(simpleDateFormat.format(date));
                // Disables the row whose date exactly equals the shown issue's release date, so it
                // cannot be picked again.
                current.setEnabled(!(mMainDocumentHolder.getDocument()!= null && date.equals(mMainDocumentHolder.getDocument().getReleaseDateFull())));

                return current;
            }
        });

        // Popup size and margins come from dimension resources.
        final PopupsHelper.AnchoredPopup popup = BaseApp.get().popups().windowPopup(view,getResources().getDimensionPixelSize(R.dimen.popup_width),getResources().getDimensionPixelSize(R.dimen.popup_height), getResources().getDimensionPixelSize(R.dimen.popup_margin_vertical), getResources().getDimensionPixelSize(R.dimen.popup_margin_horizontal));
        final PopupWindow window = popup.build(getActivity(),anchor);

        // A tap on the popup's root outside the list rows closes it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
                toggleView.setActivated(false);
            }
        });

        // toggleView stays activated while the popup is open, and every dismissal path clears it.
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                toggleView.setActivated(false);
            }
        });

        calendarListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Date date = (Date)parent.getAdapter().getItem(position);

                // The issue is looked up by the chosen date in the same group; mLastDate is not
                // updated, because only reloadAdditionalContent runs, not reloadContent.
                PdfDocument doc = mMainDocumentHolder.getDocument().getGroup().getDocumentByDate(date);
                mMainDocumentHolder.setPdfDocument(doc);

                reloadAdditionalContent();

                window.dismiss();
                toggleView.setActivated(false);
            }
        });

        popup.showAsDropdown(getActivity(),anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Marks the toggle as open after showing the popup; the dismiss handlers above reset it.
        toggleView.setActivated(true);
    }

    private void updateLoginState()
    {
        if(mLoginButton != null)
        {
            // Without external SSO the button is hidden. Otherwise its label says logout when any
            // ExternalAbo exists and login when none exists.
            if(!BaseApp.get().hasExternalSSO())
            {
                mLoginButton.setVisibility(View.GONE);
            }
            else {
                List<ExternalAbo> abos = ExternalAbo.getAllAbos();
                if(!abos.isEmpty())
                {
                    mLoginButton.setText(R.string.kiosk_logout_button);
                }
                else
                {
                    mLoginButton.setText(R.string.kiosk_login_button);
                }
            }
        }

    }

    @Override
    public void onClick(View v) {
        if(v == mRegionButton)
        {
            // Opens the menu on its region page.
            getMainActivity().showMenu(true,"showRegion");
            BaseApp.get().getGA().trackEvent("buttonClick","Kiosk","Lokalausagbe wählen", null);
        } else if( v == mLoginButton)
        {
            // The list is read before the dialog, and the positive action logs out exactly those
            // abos.
            final List<ExternalAbo> abos = ExternalAbo.getAllAbos();
            // No abos leads to the login menu; otherwise the user must confirm logout.
            if(abos.isEmpty()) {
                getMainActivity().showMenu(true, "showLogin");
            }
            else {
                BaseApp.get().popups().newMsg(R.string.logout_question)
                        .setNegativeBtn(getString(R.string.nein), null)
                        .setPositiveBtn(getString(R.string.ja), new Runnable() {
                            @Override
                            public void run() {
                                for(ExternalAbo abo: abos) {
                                    abo.logout();
                                }
                            }
                        })
                        .show(getActivity());
            }

            // The event is recorded on every login-button tap, on both the login and the logout
            // path.
            BaseApp.get().getGA().trackEvent("buttonClick","Kiosk","Anmelden", null);
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Created only once per process from the date-format string and the default locale.
        if(simpleDateFormat == null)
        {
            simpleDateFormat = new SimpleDateFormat(getString(R.string.kiosk_date_format), Locale.getDefault());
        }

        int layoutIdentifier;
        // Only the widget layout holds wvBrochureWidget, and only the other layout holds the
        // supplement list views.
        if(BaseApp.get().hasSollazoWidget()) {
            layoutIdentifier = R.layout.kiosk_fragment;
        }
        else {
            layoutIdentifier = R.layout.kiosk_fragment_without_sollazo;
        }
        View res = inflater.inflate(layoutIdentifier,container,false) ;
        View mainItem = res.findViewById(R.id.kiosk_mainItem);
        mMainDocumentHolder = new KioskFragment.MainDocumentViewHolder(mainItem);

        mRegionButton = res.findViewById(R.id.kiosk_regionButton);
        // Region and login buttons are optional in the layouts, so they get listeners only if
        // present.
        if(mRegionButton != null)
            mRegionButton.setOnClickListener(this);

        mLoginButton = (Button)res.findViewById(R.id.kiosk_loginButton);
        if(mLoginButton != null) {
            mLoginButton.setOnClickListener(this);

            if(!BaseApp.get().hasExternalSSO()) {
                mLoginButton.setVisibility(View.GONE);
            }
        }

        mAdditionalIssuesView = res.findViewById(R.id.kiosk_addtionalIssuesLayout);
        mBeilageView = res.findViewById(R.id.kiosk_beilageLayout);
        mBeilageRecyclerView = (RecyclerView)res.findViewById(R.id.kiosk_beilageRecyclerView);
        mBeilageProgressView = res.findViewById(R.id.kiosk_beilageProgressBar);
        mBeilagePageControl = (PageControlLayout)res.findViewById(R.id.kiosk_beilagePageControl);
        // The cast requires the layout's RecyclerView to use a PagedLinearLayoutManager; the page
        // control follows it.
        mBeilagePageControl.attachToLayoutManager((PagedLinearLayoutManager)mBeilageRecyclerView.getLayoutManager());

        mSupplementView = res.findViewById(R.id.kiosk_supplementsLayout);

        PageSnapHelper snapHelper = new PageSnapHelper();
        // Snaps the Beilage list page by page; the supplement list gets its own new PageSnapHelper
        // below.
        snapHelper.attachToRecyclerView(mBeilageRecyclerView);

        if(BaseApp.get().hasSollazoWidget()) {
            // In widget mode the supplement RecyclerView, progress view and adapter stay null, so
            // every use of them is guarded by hasSollazoWidget().
            mSupplementWebView = (WebView) mSupplementView.findViewById(R.id.wvBrochureWidget);
            // Transparent so the surrounding layout's background shows through the widget.
            mSupplementWebView.setBackgroundColor(Color.TRANSPARENT);
        }
        else {
            mSupplementRecyclerView = (RecyclerView) res.findViewById(R.id.kiosk_supplementsRecyclerView);
            mSupplementProgressView = res.findViewById(R.id.kiosk_supplementsProgressBar);
            mSupplementPageControl = (PageControlLayout) res.findViewById(R.id.kiosk_supplementsPageControl);
            mSupplementPageControl.attachToLayoutManager((PagedLinearLayoutManager) mSupplementRecyclerView.getLayoutManager());
            snapHelper = new PageSnapHelper();
            snapHelper.attachToRecyclerView(mSupplementRecyclerView);
        }


        mAdLayout = res.findViewById(R.id.kiosk_bottomLayout);
        mAdContainer = (FrameLayout)res.findViewById(R.id.kiosk_adViewContainer);

        // These keys match onSaveInstanceState; the restored dates take effect at the next
        // reloadContent.
        if(savedInstanceState != null && savedInstanceState.containsKey("mainDocDate"))
        {
            mRestoredDate= new Date(savedInstanceState.getLong("mainDocDate"));
        }

        if(savedInstanceState != null && savedInstanceState.containsKey("lastDate"))
        {
            mLastDate = new Date(savedInstanceState.getLong("lastDate"));
        }

        return res;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mAdIsLoaded = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // uiEvent handles each of these four events.
        EV.register("evAppInitDone",this);
        EV.register("evRegionChanged",this);
        EV.register("evLoginStateChanged",this);
        EV.register("evDocAccessUpdated", this);

        // Adapters are created once per fragment instance and kept across view recreation, then
        // attached to the new RecyclerViews.
        if(mBeilageAdapter == null)
        {
            mBeilageAdapter = new KioskFragment.DocumentAdapter(R.layout.kiosk_beilage_item);
        }

        mBeilageRecyclerView.setAdapter(mBeilageAdapter);

        if(!BaseApp.get().hasSollazoWidget()) {
            if (mSupplementAdapter == null) {
                mSupplementAdapter = new KioskFragment.DocumentAdapter(R.layout.kiosk_supplement_item);
            }
            mSupplementRecyclerView.setAdapter(mSupplementAdapter);
        }

        // Content is loaded on every resume, so returning to the kiosk can jump to a newer issue.
        reloadContent();
        updateLoginState();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The main date is saved as milliseconds only when a document with a release date is
        // shown.
        if(mMainDocumentHolder != null && mMainDocumentHolder.getDocument() != null && mMainDocumentHolder.getDocument().getReleaseDateFull() != null)
            outState.putLong("mainDocDate",mMainDocumentHolder.getDocument().getReleaseDateFull().getTime());

        if(mLastDate != null)
            outState.putLong("lastDate", mLastDate.getTime());
    }

    @Override
    public boolean uiEvent(String event, Object param) {
        // Events arriving while the fragment is not attached are ignored.
        if(!isAdded())
            return false;

        if(event.equals("evAppInitDone"))
        {
            AppState state = (AppState) param;
            // A null state returns true without reloading.
            if(state == null){
                return true;
            }
            // Reloads only on a successful init, whether fresh or from cache.
            if(state.getStatusCode() == AppState.INIT_OK || state.getStatusCode() == AppState.INIT_OK_CACHED)
            {
                reloadContent();
            }
        } else if(event.equals("evRegionChanged") || (event.equals("evDocAccessUpdated"))) {

            reloadContent();
        } else if(event.equals("evLoginStateChanged")) {

            updateLoginState();
        }

        // Returns true only when the fragment is both resumed and visible.
        return isResumed() && isVisible();
    }

    /**
     * Holder for the large main cover. The date label or calendar button opens the calendar, while
     * the buy and other taps use the base handling plus an event.
     */
    private class MainDocumentViewHolder extends PdfDocumentViewHolder
    {
        private View mCalendarButton;
        public MainDocumentViewHolder(View root) {
            super(root);
            mCalendarButton = root.findViewById(R.id.kiosk_mainCover_dateButton);
            if(mCalendarButton != null)
            {
                mCalendarButton.setOnClickListener(this);
            }
            // The date label opens the calendar only if the layout marks it clickable.
            if(mDateTextView != null) {
                if (mDateTextView.isClickable()) {
                    mDateTextView.setOnClickListener(this);

                }
            }
        }

        @Override
        protected String getDateText(PdfDocument doc) {
            // Uses the static formatter, which onCreateView has created before this holder exists.
            return simpleDateFormat.format(doc.getReleaseDateFull());
        }

        @Override
        protected Fragment getFragment() {
            return KioskFragment.this;
        }

        @Override
        public void onClick(View v) {
            if (v == mCalendarButton|| v == mDateTextView)
            {
                // The popup anchors to the date label; the activated toggle is the calendar button
                // if present, else the label itself.
                showCalendar(mDateTextView,mCalendarButton != null ? mCalendarButton: mDateTextView);
            }
            else
            {
                if(v == mBuyButton)
                {
                    super.onClick(v);
                    BaseApp.get().getGA().trackEvent("buttonClick","Kiosk" ,"Kaufen", null);
                }
                else
                {
                    super.onClick(v);
                    BaseApp.get().getGA().trackEvent("buttonClick","Kiosk" , GA.getDocumentType(getDocument()), GA.getDocumentTrackingLabel(getDocument()));
                }

            }
        }

        @Override
        public void onViewClicked(View view)
        {
            try
            {
                // Opens the main document through the main activity; any exception is printed
                // rather than propagated.
                KioskFragment.this.getMainActivity().onDocumentClicked(getDocument(),-1,KioskFragment.this);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }

        }

        @Override
        protected boolean bigCover(PdfDocument doc)
        {
            // The main cover always uses the big cover style.
            return true;
        }
    }

    /**
     * Feeds both side lists; each instance uses one item layout and takes stable ids from the
     * document ids.
     */
    private class DocumentAdapter extends RecyclerView.Adapter<DocumentListViewHolder>{
        private int layoutId;
        private List<PdfDocument> documents = new ArrayList<>();
        public DocumentAdapter(int layoutId)
        {
            this.layoutId = layoutId;
            // Stable ids rely on getItemId below.
            setHasStableIds(true);
        }

        public PdfDocument getDocumentAt(int index)
        {
            // An out-of-range index yields null, which the holder then receives.
            if(index >=0 && index < documents.size())
                return documents.get(index);
            else
                return null;
        }
        @Override
        public void onBindViewHolder(@NonNull DocumentListViewHolder holder, int position) {
            holder.setPdfDocument(getDocumentAt(position));
        }

        @NonNull
        @Override
        public DocumentListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // the view type is the item layout resource id
            View root = LayoutInflater.from(getContext()).inflate(viewType,parent,false);
            return new DocumentListViewHolder(root);
        }

        @Override
        public synchronized int getItemViewType(int position) {
            // The layout id doubles as the view type, so onCreateViewHolder can inflate it
            // directly; all items share that one type.
            return layoutId;
        }

        public void setDocuments(List<PdfDocument> documents)
        {
            // Null or empty input becomes a fresh empty list, so getItemCount always has a list; a
            // non-empty list is kept as the given reference.
            if(documents == null || documents.size() <=0 )
            {
                this.documents = new ArrayList<>();
            }
            else
            {
                this.documents = documents;
            }
            // Rebinds the whole list.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return documents.size();
        }

        @Override
        public long getItemId(int position) {
            PdfDocument doc = getDocumentAt(position);
            // Missing documents get id -1.
            if(doc != null)
                return doc.getId();
            else
                return -1;
        }
    }

    /**
     * Holder for side-list items, which show the document name where the main holder shows the
     * date.
     */
    private class DocumentListViewHolder extends PdfDocumentViewHolder
    {

        public DocumentListViewHolder(View root)
        {
            super(root);
        }

        @Override
        protected String getDateText(PdfDocument doc) {
            return doc.getName();
        }

        @Override
        protected Fragment getFragment() {
            return KioskFragment.this;
        }

        @Override
        public void onViewClicked(View view)
        {
            try
            {
                // Passes the shown main issue along with the tapped document; the event is
                // recorded only if the call did not throw.
                KioskFragment.this.getMainActivity().onDocumentClicked(getDocument(),mMainDocumentHolder.getDocument(),-1,KioskFragment.this);
                BaseApp.get().getGA().trackEvent("buttonClick","Kiosk", GA.getDocumentType(getDocument()),GA.getDocumentTrackingLabel(getDocument()));
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
    }
}
