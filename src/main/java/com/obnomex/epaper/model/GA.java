/*
 * Wraps Firebase Analytics behind an on/off switch that lives in shared preferences. When the
 * consent manager is active, the switch is a consent-specific key that counts as off until
 * written. Otherwise it is a general key that defaults to on. The constructor applies the stored
 * state to Firebase, and setTrackingEnabled stores a new state and applies it. Event and user-id
 * calls re-read trackingEnabled each time, and static helpers turn a PdfDocument into a label and
 * a type string.
 */
package com.obnomex.epaper.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.epaper.BaseApp;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class GA {
    public static final boolean DBG = false;
    public static final String BUTTON_CLICK = "buttonClick";
    public static final String EXTRA_GA_ARTICLE_TRACKING_LABEL = "gaArticleTrackingLAbel";
    public static final String EXTRA_GA_PDF_TRACKING_LABEL = "gaPdfTrackingLabel";

    public static final String TAG = "GA";
    private static final String PREF_NAME_GA_OPT = "gaEnabled";
    private static final String PREF_NAME_GA_CMP_OPT = "gaCmpEnabled";

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Static and shared by every caller of getDocumentTrackingLabel; it prints the German weekday
     * name followed by day.month.year.
     */
    private static final SimpleDateFormat SDF_dd_MM_yyyy = new SimpleDateFormat("EEEE dd.MM.yyyy", Locale.GERMAN);

    public GA(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(trackingEnabled());
    }

    /**
     * The label is the group name, replaced by the document's own name for supplement or Prospekte
     * groups when that name is non-empty, then "|" and the formatted release date. For example, a
     * supplement named "Y" gives "Y|<weekday> dd.MM.yyyy". A null document gives the empty string.
     */
    public static final String getDocumentTrackingLabel(PdfDocument doc) {
        if (doc == null)
            return "";
        String gaName = doc.getGroup().getName();
        if (BaseApp.get().regionModel().isBeilage(doc.getGroup()) && doc.getName() != null && doc.getName().length() > 0)
            gaName = doc.getName();
        else if (BaseApp.get().regionModel().isProspekte(doc.getGroup()) && doc.getName() != null && doc.getName().length() > 0)
            gaName = doc.getName();
        return gaName + "|" + SDF_dd_MM_yyyy.format(doc.getReleaseDateFull());
    }

    /**
     * Unlike the label helper, a null document yields null here. The supplement check runs first,
     * so a group matching both checks reports "Magazine".
     */
    public static String getDocumentType(PdfDocument doc) {
        if (doc == null)
            return null;
        if (BaseApp.get().regionModel().isBeilage(doc.getGroup()))
            return "Magazine";
        else if (BaseApp.get().regionModel().isProspekte(doc.getGroup()))
            return "Prospekte";
        else
            return "Ausgabe";
    }

    /**
     * In consent mode the first call always stores the value. A later call with the same stored
     * value returns early, so Firebase is not touched again. Without consent mode the general key
     * is written and applied on every call.
     */
    public void setTrackingEnabled(boolean enabled) {
        if (ConsentManager.get().isConsentEnabled()) {
            SharedPreferences p = App.getPreferences();
            SharedPreferences.Editor e = p.edit();
            if (!p.contains(PREF_NAME_GA_CMP_OPT)) {
                e.putBoolean(PREF_NAME_GA_CMP_OPT, enabled).apply();
            } else {
                // unchanged consent value: nothing to do
                if (enabled == p.getBoolean(PREF_NAME_GA_CMP_OPT, false)) {
                    return;
                }
                e.putBoolean(PREF_NAME_GA_CMP_OPT, enabled).apply();
            }
        } else
            App.getPreferences().edit().putBoolean(PREF_NAME_GA_OPT, enabled).apply();
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
    }

    /**
     * In consent mode a missing key means no choice was made yet, and tracking stays off. The
     * general key defaults to true.
     */
    public boolean trackingEnabled() {
        if (ConsentManager.get().isConsentEnabled()) {
            SharedPreferences p = App.getPreferences();
            if (p.contains(PREF_NAME_GA_CMP_OPT)) {
                return p.getBoolean(PREF_NAME_GA_CMP_OPT, false);
            } else {
                return false;
            }
        } else {
            return App.getPreferences().getBoolean(PREF_NAME_GA_OPT, true);
        }
    }

    /**
     * The event name passed to Firebase is interactionName itself. Only the bundle values get "not
     * provided" as a substitute for null.
     */
    public void trackEvent(String interactionName, String eventCategory, String eventAction, String eventLabel) {
        if (trackingEnabled() && mFirebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("interactionName", interactionName != null ? interactionName : "not provided");
            bundle.putString("EventCategory", eventCategory != null ? eventCategory : "not provided");
            bundle.putString("eventAction", eventAction != null ? eventAction : "not provided");
            bundle.putString("eventLabel", eventLabel != null ? eventLabel : "not provided");
            mFirebaseAnalytics.logEvent(interactionName, bundle);
        }
    }

    public void trackScreen(String page) {
        // screen tracking is currently not sent
        if (trackingEnabled() && mFirebaseAnalytics == null) {
        }
    }
    /**
     * Defaults to true, so the message counts as pending until setTrackingMessagePending(false) is
     * stored.
     */
    public boolean trackingMessagePending() {
        return App.getPreferences().getBoolean("trackingMessagePending", true);
    }

    public void setTrackingMessagePending(boolean pending) {
        App.editPreferences().putBoolean("trackingMessagePending", pending).apply();
    }
    /**
     * While tracking is off the id is dropped, not stored, so it must be set again after
     * re-enabling.
     */
    public void setUserId(String userId){
        if (trackingEnabled() && mFirebaseAnalytics != null) {
            mFirebaseAnalytics.setUserId(userId);
        }

    }

}
