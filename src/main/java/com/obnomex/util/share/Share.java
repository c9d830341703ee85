package com.obnomex.util.share;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.obnomex.p4plib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class that writes Intent "Send Content To..." into your Activity with a single line of code.
 *
 */
public class Share {
    public static final String EV_SHARE_PRINT = "ev_share_print";
    private static final String TAG = "Share";
    /**
     * Fake package name standing for the print option in the packages list passed to the share dialog.
     * <p>It is added by setting {@link Builder#addPrintOption(boolean) addPrintOption(boolean)}
     * argument to <code>true</code>. */
    public static final String PRINT_OPTION_FAKE_PACKAGE = "print.option.fake.package";
    /**
     * Plain text with ASCII signs (basic word processing)
     */
    public static final String MIME_TYPE_PLAIN = "text/plain";
    /**
     * Standard image format. Very good with compression quality (good for full screen images on mobile)
     */
    public static final String MIME_TYPE_JPEG = "image/jpeg";
    public static final String MIME_TYPE_PNG = "image/png";
    public static final String MIME_TYPE_HTML = "text/html";
    /**
     * Set only by Builder.show(), so every instance method that uses it needs show() to have run.
     */
    protected Activity mActivity;
    protected String type = MIME_TYPE_PLAIN;
    protected String message;
    protected String messageHtml;
    protected String subject;
    protected String subtitle;
    protected String footer;
    protected String header;
    protected List<String> chosenPackages;
    protected List<String> excludedPackages;
    protected List<Uri> uris;
    protected boolean printOptionAvailable = false;
    protected boolean printEventHandler = false;
    protected boolean addTitlesToMessage = true;
    /**
     * -1 means no resource. Text set directly takes precedence over the id, because the id is read
     * only while header is null.
     */
    protected int headerResId = -1;
    protected int footerResId = -1;

    /**
     * Don't change this constructor to public.
     * <p/>
     * Instances should be obtained only by calling {@link Share#newBuilder() newBuilder()}.
     */
    protected Share() {
    }

