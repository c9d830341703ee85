/*
 * Runs the app's main screen. It has a left drawer menu, a top bar whose buttons switch
 * `main_container` between a kiosk, an archive and a Themen fragment, and a full-screen container
 * for search, onboarding and modal fragments. `onCreate` wires the views and restores the last
 * used tab. `onResume` either reselects that tab or adds the onboarding fragment, then decides
 * whether the tracking, probe-abo and consent dialogs appear. `uiEvent` reacts to the registered
 * events for init done, probe-abo finished and zip downloads. Opening a document runs a shared
 * chain: access check, then update check, then download state, then the reader opener enriched
 * with extras.
 */
package com.obnomex.epaper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obnomex.epaper.base.BackPressHandler;
import com.obnomex.epaper.base.BaseActivity;
import com.obnomex.epaper.base.BaseFragment;
import com.obnomex.epaper.gui.FullDrawerLayout;
import com.obnomex.epaper.gui.PopupsHelper;
import com.obnomex.epaper.menu.MenuAutoDeleteFragment;
import com.obnomex.epaper.menu.MenuFragment;
import com.obnomex.epaper.menu.MenuLoginFragment;
import com.obnomex.epaper.menu.MenuRegionFragment;
import com.obnomex.epaper.menu.WebLoginFragment;
import com.obnomex.epaper.model.BaseAutoDeleteTask;
import com.obnomex.epaper.model.ConsentManager;
import com.obnomex.epaper.model.ErasmoV4ExternalAbo;
import com.obnomex.epaper.model.GA;
import com.obnomex.epaper.model.PopupRatingManager;
import com.obnomex.epaper.onboarding.OnboardingFragment;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.P4PStorageManager;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4p.model.HelloMessage;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.tmgs.TMGSArticle;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pushlib.DirectPushManager;
import com.obnomex.pushlib.PushLib;
import com.obnomex.util.TextUtils;
import com.obnomex.util.download.zip.ZipDir;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as the single click listener for every top-bar button and as the event receiver for the
 * keys registered in `onResume` and `onDocumentClicked`.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, EvReceiver {

    /**
     * The three tabs that can fill `main_container`. The current one lives in `mLastUsedFragment`
     * and is saved in `onSaveInstanceState` under `LAST_FRAGMENT_BUNDLE_KEY`, so it survives
     * activity recreation.
     */
    public enum NAV_FRAGMENT { KIOSK_FRAGMENT, ARCHIVE_FRAGMENT, THEMEN_FRAGMENT }
    private static final String LAST_FRAGMENT_BUNDLE_KEY = "last_fragment_key";

    /**
     * The onboarding fragment is added to `main_splash` under this tag. The tags are looked up
     * again in `onBackPressed`, `onStart` and the hide methods, so any fragment added elsewhere
     * must reuse the same strings to be found.
     */
    public static final String ONBOARDING_FRAGMENT_TAG = "onboardingFragment";
    public static final String SEARCH_FRAGMENT_TAG = "searchFragment";
    /**
     * `showTutorial` adds its fragment under this tag in `main_full_screen_container`.
     * `onBackPressed`, `hideTutorialFragment` and `onStart` find and remove it by the same tag.
     */
    public static final String MODAL_POPUP_FRAGMENT_TAG = "bigPopup";

    private FullDrawerLayout mDrawerLayout;
    private TextView mTitleTextView;
    private View mMenuButton;
    private View mKioskButton;
    private View mArchiveButton;
    private View mThemenButton;
    private View mNewsButton;
    private View mSearchButton;

    /**
     * Starts at the kiosk for a fresh launch. `onCreate` overwrites it from saved state, and each
     * `goto*Fragment` method updates it before calling `updateTitle`.
     */
    protected NAV_FRAGMENT mLastUsedFragment = NAV_FRAGMENT.KIOSK_FRAGMENT;
    /**
     * Both tab fragments are created lazily by their getters and then reused, so switching tabs
     * replaces the container with the same instances instead of new ones.
     */
    private KioskFragment mKioskFragment;
    private ArchiveFragment mArchiveFragment;

    /**
     * The null check lets callers pass buttons that `onCreate` could not find in the current
     * layout.
     */
    private void activateHeaderBtn(View view) {

        if (view == null) return;
        view.setActivated(true);

    }

    private void deactivateHeaderBtn(View view) {
        if (view == null) return;
        view.setActivated(false);
    }

    /**
     * Shows the choice popup for a document whose archived copy is outdated but still complete
     * locally. Tapping the background only dismisses it. Each button dismisses first and then
     * hands the same document and options to the base update or open handler.
     */
    private void performIssueUpdatePopupShow(final PdfDocument doc, final Object options) {
        if (doc == null) return;

        LayoutInflater inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.updated_document_popup, null);

        View downloadButton = layout.findViewById(R.id.updatedDoc_downloadButton);
        View openButton = layout.findViewById(R.id.updatedDoc_openButton);

        // Width and both margins come from dimension resources; the height argument is passed as
        // 0.
        PopupsHelper.AnchoredPopup pop = BaseApp.get().popups().windowPopup(layout,
                getResources().getDimensionPixelSize(R.dimen.updated_document_width),0,
                getResources().getDimensionPixelSize(R.dimen.updated_document_margin),
                getResources().getDimensionPixelSize(R.dimen.updated_document_margin));

        final PopupWindow pw = pop.build(MainActivity.this, null);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();

                issueUpdatePopupOnUpdate(doc, options);

            }
        });

        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();

                issueUpdatePopupOnOpen(doc, options);

            }
        });

        // Centred over `main_mainLayout`, the same root view that gets the window-insets listener
        // in `onPostCreate`.
        pop.showIn(MainActivity.this, findViewById(R.id.main_mainLayout), Gravity.CENTER);

    }

    /**
     * Deactivates whichever of the three tab buttons is not the given view, then activates the
     * given one. Passing `null` or a non-tab view therefore deactivates all three, and the null
     * check in `activateHeaderBtn` skips activation.
     */
    private void selectNavBtn(View view) {
        if (mKioskButton!=view) deactivateHeaderBtn(mKioskButton);
        if (mArchiveButton!=view) deactivateHeaderBtn(mArchiveButton);
        if (mThemenButton!=view) deactivateHeaderBtn(mThemenButton);
        activateHeaderBtn(view);
    }

    /**
     * The days shown are the maximum `getProbeAboDays` over the region groups that return a
     * probe-abo product for `getProbeAboProduct(true)`. For example, groups with 7 and 14 days
     * give 14. If no group qualifies, the message is formatted with 0.
     */
    private void showProbeAboMessage() {
        int longestProbeAboMessageDuration = 0;
        List<PdfGroup> regionGroups = BaseApp.get().regionModel().getRegionGroups();
        for (PdfGroup regionGroup : regionGroups) {
            if (regionGroup.getProbeAboProduct( true) != null) {
                if (regionGroup.getProperties().getProbeAboDays() > longestProbeAboMessageDuration) {
                    longestProbeAboMessageDuration = regionGroup.getProperties().getProbeAboDays();
                }
            }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.probeabo_title);
        String message = getString(R.string.probeabo_message, longestProbeAboMessageDuration);
        builder.setMessage(message);

        // OK and cancel both clear the pending flag. Later checks in `onResume`,
        // `hideOnboardingFragment` and `uiEvent` then skip the dialog, so it is shown once per
        // pending state.
        final Runnable eventWhenConfirmTrackingDialog = new Runnable() {
            @Override
            public void run() {
                BaseApp.get().regionModel().setProbeAboMessagePending(false);
            }
        };

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                eventWhenConfirmTrackingDialog.run();
            }
        });

        // Because the dialog is cancelable, back or an outside tap also clear the flag through the
        // cancel listener.
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                eventWhenConfirmTrackingDialog.run();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * With consent enabled, the tracking dialog is never built and only a pending probe-abo
     * message is shown. Otherwise the user's choice sets the same on/off value on all five
     * tracking switches and clears the tracking-pending flag.
     */
    private void showTrackingMessage() {

        if (ConsentManager.get().isConsentEnabled()) {
            if (BaseApp.get().regionModel().probeAboMessagePending()) {
                showProbeAboMessage();
            }
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.tracking_title);
            String message = getString(R.string.tracking_message, getString(R.string.app_name));
            builder.setMessage(message);

            // The probe-abo check runs inside the button handlers, so that dialog opens only after
            // the tracking dialog is answered instead of stacking on top of it.
            final Runnable eventWhenStatisticsEnabled = new Runnable() {
                @Override
                public void run() {
                    BaseApp.get().getGA().setTrackingMessagePending(false);
                    BaseApp.get().getGA().setTrackingEnabled(true);
                    BaseApp.get().getIVW().setTrackingEnabled(true);
                    BaseApp.get().getAppCenter().setTrackingEnabled(true);
                    BaseApp.get().getP4PTracking().setTrackingEnabled(true);

                    if (BaseApp.get().regionModel().probeAboMessagePending()) {
                        showProbeAboMessage();
                    }
                }
            };

            final Runnable eventWhenStatisticsDisabled = new Runnable() {
                @Override
                public void run() {
                    BaseApp.get().getGA().setTrackingMessagePending(false);
                    BaseApp.get().getGA().setTrackingEnabled(false);
                    BaseApp.get().getIVW().setTrackingEnabled(false);
                    BaseApp.get().getAppCenter().setTrackingEnabled(false);
                    BaseApp.get().getP4PTracking().setTrackingEnabled(false);

                    if (BaseApp.get().regionModel().probeAboMessagePending()) {
                        showProbeAboMessage();
                    }
                }
            };

            builder.setPositiveButton(R.string.tracking_positive_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    eventWhenStatisticsEnabled.run();
                }
            });
            builder.setNegativeButton(R.string.tracking_negative_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    eventWhenStatisticsDisabled.run();
                }
            });

            // Not cancelable, so the pending flag and the tracking switches can only change
            // through one of the two buttons.
            builder.setCancelable(false);

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Called from `onCreate`, `onResume` and `onConfigurationChanged`. Phones are pinned to
     * portrait, and other devices follow the sensor.
     */
    private void updateOrientation() {

        if (BaseApp.get().isSmartphone()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    }

    /**
     * Maps the current tab to its title string. The null check covers layouts without a title
     * view.
     */
    private void updateTitle() {
        if (mTitleTextView == null) return;
        switch (mLastUsedFragment) {
            case KIOSK_FRAGMENT:
                mTitleTextView.setText(R.string.kiosk_tab);
                break;
            case ARCHIVE_FRAGMENT:
                mTitleTextView.setText(R.string.archive_tab);
                break;
            case THEMEN_FRAGMENT:
                mTitleTextView.setText(R.string.themen_tab);
                break;
        }
    }

    public ArchiveFragment getArchiveFragment() {
        if (mArchiveFragment == null) mArchiveFragment = new ArchiveFragment();
        return mArchiveFragment;
    }

    /**
     * The cast assumes `main_container` holds only `P4PFragment` subclasses. The result is `null`
     * when the container is empty, which `uiEvent` uses to decide whether to show the kiosk.
     */
    public P4PFragment getCurrentFragment() {
        return (P4PFragment)getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /**
     * Onboarding wins over the modal popup when both are present. `null` means neither is
     * attached.
     */
    public Fragment getCurrentFullscreenFragment() {
        Fragment fs = getSupportFragmentManager().findFragmentByTag(ONBOARDING_FRAGMENT_TAG);
        if (fs != null) return fs;
        fs = getSupportFragmentManager().findFragmentByTag(MODAL_POPUP_FRAGMENT_TAG);
        if (fs != null) return fs;
        return null;
    }

    /**
     * Supplies the label of the tab being left, passed by `onClick` to `trackEvent`. The archive
     * tab reports one of two labels depending on whether `isMerzettelDisplayed` is true.
     */
    public String getGALabel() {
        switch (mLastUsedFragment) {
            case KIOSK_FRAGMENT:
                return "Kiosk";
            case ARCHIVE_FRAGMENT:
                return getArchiveFragment() != null && getArchiveFragment().isMerzettelDisplayed()?"Merkzettel":"Meine Ausgaben";
            case THEMEN_FRAGMENT:
                return "Themenradar";
            default:
                return null;
        }
    }

    public KioskFragment getKioskFragment() {
        if (mKioskFragment == null) mKioskFragment = BaseApp.get().getKioskFragment();
        return mKioskFragment;
    }

    public MenuFragment getMenuFragment() {
        return (MenuFragment)getSupportFragmentManager().findFragmentByTag(getString(R.string.menu_tag));
    }

    /**
     * Defaults to the `showArchive` action, which `gotoArchiveFragment(String)` also uses to
     * choose the tracked screen name.
     */
    public void gotoArchiveFragment() {
        gotoArchiveFragment("showArchive");
    }

    /**
     * The replace runs only when another fragment is in the container, so tapping the kiosk tab
     * twice neither recreates nor reattaches it. Button state, title and the search overlay are
     * updated either way.
     */
    public void gotoKioskFragment() {

        if (!(getCurrentFragment() instanceof KioskFragment))
            getSupportFragmentManager().beginTransaction().replace(R.id.main_container, getKioskFragment()).commit();

        selectNavBtn(mKioskButton);
        mLastUsedFragment = NAV_FRAGMENT.KIOSK_FRAGMENT;
        updateTitle();
        hideSearchFragment(true);

        BaseApp.get().getGA().trackScreen("Kiosk");

    }

    /**
     * A new search fragment and its arguments are built on every call. It is only added when no
     * fragment with `SEARCH_FRAGMENT_TAG` exists, so a second call while search is open discards
     * the new instance. The screen is tracked in both cases.
     */
    public void gotoSearchFragment(String phraseToFillIn, boolean calledToAddTopic, boolean doAnimation) {

        Fragment searchFragment = TMGSManager.get().getAppCallback().getSearchFragment(this);
        Bundle searchFragmentArgs = new Bundle();

        // The phrase key is omitted when `null`; `CALLED_TO_ADD_TOPIC` is always set.
        if (phraseToFillIn != null) {
            searchFragmentArgs.putString("PHRASE_TO_FILL_IN", phraseToFillIn);
        }
        searchFragmentArgs.putBoolean("CALLED_TO_ADD_TOPIC", calledToAddTopic);
        searchFragment.setArguments(searchFragmentArgs);

        if (getSupportFragmentManager().findFragmentByTag(SEARCH_FRAGMENT_TAG) == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (doAnimation) {
                transaction.setCustomAnimations(R.anim.frag_push_in, R.anim.frag_no_anim);
            }
            transaction.add(R.id.main_full_screen_container, searchFragment, SEARCH_FRAGMENT_TAG);
            transaction.commit();
        }

        BaseApp.get().getGA().trackScreen("Suche");
    }

    /**
     * The callback places the topic fragment into `main_container` itself; this method only
     * updates the tab state around it.
     */
    public void gotoThemenFragment() {

        TMGSManager.get().getAppCallback().showTopicMonitorFragment(this, R.id.main_container);

        selectNavBtn(mThemenButton);
        mLastUsedFragment = NAV_FRAGMENT.THEMEN_FRAGMENT;
        updateTitle();
        hideSearchFragment(true);

        BaseApp.get().getGA().trackScreen("Themenradar");

    }

    public void hideBlockingView() {
        findViewById(R.id.main_blocking_view).setVisibility(View.GONE);
    }

    /**
     * `commitAllowingStateLoss` lets this run even after the activity state has been saved, where
     * a plain `commit` would throw.
     */
    public void hideFullscreenFragment() {
        Fragment fs = getSupportFragmentManager().findFragmentByTag(ONBOARDING_FRAGMENT_TAG);
        if (fs != null) {
            getSupportFragmentManager().beginTransaction().remove(fs).commitAllowingStateLoss();
        }
        fs = getSupportFragmentManager().findFragmentByTag(MODAL_POPUP_FRAGMENT_TAG);
        if (fs != null) {
            getSupportFragmentManager().beginTransaction().remove(fs).commitAllowingStateLoss();
        }
    }

    /**
     * Closes with animation whenever the drawer is open; does nothing when it is already closed.
     */
    public void hideMenu(boolean animate) {
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) mDrawerLayout.closeDrawer(Gravity.LEFT, true);
    }

    /**
     * Removes the onboarding fragment, then runs the dialog sequence that `onResume` and the
     * `evProbeAboFinished` handler skip while onboarding is showing. Any exception from the
     * transaction is swallowed so the dialogs and consent view still get their chance.
     */
    @Override
    public void hideOnboardingFragment(boolean doAnimation) {

        Fragment onBoardingFragment = getSupportFragmentManager().findFragmentByTag(ONBOARDING_FRAGMENT_TAG);
        if (onBoardingFragment != null) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (doAnimation) {
                    transaction.setCustomAnimations(R.anim.frag_no_anim, R.anim.frag_slide_out);
                }
                transaction.remove(onBoardingFragment);
                transaction.commit();
            }
            catch (Throwable e) {
            }
        }

        // The tracking dialog has priority; a pending probe-abo message then follows from inside
        // its button handlers.
        if (BaseApp.get().getGA().trackingMessagePending()) {
            showTrackingMessage();
        }
        else if (BaseApp.get().regionModel().probeAboMessagePending()) {
            showProbeAboMessage();
        }

        // The consent view loads whenever consent is enabled, independent of the dialogs above.
        if (ConsentManager.get().isConsentEnabled()) {
            ConsentManager.get().loadConsentView(this);
        }
    }

    /**
     * Removes the search overlay if present. The pop-out animation runs only when requested, and
     * with no search fragment nothing happens.
     */
    public void hideSearchFragment(boolean doAnimation) {
        Fragment searchFragment = getSupportFragmentManager().findFragmentByTag(SEARCH_FRAGMENT_TAG);
        if (searchFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (doAnimation) {
                transaction.setCustomAnimations(R.anim.frag_no_anim, R.anim.frag_pop_out);
            }
            transaction.remove(searchFragment);
            transaction.commit();
        }
    }

    public void hideTutorialFragment(boolean animate) {
        Fragment popupFragment = getSupportFragmentManager().findFragmentByTag(MODAL_POPUP_FRAGMENT_TAG);
        if (popupFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (animate) {
                transaction.setCustomAnimations(R.anim.frag_no_anim, R.anim.frag_slide_out);
            }
            transaction.remove(popupFragment);
            transaction.commit();
        }
    }

    public boolean isMenuShowed() {
        return mDrawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    /**
     * Returns true only while the drawer is open and the menu fragment consumed the back press.
     * This relies on `getMenuFragment` finding the menu whenever the drawer is open.
     */
    private FullDrawerLayout.DrawerBackListener mDrawerBackListener = new FullDrawerLayout.DrawerBackListener() {
        @Override
        public boolean handleBackPressed() {
            return isMenuShowed() && getMenuFragment().handleBackPressed();
        }
    };

    /**
     * Returns true only when the choice popup is shown. Without a network the local copy is opened
     * directly. With a `READY` zip the user chooses. Otherwise an update starts at once. Any
     * exception falls through to `false`.
     */
    @Override
    protected boolean issueUpdatePopupShow(final P4PFragment fragment, final PdfDocument doc, final Object options) {
        if (doc == null) return false;
        try {
            if (!Settings.hasNetwork()) { // without network, open what is there
                issueUpdatePopupOnOpen(doc, options);
                return false;
            }

            if (App.get().getZipDirForDoc(doc).getStatus() == ZipDir.READY) { // local copy available, let the user choose
                performIssueUpdatePopupShow(doc, options);
                return true;
            } else {
                issueUpdatePopupOnUpdate(doc, options);
            }
        } catch (Throwable e) { }
        return false;
    }

    /**
     * Shows both the hello and the update message, ignoring their already-shown state.
     */
    @Override
    public void layoutShowAllHelloMessages(View backgroundClickView) {
        layoutShowHelloMessage(false);
        layoutShowUpdateMessages(false);
    }

    /**
     * Shows only the first message of all messages and confirms it before display. HTML messages
     * prefer the downloaded file URL and fall back to the message text as URL. PLAIN messages pass
     * the text as content. Any other type is shown with both `null`.
     */
    @Override
    public void layoutShowAllInappMessages(View backgroundClickView) {
        ArrayList<InappMessage> inappMessages = (ArrayList<InappMessage>) InappMsgService.get().getAllMessages();
        if (inappMessages != null && inappMessages.size() > 0) {
            InappMessage inappMessage = inappMessages.get(0);
            InappMsgService.get().confirmMessage(null, inappMessage);

            String msgContent = null;
            String msgUrl = null;
            if (inappMessage.getType().equals("HTML")) {
                msgUrl = inappMessage.getDownloadedHtmlMsgFileUrl();
                if (msgUrl == null) {
                    // If no downloaded html file is available, fall back to the message text
                    msgUrl = inappMessage.getMessgeText();
                }
            }
            else if (inappMessage.getType().equals("PLAIN")) {
                msgContent = inappMessage.getMessgeText();
            }

            showModalFragment(MessageFragment.createInstance(getResources().getString(R.string.menu_inappmessage_button), msgContent, null, msgUrl));
        }
    }

    /**
     * Needs a valid app state. With `onlyNew`, the message is skipped unless
     * `shouldShowNormalMessage` allows it. The message is marked shown before the empty check, so
     * an empty text still counts as shown.
     */
    @Override
    public void layoutShowHelloMessage(boolean onlyNew) {
        if (App.get().getState()==null || !App.get().getState().isValid()) return;

        HelloMessage helloMsg=App.get().getState().getMainJSON().getHelloMessageObject();
        if (helloMsg==null || (onlyNew && !helloMsg.shouldShowNormalMessage())) return;

        String msg=helloMsg.getNormalMessage();
        helloMsg.setNormalMessageShowed();

        if (msg==null || msg.length()==0) return;
        showModalFragment(MessageFragment.createInstance(getResources().getString(R.string.menu_hello_message),msg,null, null));
    }

    @Override
    public void layoutShowNewHelloMessages(View backgroundClickView) {
        layoutShowHelloMessage(true);
        layoutShowUpdateMessages(true);
    }

    @Override
    public void layoutShowNewInappMessages(View backgroundClickView) {
        // COUPON entries are removed through the iterator, which allows removal during the loop.
        // The first remaining pending message is then confirmed and shown with the same HTML/PLAIN
        // mapping as `layoutShowAllInappMessages`.
        ArrayList<InappMessage> inappMessages = (ArrayList<InappMessage>) InappMsgService.get().getPendingMessages();
        Iterator<InappMessage> it = inappMessages.iterator();
        while (it.hasNext()) {
            if (it.next().getType().equals("COUPON")) {
                it.remove();
            }
        }

        if (inappMessages.size() > 0) {
            InappMessage inappMessage = inappMessages.get(0);
            InappMsgService.get().confirmMessage(null, inappMessage);

            String msgContent = null;
            String msgUrl = null;
            if (inappMessage.getType().equals("HTML")) {
                msgUrl = inappMessage.getDownloadedHtmlMsgFileUrl();
                if (msgUrl == null) {
                    // If no downloaded html file is available, fall back to the message text
                    msgUrl = inappMessage.getMessgeText();
                }
            }
            else if (inappMessage.getType().equals("PLAIN")) {
                msgContent = inappMessage.getMessgeText();
            }

            showModalFragment(MessageFragment.createInstance(getResources().getString(R.string.menu_inappmessage_button), msgContent, null, msgUrl));
        }
    }

    /**
     * Same flow as `layoutShowHelloMessage`, using the update-message getters, flag and title.
     */
    @Override
    public void layoutShowUpdateMessages(boolean onlyNew) {
        if (App.get().getState()==null || !App.get().getState().isValid()) return;

        HelloMessage helloMsg=App.get().getState().getMainJSON().getHelloMessageObject();
        if (helloMsg==null || (onlyNew && !helloMsg.shouldShowUpdateMessage())) return;

        String msg=helloMsg.getUpdateMessage();
        helloMsg.setUpdateMessageShowed();

        if (msg==null || msg.length()==0) return;
        showModalFragment(MessageFragment.createInstance(getResources().getString(R.string.menu_update_message),msg,null, null));
    }

    /**
     * Fills the rating manager's feedback data only when it reports that its rating thread should
     * start. Any exception abandons the remaining setup silently, leaving the earlier setters
     * applied.
     */
    @Override
    public void onApplicationInitDone(AppState appState) {
        super.onApplicationInitDone(appState);

        try {
            PopupRatingManager ratingManager = PopupRatingManager.INSTANCE;
            if (ratingManager.checkIfShouldStartRatingThread()) {
                ratingManager.setFeedbackAndroidHardwareName(C.get.getAndroidHardwareName());
                ratingManager.setFeedbackAndroidOSVersion(C.get.getAndroidOsVersion());
                ratingManager.setFeedbackAppID(C.USE_APPID ? getString(R.string.feedbackMailAppIdTemplate, Settings.get().getAppId()) : "");
                ratingManager.setFeedbackDeviceID(Settings.get().getUDIDForFeedback());
                String availableSpace;
                try {
                    // If the storage size cannot be read, the localized unknown text is used
                    // instead of failing the whole setup.
                    availableSpace = TextUtils.formatSizeToGB(P4PStorageManager.get().getPrimaryStorage(false).getAvailSize());
                } catch (Throwable e) {
                    availableSpace = getString(R.string.feedback_email_storage_unknown);
                }
                ratingManager.setFeedbackStorageRemaining(availableSpace);
                ratingManager.setFeedbackAppVersion(C.get.getAppVersion(getApplicationContext()));
                ratingManager.setFeedbackAppName(getResources().getString(R.string.app_name));

                // The feedback address is looked up by country code. A missing or empty entry
                // falls back to the `de` entry; for example, a code with no mapping uses the `de`
                // address.
                String emailTest = appState.getMainJSON().getFeedbackEmails().get(Settings.get().getCountryCode());
                if (emailTest == null || emailTest.length() == 0) {
                    ratingManager.setFeedbackMailAddress(appState.getMainJSON().getFeedbackEmails().get("de"));
                }
                else {
                    ratingManager.setFeedbackMailAddress(emailTest);
                }

                // The three thresholds come from the main JSON parameters; a missing key passes
                // `null` to the setter.
                Map<String,String> values = appState.getMainJSON().getParameters();
                ratingManager.setShowThresholdTime(values.get("APPRatingP1"));
                ratingManager.setRemindThresholdTime(values.get("APPRatingP2"));
                ratingManager.setSkipThresholdTime(values.get("APPRatingP3"));
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Back handling goes from the topmost layer down. An onboarding fragment that does not handle
     * back finishes the activity. Search that does not handle back is hidden. A modal popup
     * consumes back only if it handles it. An open menu is closed when its fragment does not
     * handle back. The current tab fragment may consume it. Otherwise the default behaviour runs.
     */
    @Override
    public void onBackPressed() {

        Fragment onbrd = getSupportFragmentManager().findFragmentByTag(ONBOARDING_FRAGMENT_TAG);
        if (onbrd instanceof BackPressHandler) {
            if (!((BackPressHandler)onbrd).handleBackPressed()) finish();
            return;
        }

        Fragment searchFragment = getSupportFragmentManager().findFragmentByTag(SEARCH_FRAGMENT_TAG);
        if (searchFragment instanceof BackPressHandler) {
            if (!((BackPressHandler)searchFragment).handleBackPressed()) hideSearchFragment(true);
            return;
        }

        // Unlike onboarding and search, an unhandled back here falls through to the menu and tab
        // checks instead of returning.
        Fragment modalPopupFragment = getSupportFragmentManager().findFragmentByTag(MODAL_POPUP_FRAGMENT_TAG);
        if (modalPopupFragment instanceof BackPressHandler) {
            if (((BackPressHandler)modalPopupFragment).handleBackPressed()) {
                return;
            }
        }

        if (isMenuShowed()) {
            final MenuFragment menuFragment=getMenuFragment();
            if (!menuFragment.handleBackPressed()) hideMenu(true);
            return;
        }

        P4PFragment f=getCurrentFragment();
        if (f instanceof BaseFragment && ((BaseFragment)f).handleBackPressed()) return;

        super.onBackPressed();

    }

    /**
     * When the drawer is open, the menu button works like back inside the menu. If the menu
     * reports `supportsBackPress`, it returns immediately without calling `handleBackPressed`.
     * Otherwise the drawer closes only when `handleBackPressed` returns false.
     */
    @Override
    public void onClick(View v) {
        if (v == mMenuButton) {
            if (isMenuShowed()) {
                MenuFragment menu = getMenuFragment();
                if (menu.supportsBackPress() || menu.handleBackPressed()) return;
                hideMenu(true);
            }
            else showMenu(true);
        } else if (v==mKioskButton) {
            // `getGALabel` is read before navigating, so the event records the tab being left and
            // the tab being opened.
            BaseApp.get().getGA().trackEvent("buttonClick", getGALabel() , "Kiosk", null);
            gotoKioskFragment();
        } else if (v==mArchiveButton) {
            BaseApp.get().getGA().trackEvent("buttonClick", getGALabel() , "Meine Ausagben", null);
            gotoArchiveFragment();
        } else if (v==mThemenButton) {
            BaseApp.get().getGA().trackEvent("buttonClick", getGALabel() , "Themenradar", null);
            gotoThemenFragment();
        } else if (v == mNewsButton) {
            BaseApp.get().getGA().trackEvent("buttonClick", getGALabel(), "News", null);
            Bundle webFragmentBundle = new Bundle();
            webFragmentBundle.putString("extraTitle", getString(R.string.menu_news_button));
            webFragmentBundle.putString("extraUrl", BaseApp.get().getNewsUrl());
            WebViewFragment webViewFragment = new WebViewFragment();
            webViewFragment.setArguments(webFragmentBundle);
            showModalFragment(webViewFragment);
        }

        else if (v == mSearchButton) {
            gotoSearchFragment(null, false, true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateOrientation();
    }

    /**
     * Views are looked up only after `setContentView`. Every top-bar button is optional, so each
     * one gets its listener only when found. The tab fragment itself is not placed here; `uiEvent`
     * or the restored fragment state fills the container.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);

        App.get().mainActivityOnCreate(this);
        App.get().setStartActivityClass(MainActivity.class);

        updateOrientation();

        mDrawerLayout = (FullDrawerLayout) findViewById(R.id.main_drawerLayout);
        mDrawerLayout.setScrimColor(ResourcesCompat.getColor(getResources(), R.color.semi_transparent_black_light, getTheme()));

        // The back listener lets the drawer ask the menu fragment to handle back first.
        mDrawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.colorPrimary));
        mDrawerLayout.setBackListener(mDrawerBackListener);

        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) { }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) { }

            // Hides the menu's soft keyboard whenever the drawer finishes closing.
            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                MenuFragment menu = getMenuFragment();
                if (menu!=null) menu.hideKeyboard();
            }

            @Override
            public void onDrawerStateChanged(int newState) { }
        });

        mTitleTextView = (TextView) findViewById(R.id.mainTopBar_title);

        mMenuButton = findViewById(R.id.mainTopBar_menuBtn);
        if (mMenuButton != null) mMenuButton.setOnClickListener(this);

        mKioskButton = findViewById(R.id.mainTopBar_kioskBtn);
        if (mKioskButton != null) mKioskButton.setOnClickListener(this);

        mArchiveButton = findViewById(R.id.mainTopBar_archiveBtn);
        if (mArchiveButton != null) mArchiveButton.setOnClickListener(this);

        mThemenButton = findViewById(R.id.mainTopBar_themenBtn);
        if (mThemenButton != null) mThemenButton.setOnClickListener(this);

        mNewsButton = findViewById(R.id.mainTopBar_newsBtn);
        if (mNewsButton != null) mNewsButton.setOnClickListener(this);

        mSearchButton = findViewById(R.id.mainTopBar_searchBtn);
        if (mSearchButton != null) mSearchButton.setOnClickListener(this);

        // Restores the tab before `updateTitle`, so the title matches the tab after recreation.
        if (savedInstanceState != null) {
            mLastUsedFragment = (NAV_FRAGMENT) savedInstanceState.getSerializable(LAST_FRAGMENT_BUNDLE_KEY);
        }

        updateTitle();

    }

    /**
     * Convenience overload with no parent document.
     */
    public boolean onDocumentClicked(PdfDocument doc, int docList, P4PFragment fragment) {
        return onDocumentClicked(doc, null, docList, fragment);
    }

    /**
     * The rating manager is notified before the base pause and the consent manager after it.
     */
    @Override
    protected void onPause() {
        PopupRatingManager.INSTANCE.onApplicationPause(this);

        super.onPause();

        ConsentManager.get().onPause();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Attached after creation so the listener below controls how insets reach the main
        // layout's children.
        findViewById(R.id.main_mainLayout).setOnApplyWindowInsetsListener(mInsetListener);
    }

    /**
     * Gives every child the full, original insets instead of stopping at the first child that
     * consumes them, which is what the default dispatch does. If at least one child consumed them,
     * the system-window insets are reported as consumed to the parent.
     */
    private View.OnApplyWindowInsetsListener mInsetListener = new View.OnApplyWindowInsetsListener() {
        @Override
        public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
            boolean force = false;
            if (v instanceof ViewGroup) {
                ViewGroup vpg = (ViewGroup) v;
                for (int i = 0; i < vpg.getChildCount(); i++) {
                    WindowInsets res = vpg.getChildAt(i).dispatchApplyWindowInsets(insets);
                    if (res.isConsumed()) {
                        force = true;
                    }
                }
            }
            if (force) return insets.consumeSystemWindowInsets();
            else return insets;
        }
    };

    /**
     * Clears all notifications on each resume and registers for the init-done and
     * probe-abo-finished events that `uiEvent` handles.
     */
    @Override
    protected void onResume() {
        super.onResume();

        updateOrientation();
        PushLib.cancelAllNotifications(this);

        EV.register("evAppInitDone", this);
        EV.register("evProbeAboFinished", this);

        // Set to true only on the onboarding branch, and used below to hold back the dialogs while
        // onboarding is visible.
        boolean displayKiosk = false;

        // When `initApp(false)` returns false and onboarding was already shown, only the tab
        // buttons and title are restored. Otherwise the onboarding fragment is added, unless one
        // is already attached from an earlier resume or from restored state.
        if (!App.get().initApp(false) && App.getPreferences().getBoolean("prefOnboardingShowed", false)) {

            hideBlockingProgressDialog();

            switch (mLastUsedFragment) {
                case KIOSK_FRAGMENT:
                    selectNavBtn(mKioskButton);
                    break;
                case ARCHIVE_FRAGMENT:
                    selectNavBtn(mArchiveButton);
                    break;
                case THEMEN_FRAGMENT:
                    selectNavBtn(mThemenButton);
                    break;
            }

            updateTitle();

        } else {
            Fragment onboardingFragment = getSupportFragmentManager().findFragmentByTag(ONBOARDING_FRAGMENT_TAG);
            if (onboardingFragment == null) {
                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                t.add(R.id.main_splash, new OnboardingFragment(), ONBOARDING_FRAGMENT_TAG);
                t.commit();
            }

            displayKiosk = true;
        }

        // The Themen and search buttons are shown only when `hasXmlFeatures` is true, and are
        // re-evaluated on every resume.
        if (BaseApp.get().hasXmlFeatures()) {
            if (mThemenButton != null) {
                mThemenButton.setVisibility(View.VISIBLE);
            }
            if (mSearchButton != null) {
                mSearchButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (mThemenButton != null) {
                mThemenButton.setVisibility(View.GONE);
            }
            if (mSearchButton != null) {
                mSearchButton.setVisibility(View.GONE);
            }
        }

        // Dialogs are only shown here when the onboarding is not displayed
        if (!displayKiosk) {
            if (BaseApp.get().getGA().trackingMessagePending()) {
                showTrackingMessage();
            }
            else if (BaseApp.get().regionModel().probeAboMessagePending()) {
                showProbeAboMessage();
            }

            if (ConsentManager.get().isConsentEnabled()) {
                ConsentManager.get().loadConsentView(this);
            }
        }

        PopupRatingManager.INSTANCE.onApplicationResume(this);
    }

    /**
     * Pairs with the restore in `onCreate`.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(LAST_FRAGMENT_BUNDLE_KEY, mLastUsedFragment);
    }

    /**
     * If the process starts without an app state, restored modal, search and tab fragments are
     * removed so they do not run without it. Each removal has its own try block so one failure
     * does not skip the others.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Without an app state, remove the restored fragments
        if (App.get().getState() == null) {
            try {
                Fragment modalFragment = getSupportFragmentManager().findFragmentByTag(MODAL_POPUP_FRAGMENT_TAG);
                if (modalFragment != null) {
                    getSupportFragmentManager().beginTransaction().remove(modalFragment).commit();
                }
            }
            catch (Throwable t) {

            }
            try {
                Fragment searchFragment = getSupportFragmentManager().findFragmentByTag(SEARCH_FRAGMENT_TAG);
                if (searchFragment != null) {
                    getSupportFragmentManager().beginTransaction().remove(searchFragment).commit();
                }
            }
            catch (Throwable t) {

            }
            try {
                P4PFragment visibleFragment = getCurrentFragment();
                if (visibleFragment != null) {
                    getSupportFragmentManager().beginTransaction().remove(visibleFragment).commit();
                }
            }
            catch (Throwable t) {

            }
        }
    }

    /**
     * Follows the document-open chain. Without access, a free-issue product is purchased directly;
     * otherwise the buy dialog opens with the issue id and, if there is one, the parent id. An
     * updated archive copy goes to the update popup. Only a `READY` zip opens the reader and
     * returns `openPdf`'s result; every other path returns false.
     */
    public boolean onDocumentClicked(PdfDocument doc, PdfDocument parent, int docList, P4PFragment fragment) {
        if (doc==null) return false;

        // no access to the document
        if (!App.get().abo().hasDocAccess(doc)) {

            // document has free issue product
            if(doc.hasFreeIssueProduct()) {
                App.get().purchaseFreeIssue(doc, null, true, null);
                return false;
            }

            Bundle args = new Bundle();
            args.putInt("issueId", doc.getId());
            if(parent!=null) args.putInt("parentIssueId", parent.getId());

            BuyDialogFragment dialog = new BuyDialogFragment();
            dialog.setArguments(args);
            showModalFragment(dialog);
            return false;
        }

        // start updating if there is a newer version
        PdfDocumentArchived docArchive;
        if (doc instanceof PdfDocumentArchived) docArchive = (PdfDocumentArchived) doc;
        else docArchive = App.get().archive().getArchivedDoc(doc);

        if (docArchive.isUpdated()) {
            issueUpdatePopupShow(fragment, docArchive, null);
            return false;
        }

        // zip file status check
        final ZipDir zipDir=App.get().getZipDirForDoc(doc);
        // A `null` zip directory stops here with false.
        if (zipDir==null) return false;

        if (zipDir.getStatus() != ZipDir.READY) {

            // If the download starts, the document is marked for auto-open. The activity also
            // registers for this zip's queue event, so `uiEvent` receives the matching
            // `pdfZipEvent-` key.
            if (App.get().downloadDoc(doc)) {
                // open the document automatically once downloaded
                BaseApp.get().setupAutoOpenDoc(doc);
                EV.register(zipDir.getEvQueueZipDirEvent(), this);
            }
            return false;
        }
        return openPdf(doc, docList, false);
    }

    public void showMenu(boolean animate) {
        showMenu(animate, null);
    }

    /**
     * Opens the drawer when closed and remembers that in `justOpened`, so a pushed submenu does
     * not animate while the drawer is sliding in. A recognised target resets the menu to its root,
     * pushes the submenu and sets `shouldDismissMenu` to true. An unknown or `null` target only
     * resets to root with the flag false.
     */
    public void showMenu(boolean animate, String targetMenu) {

        boolean justOpened = false;

        if (!mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.openDrawer(Gravity.LEFT, animate);
            justOpened = true;
        }

        MenuFragment menuFragment = getMenuFragment();

        if (targetMenu != null && menuFragment != null) {
            BaseFragment newFrag = null;
            // The login screen depends on the cached external abo: `ErasmoV4ExternalAbo` gets
            // `WebLoginFragment`, anything else gets `MenuLoginFragment`.
            if (targetMenu.equalsIgnoreCase("showLogin")) {
                newFrag = BaseApp.get().createExternalAboFromCache() instanceof ErasmoV4ExternalAbo ? WebLoginFragment.newInstance() : new MenuLoginFragment();
            }
            else if (targetMenu.equalsIgnoreCase("showRegion")) {
                newFrag = new MenuRegionFragment();
            }
            else if (targetMenu.equalsIgnoreCase("showAutoDelete")) {
                newFrag = new MenuAutoDeleteFragment();
            }

            if (newFrag != null) {
                Bundle args = new Bundle();
                args.putBoolean("shouldDismissMenu", true);
                menuFragment.setArguments(args);
                menuFragment.popToRootFragment(false);
                menuFragment.pushFragment(newFrag, menuFragment.getCurrentFragment(), !justOpened && animate);
                return;
            }

        }

        if (menuFragment != null) {
            Bundle args = new Bundle();
            args.putBoolean("shouldDismissMenu", false);
            menuFragment.setArguments(args);
            menuFragment.popToRootFragment(false);
        }
    }

    public void showBlockingView() {
        findViewById(R.id.main_blocking_view).setVisibility(View.VISIBLE);
    }

    /**
     * Always returns false immediately, because the dialog result arrives later through its
     * buttons.
     */
    protected boolean showDocumentMissingDialog(final PdfDocument doc, final String targetArticle, final CloudBookmark cloudBookmark) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.favDocumentMissingDialogMsg);
        alertDialogBuilder.setPositiveButton(R.string.favDocumentMissingDialogDownloadBtn, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // After starting the download, bookmarks with a type other than `text_article` or
                // `av_bookmark` are set to auto-open as bookmarks. All other cases auto-open the
                // document at `targetArticle`, which may be `null`. The buy dialog then opens with
                // `dialogMode` 1.
                App.get().downloadDoc(doc);

                if (cloudBookmark != null && !cloudBookmark.getType().equals("text_article") && !cloudBookmark.getType().equals("av_bookmark")) {
                    BaseApp.get().setupAutoOpenCloudBookmark(cloudBookmark);
                }
                else {
                    BaseApp.get().setupAutoOpenArticle(doc, targetArticle);
                }

                Bundle buyArgs = new Bundle();
                buyArgs.putInt("issueId", doc.getId());
                buyArgs.putInt("dialogMode", 1);
                BuyDialogFragment buyDialog = new BuyDialogFragment();
                buyDialog.setArguments(buyArgs);
                showModalFragment(buyDialog);
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.favDocumentMissingDialogCancelBtn, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.create().show();

        return false;
    }

    /**
     * Adds the tutorial only when no fragment holds the modal tag, so repeated calls never stack
     * tutorials.
     */
    public void showTutorial() {
        Fragment existingModal = getSupportFragmentManager().findFragmentByTag(MODAL_POPUP_FRAGMENT_TAG);
        if (existingModal == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.frag_slide_in, R.anim.frag_no_anim);
            transaction.add(R.id.main_full_screen_container, new TutorialFragment(), MODAL_POPUP_FRAGMENT_TAG);
            transaction.commit();
        }
    }

    @Override
    public boolean uiEvent(String key, Object data) {
        // Events arriving while the activity is not resumed are not handled and return false.
        if(!isResumedAux())return false;

        // state change
        if(key!=null && key.equals("evAppInitDone")) {

            // Shows the kiosk only if no tab fragment was restored, so a restored archive or
            // Themen tab stays in place.
            P4PFragment currentKnownFragment = getCurrentFragment();
            if (currentKnownFragment == null) {
                gotoKioskFragment();
            }

            hideBlockingProgressDialog();

            // Push setup runs only when the event carries an `AppState`.
            if(data instanceof AppState) DirectPushManager.init((AppState)data);
            return true;
        }

        // document downloaded
        if(key!=null && key.startsWith("pdfZipEvent-") &&data instanceof ZipDir ) {
            ZipDir zipDir = (ZipDir) data;
            if (zipDir.getStatus() == ZipDir.READY && BaseAutoDeleteTask.shouldDisplayPopupAfterDocumentDownloaded(zipDir)) {
                BaseApp.get().popups().newMsg(getString(R.string.autodelete_popup, 14)).setPositiveBtn(getString(R.string.autodelete_popup_open_button), new Runnable() {
                            @Override
                            public void run() {
                                showMenu(true, "showAutoDelete");
                            }
                        }).setNegativeBtn(getString(R.string.autodelete_popup_cancel_button), null).show(MainActivity.this);
            }

            return true;
        }

        // figure out which dialogs to show after probe abo check has finished
        if (key != null && key.equals("evProbeAboFinished")) {
            Fragment onboardingFragment = getSupportFragmentManager().findFragmentByTag(ONBOARDING_FRAGMENT_TAG);
            // Dialogs are deferred while onboarding is attached, because `hideOnboardingFragment`
            // runs the same sequence when it closes.
            if (onboardingFragment == null) {
                if (BaseApp.get().getGA().trackingMessagePending()) {
                    showTrackingMessage();
                }
                else if (BaseApp.get().regionModel().probeAboMessagePending()) {
                    showProbeAboMessage();
                }

                if (ConsentManager.get().isConsentEnabled()) {
                    ConsentManager.get().loadConsentView(this);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The filters are reset and the `extraAction` argument is replaced on every call, even when
     * the archive is already in the container; the replace only happens when it is not. The screen
     * is tracked only for `showArchive` or `showMerkzettel`, compared case-insensitively; any
     * other action is not tracked.
     */
    public void gotoArchiveFragment(String pdfFragmentAction) {

        Bundle fragmentBundle = new Bundle();
        fragmentBundle.putString("extraAction", pdfFragmentAction);
        getArchiveFragment().resetFilters(true);
        getArchiveFragment().setArguments(fragmentBundle);

        if (!(getCurrentFragment() instanceof ArchiveFragment))
            getSupportFragmentManager().beginTransaction().replace(R.id.main_container, getArchiveFragment()).commit();

        selectNavBtn(mArchiveButton);
        mLastUsedFragment = NAV_FRAGMENT.ARCHIVE_FRAGMENT;
        updateTitle();
        hideSearchFragment(true);

        if (pdfFragmentAction != null && pdfFragmentAction.equalsIgnoreCase("showArchive")) {
            BaseApp.get().getGA().trackScreen("Meine Ausgaben");
        }
        else if (pdfFragmentAction != null && pdfFragmentAction.equalsIgnoreCase("showMerkzettel")) {
            BaseApp.get().getGA().trackScreen("Merkzettel");
        }
    }

    /**
     * Uses the same update and zip checks as `onDocumentClicked`. A missing local copy leads to
     * `showDocumentMissingDialog` instead of an automatic download. A ready document opens by
     * type, PDF or HTML, and any other type returns false.
     */
    @Override
    public boolean openReader(CloudBookmark cloudBookmark) {
        if (cloudBookmark == null)
            return false;

        final PdfDocument doc = cloudBookmark.getPdfDocument();
        if (doc == null)
            return false;

        // start updating if there is a newer version
        PdfDocumentArchived docArchive;
        if (doc instanceof PdfDocumentArchived) docArchive = (PdfDocumentArchived) doc;
        else docArchive = App.get().archive().getArchivedDoc(doc);

        if (docArchive.isUpdated()) {
            issueUpdatePopupShow(null, docArchive, null);
            return false;
        }

        // zip file status check
        final ZipDir zipDir=App.get().getZipDirForDoc(doc);
        if (zipDir==null) return false;

        if (zipDir.getStatus() != ZipDir.READY) {
            return showDocumentMissingDialog(doc, null, cloudBookmark);
        }
        else {
            if (doc.isTypePdf()) {
                return openPdf(cloudBookmark);
            }
            else if (doc.isTypeHtml()) {
                return openHtml(cloudBookmark);
            }
        }

        return false;
    }

    /**
     * Same checks as `openReader`. A ready document opens through an opener built with doc list -1
     * and forced local file use, carrying the target article id as an extra.
     */
    public boolean openArticle(PdfDocument doc, String targetArticle, P4PFragment fragment) {
        if (doc == null)
            return false;

        // start updating if there is a newer version
        PdfDocumentArchived docArchive;
        if (doc instanceof PdfDocumentArchived) docArchive = (PdfDocumentArchived) doc;
        else docArchive = App.get().archive().getArchivedDoc(doc);

        if (docArchive.isUpdated()) {
            issueUpdatePopupShow(fragment, docArchive, null);
            return false;
        }

        // zip file status check
        final ZipDir zipDir=App.get().getZipDirForDoc(doc);
        if (zipDir==null) return false;

        if (zipDir.getStatus() != ZipDir.READY) {
            return showDocumentMissingDialog(doc, targetArticle, null);
        }
        else {
            final PdfReader.Opener opener = preparePdfOpener(doc, -1, true, false);

            opener.getIntent().putExtra("extra_pdf_article_id_tag", targetArticle);
            return opener.open();
        }
    }

    /**
     * Opens the article's issue at its article id.
     */
    public boolean openArticle(TMGSArticle tmgsArticle, P4PFragment fragment) {
        return openArticle(tmgsArticle.getIssue(), tmgsArticle.getArticleId(), fragment);
    }

    /**
     * Adds this app's extras to the base opener and returns `null` when the base returns `null`.
     * Ads are marked unsupported for documents whose group is Beilage or Prospekte. The same
     * tracking label is stored under two keys.
     */
    @Override
    public PdfReader.Opener preparePdfOpener(PdfDocument doc, int docList, boolean forceUsageOfLocalPdfFile, boolean useAsSlowSlideshow) {

        PdfReader.Opener opener = super.preparePdfOpener(doc, docList, forceUsageOfLocalPdfFile, useAsSlowSlideshow);
        if (opener != null && doc != null) {
            opener.getIntent().putExtra("PDF_COVER_URL", doc.getCoverUrl(false));
            opener.getIntent().putExtra("ADS_SUPPORTED", !BaseApp.get().regionModel().isBeilage(doc.getGroup()) && !BaseApp.get().regionModel().isProspekte(doc.getGroup()));
            opener.getIntent().putExtra("gaPdfTrackingLabel",GA.getDocumentTrackingLabel(doc));
            opener.getIntent().putExtra("gaArticleTrackingLAbel",GA.getDocumentTrackingLabel(doc));
            opener.getIntent().putExtra("PDF_IS_BEILAGE", BaseApp.get().regionModel().isBeilage(doc.getGroup()));
            opener.getIntent().putExtra("GROUP_NAME", doc.getName());


            // Feedback extras mirror the data set in `onApplicationInitDone` and are added only
            // when the rating thread should start. An exception skips the remaining extras, but
            // the opener is still returned.
            try {
                PopupRatingManager ratingManager = PopupRatingManager.INSTANCE;
                if (ratingManager.checkIfShouldStartRatingThread()) {
                    opener.getIntent().putExtra("extra_feedback_app_name", getResources().getString(R.string.app_name));
                    opener.getIntent().putExtra("extra_feedback_hardware_name", C.get.getAndroidHardwareName());
                    opener.getIntent().putExtra("extra_feedback_os_version", C.get.getAndroidOsVersion());
                    opener.getIntent().putExtra("extra_feedback_app_version", C.get.getAppVersion(getApplicationContext()));
                    opener.getIntent().putExtra("extra_feedback_app_id", C.USE_APPID ? getString(R.string.feedbackMailAppIdTemplate, Settings.get().getAppId()) : "");
                    opener.getIntent().putExtra("extra_feedback_device_id", Settings.get().getUDIDForFeedback());
                    String availableSpace;
                    try {
                        availableSpace = TextUtils.formatSizeToGB(P4PStorageManager.get().getPrimaryStorage(false).getAvailSize());
                    } catch (Throwable e) {
                        availableSpace = getString(R.string.feedback_email_storage_unknown);
                    }
                    opener.getIntent().putExtra("extra_feedback_storage_remaining", availableSpace);
                }
            }
            catch (Exception e) {

            }
        }
        return opener;
    }

}
