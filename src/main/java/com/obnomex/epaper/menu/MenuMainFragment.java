/*
 * Builds the app's main menu screen: onCreateView inflates one layout, attaches this fragment as
 * click listener to each button, and onClick turns a click into a screen change on the main
 * activity, a settings sub-fragment pushed onto the navigation fragment, a modal web view, a popup
 * or a feedback mail. Buttons that depend on app features or loaded data get their visibility,
 * enabled state or label from the update helpers, which run on every onResume and again when
 * uiEvent receives one of three event names. A restore-purchases run goes through P4PRestoreTask,
 * which calls back into this fragment; the restore button stays disabled until the task reports
 * back. onResume and onPause call trackLoginScreen with true and false around the time the menu is
 * in front.
 */
package com.obnomex.epaper.menu;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.DatenschutzWebViewFragment;
import com.obnomex.epaper.R;
import com.obnomex.epaper.WebViewFragment;
import com.obnomex.epaper.base.BaseFragment;
import com.obnomex.epaper.base.HideableKeyboard;
import com.obnomex.epaper.model.ConsentManager;
import com.obnomex.epaper.model.ErasmoV4ExternalAbo;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PRestoreTask;
import com.obnomex.p4p.P4PStorageManager;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.HelloMessage;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.util.TextUtils;
import com.obnomex.util.gui.ProgressDialogProvider;

import java.util.List;

/**
 * Menu root fragment that is its own click handler, restore-task listener, progress provider,
 * event receiver and keyboard hider, so all callbacks read and change the same view fields set in
 * onCreateView.
 */