    /**
     * Let you know whether or not the given application is installed on the device.
     *
     * @param ctx         current context
     * @param packageName typically in format com.example.sample
     * @return true if the passed package name is installed on Android.
     */
    public static boolean appInstalled(Context ctx, String packageName) {
        // Only NameNotFoundException counts as not installed; any other exception propagates.
        PackageManager pm = ctx.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * @param ctx         current context
     * @param packageName package name
     * @return true if passed package can accepts html intent
     */
    public static boolean canApplicationHandleHTMLcontent(Context ctx, String packageName) {
        // Checks only ACTION_SEND with text/html, not the builder's type or ACTION_SEND_MULTIPLE.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType(MIME_TYPE_HTML);
        List<ResolveInfo> lri = ctx.getPackageManager().queryIntentActivities(intent, 0);
        boolean canHandle = false;
        for (ResolveInfo ri : lri) {
            // packageName must not be null whenever at least one activity matches.
            if (packageName.equals(ri.activityInfo.packageName)) {
                canHandle = true;
            }
        }
        return canHandle;
    }

    /**
     * List order: the print option first, then either the installed chosen packages in the given
     * order, or every matching send target minus the excluded ones.
     */
    private List<String> getAvailablePackages() {
        List<String> list = new ArrayList<String>();
        // the print option is added first
        if (printOptionAvailable) list.add(PRINT_OPTION_FAKE_PACKAGE);

        // When packages are chosen, excludedPackages is not applied and duplicates in
        // chosenPackages are kept.
        if (chosenPackages != null) {
            for (String name : chosenPackages) {
                if (appInstalled(mActivity, name)) list.add(name);
            }
        } else { // first select all packages
            Intent intent = new Intent();
            // With files set, the query uses ACTION_SEND_MULTIPLE even for a single file, so only
            // targets that accept several items are listed.
            if (uris == null) intent.setAction(Intent.ACTION_SEND);
            else intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.setType(type);
            // MATCH_DEFAULT_ONLY keeps only activities in CATEGORY_DEFAULT, which implicit intents
            // require.
            List<ResolveInfo> r = mActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo res : r) {
                // An app with several matching activities is listed only once.
                if (!list.contains(res.activityInfo.packageName)) {
                    if (excludedPackages != null) {
                        if (!excludedPackages.contains(res.activityInfo.packageName)) {
                            list.add(res.activityInfo.packageName);
                        }
                    } else {
                        list.add(res.activityInfo.packageName);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Fills header, footer, subject and subtitle in place. After the first call none of them is
     * null, and subject and subtitle stay "" when addTitlesToMessage is false.
     */
    private String getMessage() {
        if (header == null) {
            if (headerResId == -1) header = "";
            else header = mActivity.getString(headerResId);
        }

        if (footer == null) {
            if (footerResId == -1) footer = "";
            else footer = mActivity.getString(footerResId);
        }

        if (subject == null || !addTitlesToMessage) {
            subject = "";
        }

        if (subtitle == null || !addTitlesToMessage) {
            subtitle = "";
        }

        if (message == null) message = "";
        // The format resource receives five arguments in this order: header, subject, subtitle,
        // message, footer. None of them is null here.
        return mActivity.getString(R.string.shareSimpleHtmlFormat, header, subject, subtitle, message, footer);

    }

    private String getMessageHtml() {
        return messageHtml;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    private void init() {
    }

    protected void showChooser() {
        Bundle bundle = new Bundle();
        // A null type leaves this key out of the bundle.
        if (type != null) bundle.putString("bundle_name_mime_type", type);
        // subject is read before getMessage(), which may blank it, so the bundle keeps the
        // caller's subject even when titles are left out of the message.
        if (subject != null) bundle.putString("bundle_name_subject", subject);
        // getMessage() runs twice. The second call finds the fields already filled and builds the
        // same text, and since it never returns null the key is always set.
        if (getMessage() != null) bundle.putString("bundle_name_message", getMessage());

        if (getMessageHtml() != null) bundle.putString("bundle_name_message_html", getMessageHtml());

        // The cast holds because getAvailablePackages() always builds an ArrayList.
        bundle.putStringArrayList("bundle_name_packages_list", (ArrayList<String>) getAvailablePackages());
        if (uris != null)
            bundle.putParcelableArrayList("bundle_name_uris_list", new ArrayList<Uri>(uris));
        bundle.putBoolean("bundle_name_print_event", printEventHandler);
        DialogFragment fragment = new ShareDialog();
        fragment.setArguments(bundle);
        // Uses the activity's platform FragmentManager with an empty tag.
        fragment.show(mActivity.getFragmentManager(), "");
    }

    /**
     * Use this helper class as factory to create a {@link Share Share} intent.
     */
    public static class Builder {
        protected Share mShare;

        /**
         * Don't use this constructor to create builder. Instead use
         * {@link Share#newBuilder() Share.newBuilder()}.
         */
        protected Builder() {
            // Each builder owns one Share. Calling show() again reuses that state, including the
            // blanks getMessage() filled in.
            mShare = new Share();
        }

        /**
         * Sets the MIME type of the shared content, {@link Share#MIME_TYPE_PLAIN} by default.
         * After all needed options are set you must call {@link #show(Activity)}.
         *
         * @return the same instance of builder instance
         */
        public Builder setType(String mimeType) {
            mShare.type = mimeType;
            return this;
        }

        /**
         * Normally this is a text message to be curt and concise.
         * <p>
         * You can set subject separately by {@link #setSubject(String) setSubject(String)} and set at more detail
         * info in message by calling this method.
         * <p>
         * Like {@link #setSubject(String) setSubject(String)}, the format differs depending on the target application.
         *
         * @param text
         * @return the same instance of builder instance
         */
        public Builder setMessage(String text) {
            mShare.message = text;
            return this;
        }

        /**
         * Use this method to set html content for message.
         * <p>
         * Note: Set this param when only you have to set full html page with header, etc. When plain text with html signs are
         * enough use {@link #setMessage(String) Message}.
         *
         * @param htmlContent String with Html code
         * @return the same instance of builder instance
         */
        public Builder setMessageHtml(String htmlContent) {
            mShare.messageHtml = htmlContent;
            return this;
        }

        /**
         * Normally this is a header message or a title.
         *
         * @param text
         * @return the same instance of builder instance
         */
        public Builder setSubject(String text) {
            mShare.subject = text;
            return this;
        }

        /**
         * Normally this is a subtitle message or a details.
         *
         * @param text - description/subtitle
         * @return the same instance of builder instance
         */
        public Builder setSubtitle(String text) {
            mShare.subtitle = text;
            return this;
        }

        /**
         * Set header to be written before message content. Set this option only when target
         * application use HTML context.
         * <p> {@link #setSubject(String) Header} is written before the subtitle and main text.
         * <p>Note: do not use <b> <br> <html> </html> </head> </body> <style></style> </style> tags.
         *
         * @param text - content in html format
         * @return the same instance of builder instance
         */
        public Builder setMailHeader(String text) {
            mShare.header = text;
            return this;
        }

        /**
         * @param resId - resource id of string to be used as the header
         * @return the same instance of builder instance
         */
        public Builder setMailHeader(int resId) {
            // Ignored when a text header is set, or once show() has filled header.
            mShare.headerResId = resId;
            return this;
        }

        /**
         * Set footer to be written at the end of message content. Set this option only when target
         * application use HTML context.
         * <p>Note: do not use <b> <br> <html> </html> </head> </body> <style></style> </style> tags.
         *
         * @param text - content in html format
         * @return the same instance of builder instance*
         */
        public Builder setMailFooter(String text) {
            mShare.footer = text;
            return this;
        }

        /**
         * @param resId - resource id of string to be used as the footer
         * @return the same instance of builder instance
         */
        public Builder setMailFooter(int resId) {
            // Ignored when a text footer is set, or once show() has filled footer.
            mShare.footerResId = resId;
            return this;
        }

        /**
         * Use this method to add or remove the print option.
         *
         * @param available add or remove print option from available Intent list
         * @return the same instance of builder instance
         */
        public Builder addPrintOption(boolean available) {
            // Leaves printEventHandler as it was.
            mShare.printOptionAvailable = available;
            return this;
        }

        /**
         * @param available          add or remove print option from available Intent list
         * @param useFrameworkEvents passed to {@link ShareDialog} to choose whether printing is handled through events
         * @return the same instance of builder instance
         */
        public Builder addPrintOption(boolean available, boolean useFrameworkEvents) {
            mShare.printOptionAvailable = available;
            mShare.printEventHandler = useFrameworkEvents;
            return this;
        }

        /**
         * Set or change subtitle and header behavior. By default both are show.
         *
         * @param setElements - true if both elements must be add to mail for show it on mail header or message body.
         * @return the same instance of builder instance
         */
        public Builder addTitlesToMessage(boolean setElements) {
            mShare.addTitlesToMessage = setElements;
            return this;
        }

        /**
         * Set files for the share event.
         *
         * @param uris
         * @return the same instance of builder instance
         */
        public Builder setFilesList(List<Uri> uris) {
            // Any non-null list switches the query to ACTION_SEND_MULTIPLE. The list is kept by
            // reference and copied only when the chooser is shown.
            mShare.uris = uris;
            return this;
        }

        /**
         * Use this method if you want to explicitly specify packages list which will be used to compose chooser list.
         * <p/>
         * Passed packages name must be installed on the device, otherwise they will be filtered out.
         *
         * @param chosenPackage - package name in format com.example.sample
         * @return the same instance of builder instance
         * @see #chosenPackages(String[]) chosenPackages(String[] chosenPackages)
         * @see #excludePackage(String) excludePackage(String)
         * @see #excludePackages(String[]) excludePackages(String[])
         */
        public Builder chosenPackage(String chosenPackage) {
            if (mShare.chosenPackages == null) {
                mShare.chosenPackages = new ArrayList<String>();
            }
            // Duplicates are kept. Once any package is chosen, the excluded packages no longer
            // affect the list.
            mShare.chosenPackages.add(chosenPackage);
            return this;
        }

        /**
         * Use this method if you want to explicitly specify packages list which will be used to compose chooser list.
         * <p/>
         * Passed packages name must be installed on the device, otherwise they will be filtered out.
         *
         * @param chosenPackages - packages names in format com.example.sample
         * @return the same instance of builder instance
         * @see #chosenPackage(String) chosenPackage(String)
         * @see #excludePackage(String) excludePackage(String)
         * @see #excludePackages(String[]) excludePackages(String[])
         */
        public Builder chosenPackages(String[] chosenPackages) {
            if (mShare.chosenPackages == null) {
                mShare.chosenPackages = new ArrayList<String>();
            }
            // Appends to packages chosen earlier; a null array throws.
            for (String item : chosenPackages) {
                mShare.chosenPackages.add(item);
            }
            return this;
        }

        /**
         * This method is helpful if you want to choose which packages not take part in send action.
         *
         * @param excludePackages
         * @return the same instance of builder instance
         * @see #excludePackages(String[]) excludePackages(String[])
         */
        public Builder excludePackage(String excludePackages) {
            if (mShare.excludedPackages == null) {
                mShare.excludedPackages = new ArrayList<String>();
            }

            // Filters only the queried targets and has no effect once chosen packages are set.
            mShare.excludedPackages.add(excludePackages);
            return this;
        }

        /**
         * This method is helpful if you want to choose which packages not take part in send action.
         *
         * @param excludePackages
         * @return the same instance of builder instance
         * @see #excludePackage(String) excludePackage(String)
         */
        public Builder excludePackages(String[] excludePackages) {
            if (mShare.excludedPackages == null) {
                mShare.excludedPackages = new ArrayList<String>();
            }

            for (String item : excludePackages) {
                mShare.excludedPackages.add(item);
            }
            return this;
        }

        /**
         * Opens a chooser list of applications in order to process specified action(s) by the Intent.
         * <p/>
         * This method must be called with not null argument, please see the details below:
         *
         * @param ctx - context from which the picker is invoked. It must not be null.
         */
        public void show(Activity ctx) {
            // The activity must be set before showChooser(), which uses it for resources, package
            // queries and the fragment manager.
            mShare.mActivity = ctx;
            mShare.init();
            mShare.showChooser();
        }
    }
}