public class MenuMainFragment extends BaseFragment
        implements View.OnClickListener, P4PRestoreTask.P4PRestoreTaskListener, ProgressDialogProvider, EvReceiver, HideableKeyboard {

    private View                mBackButton;

    /**
     * Entries that switch the main activity to another screen and then close the menu.
     */
    private View               mKioskButton;
    private View               mArchiveButton;
    private View               mMerkzttelButton;
    private View               mThemenButton;
    /**
     * Badge beside the topics entry showing the new-hits count; it may be null, so
     * updateThemenBubble checks it before use.
     */
    private TextView           mThemenBubble;
    private View               mNewsButton;

    /**
     * Hidden in onCreateView when the app has no coupons; nothing in this class shows it again.
     */
    private View                mCouponContainer;
    /**
     * Label switches between login and logout depending on whether any ExternalAbo exists.
     */
    private Button              mLoginButton;

    /**
     * Settings entries; each click pushes a new sub-fragment onto the navigation fragment, with
     * this fragment passed as the caller.
     */
    private View                mRegionsButton;
    private View                mAutodeleteButton;
    private View                mAutodownloadButton;
    private View                mStoreFilterButton;
    private View                mPushButton;
    private View				mAppIdButton;
    /**
     * Disabled while a restore task runs and enabled again by hideBlockingProgressDialog or
     * p4pRestoreDone.
     */
    private View                mRestoreButton;
    /**
     * updateInappBtn sets this one's enabled state and the next three's visibility.
     */
    private View                mInappMsgButton;
    private View                mHelloMsgButton;
    private View                mUpdateMsgButton;
    private View                mTutorialButton;
    private View                mFeedbackButton;
    private View                mDatenschutzButton;
    private View                mConsentButton;
    private View                mAGBButton;
    private View                mImpressumButton;

    /**
     * feedback mail...
     */
    private void showFeedback(){

        // The intent is built before the guards, but nothing starts unless the activity is alive
        // and app state, its main JSON and its PDF places are all loaded.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);

        Activity mainActivity = getActivity();
        if (mainActivity == null || mainActivity.isFinishing())
            return;

        if(App.get().getState() == null || App.get().getState().getMainJSON() == null)
            return;

        if(App.get().getState().getPdfPlaces() == null)
            return;

        MainJSON mainJSON = App.get().getState().getMainJSON();

        // Recipient lookup by country code with a fallback to the "de" entry: a code with no entry
        // or an empty entry uses "de"; if that is also missing, no EXTRA_EMAIL is set and the mail
        // app opens with no recipient.
        String emailString = mainJSON.getFeedbackEmails().get(Settings.get().getCountryCode());
        if(emailString == null || emailString.length() == 0){
            emailString = mainJSON.getFeedbackEmails().get("de");
        }

        // ACTION_SENDTO with a "mailto:" URI limits the chooser to apps that handle mail.
        sendIntent.setData(Uri.parse("mailto:"));
        if(emailString != null){
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailString });
        }

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_email_subject, getString(R.string.app_name)));

        String udid = Settings.get().getUDIDForFeedback();
        String appID = Settings.get().getAppId();
        // Version string such as "name(code)", using the version name followed by the version code
        // in brackets.
        String appVersion = Settings.getAppVersion(mainActivity) + "(" + Settings.getAppVersionCode(mainActivity) + ")";
        String osVersion = Settings.getOsVersion();
        String hw = C.get.getAndroidHardwareName();
        String freeSpace = "";
        // Any Throwable from the storage lookup is caught so a storage problem only replaces the
        // size with the "unknown" text instead of stopping the mail.
        try {
            long freeSpaceLong = P4PStorageManager.get().getPrimaryStorage(false).getAvailSize();
            freeSpace = TextUtils.formatSizeToGB(freeSpaceLong);
        } catch (Throwable t) {
            freeSpace = getString(R.string.feedback_email_storage_unknown);
        }


        // The format string gets six values in this order: app version, OS version, hardware name,
        // app id, UDID, free space; the result goes through Html.fromHtml, so the resource text
        // may carry markup.
        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(
                String.format(
                        mainActivity.getString(R.string.feedback_email_content_start),
                        appVersion,
                        osVersion,
                        hw,
                        appID,
                        udid,
                        freeSpace)
                )
        );

        // With no app able to take the intent, a one-button popup with the no-email text is shown
        // instead.
        try{
            mainActivity.startActivity(sendIntent);
        }catch(ActivityNotFoundException ex){
            BaseApp.get().popups().newMsg(R.string.no_email).
                    setNeutralBtn(getString(R.string.ok), null).
                    show(getActivity());
        }
    }

    /**
     * The in-app messages entry is only disabled, not hidden, when the service is missing or holds
     * no messages.
     */
    private void updateInappBtn(){
        InappMsgService inappMsgService = InappMsgService.get();
        boolean showInappMsgButton = (inappMsgService != null &&
                InappMsgService.get().getAllMessages() != null &&
                InappMsgService.get().getAllMessages().size() > 0 );

        if( mInappMsgButton != null )
            mInappMsgButton.setEnabled(showInappMsgButton);

        boolean showHelloMsg = false;
        boolean showUpdateMsg = false;
        boolean showTutorial = false;

        // Hello, update and tutorial entries are shown only for a valid state whose hello message
        // has a non-empty text or path; with no valid state all three end up GONE.
        AppState appState = App.get().getState();
        if( appState != null && appState.isValid() && App.get().getState().getMainJSON() != null){
            HelloMessage helloMessageObject = App.get().getState().getMainJSON().getHelloMessageObject();
            if(helloMessageObject != null){

                String normalMessage = helloMessageObject.getNormalMessage();
                if(normalMessage != null && normalMessage.length() > 0)
                    showHelloMsg = true;

                String updateMessage = helloMessageObject.getUpdateMessage();
                if(updateMessage != null && updateMessage.length() > 0)
                    showUpdateMsg = true;

                String pathToTutorialFile = helloMessageObject.getTutorialMessagePath();
                if(pathToTutorialFile != null && pathToTutorialFile.length() > 0)
                    showTutorial = true;
            }
        }

        if( mHelloMsgButton != null )
            mHelloMsgButton.setVisibility(showHelloMsg == true ? View.VISIBLE : View.GONE);

        if( mUpdateMsgButton != null )
            mUpdateMsgButton.setVisibility(showUpdateMsg == true ? View.VISIBLE : View.GONE);

        if( mTutorialButton != null )
            mTutorialButton.setVisibility(showTutorial == true ? View.VISIBLE : View.GONE);
    }

    /**
     * Without external SSO the button is hidden and the method returns; otherwise only the text
     * changes, and visibility stays as onCreateView left it.
     */
    private void updateLoginBtn() {
        if (!BaseApp.get().hasExternalSSO()) {
            mLoginButton.setVisibility(View.GONE);
            return;
        }

        // Any stored abo counts as logged in, so the button offers logout; an empty list offers
        // login.
        List<ExternalAbo> abos = ExternalAbo.getAllAbos();
        if (!abos.isEmpty()) {
            mLoginButton.setText(R.string.menu_logout_button);
        } else {
            mLoginButton.setText(R.string.menu_login_button);
        }
    }

    /**
     * The regions entry needs more than one region group: zero or one group, or no region model,
     * hides it.
     */
    private void updateRegionsBtn() {
        if (BaseApp.get().regionModel() != null && BaseApp.get().regionModel().getRegionGroups() != null
                && BaseApp.get().regionModel().getRegionGroups().size() > 1) {
            mRegionsButton.setVisibility(View.VISIBLE);
        } else {
            mRegionsButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns without touching the badge when XML features are off, the manager is missing or the
     * badge view is absent.
     */
    private void updateThemenBubble() {
        if (!BaseApp.get().hasXmlFeatures() || TMGSManager.get() == null || mThemenBubble == null) {
            return;
        }
        int newHitsCount = TMGSManager.get().getTmNewHitsCount();
        // A count of 3 shows "3"; zero or below makes the badge INVISIBLE, so it keeps its space
        // in the layout.
        if (newHitsCount > 0) {
            mThemenBubble.setVisibility(View.VISIBLE);
            mThemenBubble.setText("" + newHitsCount);
        } else {
            mThemenBubble.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * ProgressDialogProvider callback; no dialog is shown here, only the restore button is enabled
     * again.
     */
    @Override
    public void hideBlockingProgressDialog() {
        mRestoreButton.setEnabled(true);
    }

    @Override
    public void hideKeyboard() {
        // Passes the request to direct child fragments that can hide a keyboard; nested
        // grandchildren are reached only if a child forwards it further.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof HideableKeyboard) {
                ((HideableKeyboard) fragment).hideKeyboard();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Views are compared by identity with the fields set in onCreateView. The back branch
        // returns at once, so back clicks are never tracked below.
        if (view == mBackButton) {
            getMainActivity().hideMenu(true);
            return;
        } else if(view == mKioskButton){
            getMainActivity().gotoKioskFragment();
            getMainActivity().hideMenu(true);
        } else if (view == mArchiveButton) {
            getMainActivity().gotoArchiveFragment();
            getMainActivity().hideMenu(true);
        } else if (view == mMerkzttelButton) {
            getMainActivity().gotoArchiveFragment("showMerkzettel");
            getMainActivity().hideMenu(true);
        } else if (view == mThemenButton) {
            getMainActivity().gotoThemenFragment();
            getMainActivity().hideMenu(true);
        } else if (view == mNewsButton) {
            // The news page opens as a modal WebViewFragment, with its title and URL passed under
            // the "extraTitle" and "extraUrl" keys.
            Bundle bundle = new Bundle();
            bundle.putString("extraTitle", getString(R.string.menu_news_button));
            bundle.putString("extraUrl", BaseApp.get().getNewsUrl());

            WebViewFragment webViewFragment = new WebViewFragment();
            webViewFragment.setArguments(bundle);

            getMainActivity().showModalFragment(webViewFragment);

            getMainActivity().hideMenu(true);
        } else if (view == mLoginButton) {
            // The abo list is read at click time and is final so the confirm callback logs out
            // exactly those abos.
            final List<ExternalAbo> abos = ExternalAbo.getAllAbos();
            if (abos.isEmpty()) {
                BaseFragment fragment;
                // The login screen type depends on the abo built from cache: an
                // ErasmoV4ExternalAbo gets the web login fragment, anything else the native login
                // fragment.
                if (BaseApp.get().createExternalAboFromCache() instanceof ErasmoV4ExternalAbo) {
                    fragment = WebLoginFragment.newInstance();
                } else {
                    fragment = new MenuLoginFragment();
                }

                getNavigationFragment().pushFragment(fragment, this, true);
            } else {
                // With abos present the user must confirm; "no" does nothing, "yes" calls logout
                // on each abo in the list.
                BaseApp.get().popups().newMsg(R.string.logout_question).setNegativeBtn(getString(R.string.nein), null)
                        .setPositiveBtn(getString(R.string.ja), new Runnable() {
                            @Override
                            public void run() {
                                for (ExternalAbo abo : abos) {
                                    abo.logout();
                                }
                            }
                        }).show(getActivity());
            }
        } else if (view == mRegionsButton) {
            MenuRegionFragment regionFragment = new MenuRegionFragment();
            getNavigationFragment().pushFragment(regionFragment, this, true);
        } else if (view == mAutodeleteButton) {
            MenuAutoDeleteFragment menuAutoDeleteFragment = new MenuAutoDeleteFragment();
            getNavigationFragment().pushFragment(menuAutoDeleteFragment, this, true);
        }  else if (view == mAutodownloadButton) {
            MenuAutoDownloadFragment menuAutoDownloadFragment = new MenuAutoDownloadFragment();
            getNavigationFragment().pushFragment(menuAutoDownloadFragment, this, true);
        } else if (view == mStoreFilterButton) {
            MenuStoreFilterFragment menuStoreFilterFragment = new MenuStoreFilterFragment();
            getNavigationFragment().pushFragment(menuStoreFilterFragment, this, true);
        } else if (view == mPushButton) {
            MenuPushFragment menuPushFragment = new MenuPushFragment();
            getNavigationFragment().pushFragment(menuPushFragment, this, true);
        } else if (view == mAppIdButton) {
            MenuAppIdFragment menuAppIdFragment = new MenuAppIdFragment();
            getNavigationFragment().pushFragment(menuAppIdFragment, this, true);
        } else if (view == mRestoreButton) {
            // This fragment is passed for both constructor arguments; the button is disabled right
            // after starting, and showBlockingProgressDialog disables it as well.
            new P4PRestoreTask(this, this).execute();
            mRestoreButton.setEnabled(false);
        } else if (view == mInappMsgButton) {
            // The clicked view is handed on to layoutShowAllInappMessages.
            getMainActivity().layoutShowAllInappMessages(view);

            getMainActivity().hideMenu(true);
        } else if (view == mHelloMsgButton) {
            getMainActivity().layoutShowHelloMessage(false);

            getMainActivity().hideMenu(true);
        } else if (view == mUpdateMsgButton) {
            getMainActivity().layoutShowUpdateMessages(false);

            getMainActivity().hideMenu(true);
        } else if (view == mTutorialButton) {
            getMainActivity().showTutorial();

            getMainActivity().hideMenu(true);
        }else if(view == mFeedbackButton){
            showFeedback();
            getMainActivity().hideMenu(true);
        } else if (view == mDatenschutzButton) {
            // The privacy page source falls back in three steps: a non-empty "privacyUrl" from the
            // main JSON, else non-empty "privacy" text from the text assets sent as "extraData",
            // else the app's default privacy URL.
            Bundle bundle = new Bundle();
            bundle.putString("extraTitle", getString(R.string.menu_datenschutz_button));

            String privacyUrl = null;
            if( App.get().getState() != null && App.get().getState().getMainJSON() != null ){
                privacyUrl = App.get().getState().getMainJSON().getParameter("privacyUrl");
            }

            if( privacyUrl != null && privacyUrl.length() > 0 ){
                bundle.putString( "extraUrl", privacyUrl );
            }else{
                String data = App.get().getTextAssetManager().getText("privacy");
                if( data != null && data.length() > 0 ){
                    bundle.putString( "extraData", data );
                }else{
                    bundle.putString( "extraUrl", BaseApp.get().getPrivacyUrl() );
                }
            }

            DatenschutzWebViewFragment privacyWebViewFragment = new DatenschutzWebViewFragment();
            privacyWebViewFragment.setArguments(bundle);

            getMainActivity().showModalFragment(privacyWebViewFragment);

            getMainActivity().hideMenu(true);
        } else if (view == mConsentButton) {
            // Consent dialog opens on the activity and the menu closes; the consent entry itself
            // is only visible when ConsentManager reports consent enabled.
            ConsentManager.get().showConsentView(getActivity());
            getMainActivity().hideMenu(true);
        } else if (view == mAGBButton) {
            Bundle bundle = new Bundle();
            bundle.putString("extraTitle", getString(R.string.menu_agb_button));

            // Same fallback as privacy: "termsOfUseUrl" parameter, then "termsOfUse" asset text,
            // then the app's AGB URL. For example, with no main JSON and an empty asset, the
            // default URL is used.
            String termsOfUseUrl = null;
            if( App.get().getState() != null && App.get().getState().getMainJSON() != null ){
                termsOfUseUrl = App.get().getState().getMainJSON().getParameter("termsOfUseUrl");
            }

            if( termsOfUseUrl != null && termsOfUseUrl.length() > 0 ){
                bundle.putString( "extraUrl", termsOfUseUrl );
            }else{
                String data = App.get().getTextAssetManager().getText("termsOfUse");
                if( data != null && data.length() > 0 ){
                    bundle.putString( "extraData", data );
                }else{
                    bundle.putString("extraUrl", BaseApp.get().getAGBUrl());
                }
            }

            WebViewFragment webViewFragment = new WebViewFragment();
            webViewFragment.setArguments(bundle);

            getMainActivity().showModalFragment(webViewFragment);

            getMainActivity().hideMenu(true);
        } else if (view == mImpressumButton) {
            Bundle bundle = new Bundle();
            bundle.putString("extraTitle", getString(R.string.menu_impressum_button));

            // Same fallback again with the "impressumUrl" parameter, the "impressum" asset text
            // and the app's default impressum URL.
            String impressumUrl = null;
            if( App.get().getState() != null && App.get().getState().getMainJSON() != null ){
                impressumUrl = App.get().getState().getMainJSON().getParameter("impressumUrl");
            }

            if( impressumUrl != null && impressumUrl.length() > 0 ){
                bundle.putString( "extraUrl", impressumUrl );
            }else{
                String data = App.get().getTextAssetManager().getText("impressum");
                if( data != null && data.length() > 0 ){
                    bundle.putString( "extraData", data );
                }else{
                    bundle.putString("extraUrl", BaseApp.get().getImpressumUrl());
                }
            }

            WebViewFragment webViewFragment = new WebViewFragment();
            webViewFragment.setArguments(bundle);

            getMainActivity().showModalFragment(webViewFragment);

            getMainActivity().hideMenu(true);
        }

        // Only TextView clicks, Buttons included, are tracked, using the view's visible text as
        // the label; plain View entries are not tracked.
        if( view instanceof TextView ){
            BaseApp.get().getGA().trackEvent("buttonClick", getMainActivity().getGALabel(), "Einstellungsmenu", ((TextView) view).getText().toString() );
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Each id looked up below is dereferenced at once, so the layout must contain all of them;
        // only the topics badge may be absent.
        View layout = inflater.inflate(R.layout.menu_main_fragment, container, false);

        mBackButton = layout.findViewById(R.id.menu_topBar_backBtn);
        mBackButton.setOnClickListener(this);

        mKioskButton = layout.findViewById(R.id.menu_kioskBtn);
        mKioskButton.setOnClickListener(this);

        mArchiveButton = layout.findViewById(R.id.menu_archiveBtn);
        mArchiveButton.setOnClickListener(this);

        mMerkzttelButton = layout.findViewById(R.id.menu_merkzettelBtn);
        mMerkzttelButton.setOnClickListener(this);

        mThemenButton = layout.findViewById(R.id.menu_themenBtn);
        mThemenButton.setOnClickListener(this);

        mThemenBubble = (TextView) layout.findViewById(R.id.menu_themenBubble);

        mNewsButton = layout.findViewById(R.id.menu_newsBtn);
        mNewsButton.setOnClickListener(this);

        mCouponContainer = layout.findViewById(R.id.menu_couponFragmentContainer);
        // Coupon and login visibility is decided only from app flags here; the login button is
        // later refined by updateLoginBtn.
        if (!BaseApp.get().hasCoupons()) {
            mCouponContainer.setVisibility(View.GONE);
        }

        mLoginButton = layout.findViewById(R.id.menu_loginBtn);
        mLoginButton.setOnClickListener(this);
        if (!BaseApp.get().hasExternalSSO()) {
            mLoginButton.setVisibility(View.GONE);
        }

        mRegionsButton = layout.findViewById(R.id.menu_regionBtn);
        mRegionsButton.setOnClickListener(this);

        mAutodeleteButton = layout.findViewById(R.id.menu_autoDeleteBtn);
        mAutodeleteButton.setOnClickListener(this);

        mAutodownloadButton = layout.findViewById(R.id.menu_autoDownloadBtn);
        mAutodownloadButton.setOnClickListener(this);

        mStoreFilterButton = layout.findViewById(R.id.menu_autoStoreFilterBtn);
        mStoreFilterButton.setOnClickListener(this);

        mPushButton = layout.findViewById(R.id.menu_pushBtn);
        mPushButton.setOnClickListener(this);

        mAppIdButton = layout.findViewById(R.id.menu_appIdBtn);
        mAppIdButton.setOnClickListener(this);

        mRestoreButton = layout.findViewById(R.id.menu_restoreBtn);
        mRestoreButton.setOnClickListener(this);
        // Restore entry appears only when the app supports restoring purchases.
        if (!BaseApp.get().hasRestorePurchases()) {
            mRestoreButton.setVisibility(View.GONE);
        }

        mInappMsgButton = layout.findViewById(R.id.menu_inappMsgBtn);
        mInappMsgButton.setOnClickListener(this);

        mHelloMsgButton = layout.findViewById(R.id.menu_helloMsgBtn);
        mHelloMsgButton.setOnClickListener(this);

        mUpdateMsgButton = layout.findViewById(R.id.menu_updateMsgBtn);
        mUpdateMsgButton.setOnClickListener(this);

        mTutorialButton = layout.findViewById(R.id.menu_tutorialBtn);
        mTutorialButton.setOnClickListener(this);

        mFeedbackButton = layout.findViewById(R.id.menu_feedbackBtn);
        mFeedbackButton.setOnClickListener(this);

        mDatenschutzButton = layout.findViewById(R.id.menu_datenschutzBtn);
        mDatenschutzButton.setOnClickListener(this);

        mConsentButton = layout.findViewById(R.id.menu_consentBtn);
        mConsentButton.setOnClickListener(this);

        mAGBButton = layout.findViewById(R.id.menu_agbBtn);
        mAGBButton.setOnClickListener(this);

        mImpressumButton = layout.findViewById(R.id.menu_impressumBtn);
        mImpressumButton.setOnClickListener(this);

        return layout;
    }

    @Override
    public void onPause() {
        super.onPause();

        // do not count when this fragment is in the background
        BaseApp.get().getIVW().trackLoginScreen(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The three names registered here are the same strings uiEvent compares against.
        EV.register("evLoginStateChanged", this);
        EV.register("evAppInitDone", this);
        EV.register("EV_NEW_TM_HITS_COUNT", this);

        //--- Themen Button ---
        if(BaseApp.get().hasXmlFeatures()){
            if(mThemenButton != null)
                ((View)mThemenButton.getParent()).setVisibility(View.VISIBLE);
        }else{
            if(mThemenButton != null)
                ((View)mThemenButton.getParent()).setVisibility(View.GONE);
        }

        // Refreshes data-dependent entries each time the menu comes to the front, since app state
        // may have changed while it was away; evAppInitDone runs the same four calls.
        updateRegionsBtn();
        updateInappBtn();
        updateLoginBtn();
        updateThemenBubble();

        // Auto-download and consent entries are set here rather than in onCreateView, so they
        // follow the flags on every resume.
        if(BaseApp.get().supportsAutoDownload())
            mAutodownloadButton.setVisibility(View.VISIBLE);
        else
            mAutodownloadButton.setVisibility(View.GONE);

        if(ConsentManager.get().isConsentEnabled()){
            mConsentButton.setVisibility(View.VISIBLE);
        }else{
            mConsentButton.setVisibility(View.GONE);
        }

        // user watches this fragment now
        BaseApp.get().getIVW().trackLoginScreen(true);
    }

    @Override
    public void p4pRestoreDone(boolean success) {
        // Picks the success or failure text, enables the restore button again and shows the result
        // in a one-button popup.
        String text = success ? getString(R.string.abo_restore_comlpeted) : getString(R.string.abo_restore_failed);

        mRestoreButton.setEnabled(true);

        BaseApp.get().popups().newMsg(text).setNeutralBtn(getString(R.string.ok), null).show(getActivity());
    }

    @Override
    public void showBlockingProgressDialog() {
        mRestoreButton.setEnabled(false);
    }

    @Override
    public boolean uiEvent(String event, Object evData) {
        // A fragment that is detached or being removed returns false and touches no views.
        if (!isAdded() || isRemoving()) {
            return false;
        }

        // A login change only relabels the login button; app init refreshes all four
        // data-dependent entries; a new hits count only updates the badge. Any other or null event
        // still returns true.
        if (event != null && event.equals("evLoginStateChanged")) {
            updateLoginBtn();
        } else if (event != null && event.equals("evAppInitDone")) {
            updateRegionsBtn();
            updateInappBtn();
            updateLoginBtn();
            updateThemenBubble();
        } else if (event != null && event.equals("EV_NEW_TM_HITS_COUNT")) {
            updateThemenBubble();
        }

        return true;
    }
}
