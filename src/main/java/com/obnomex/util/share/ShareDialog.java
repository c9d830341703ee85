/*
 * Shows a framed-less dialog listing share targets and, optionally, a print entry, then acts on
 * the one the user taps. Callers set the arguments Bundle under the public keys before the view is
 * created, because onCreateView copies them into the fields that both the adapter and the click
 * handler read. ShareOptionsAdapter turns each package name into a row with the app's label and
 * icon from the PackageManager, and stores the name in the row's ViewHolder. onItemClick reads
 * that name back: the print entry either posts an event or prints the message through a WebView,
 * and any other entry gets a send intent aimed at that package. Either way the dialog then
 * dismisses itself.
 */
package com.obnomex.util.share;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.p4plib.R;
import com.obnomex.util.print.PrintUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * customized share options dialog
 *
 */

public class ShareDialog extends DialogFragment implements  AdapterView.OnItemClickListener{

    private static final String TAG = ShareDialog.class.getSimpleName();

    //bundle names for setting argument values
    public static final String MIME_TYPE_BUNDLE_NAME                        = "bundle_name_mime_type";
    /**
     * Keys for the arguments Bundle; when absent, subject and message fall back to empty strings,
     * the HTML message to null and the print flag to false.
     */
    public static final String SUBJECT_BUNDLE_NAME                          = "bundle_name_subject";
    public static final String MESSAGE_TYPE_BUNDLE_NAME                     = "bundle_name_message";
    public static final String MESSAGE_HTML_TYPE_BUNDLE_NAME                = "bundle_name_message_html";
    public static final String PACKAGES_LIST_BUNDLE_NAME                    = "bundle_name_packages_list";
    public static final String URIS_LIST_BUNDLE_NAME                        = "bundle_name_uris_list";
    public static final String PRINT_EVENT_BUNDLE_NAME                      = "bundle_name_print_event";


    //list view and its adapter for listing the application that can handler the sharing
    protected ListView shareOptonsListView;


    //share data

    // mime type of the data to be shared
    protected  String type;
    // data message to be shared
    protected  String message;

    // data message to be shared in html format
    protected String messageHtml;

    // parameters for setting sms subject, share via email also uses those parameters
    protected String subject;

    //packages names for for which the share is allowed
    protected List<String> packagesNames = new ArrayList<>();

    //uris of the content(s) to be shared
    protected ArrayList<Uri> uris = new ArrayList<>();

    //if true a post event will get fired rather instead of make a print with Webview
    protected boolean printEventHandler = false;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style must be set here, before the dialog is built, for the no-frame Holo Light look to
        // apply.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.share_dialog,container,false);

        // Without arguments the fields keep their initial values: empty lists, null strings and a
        // false print flag.
        if(getArguments()!=null) {
            type = getArguments().getString(MIME_TYPE_BUNDLE_NAME);
            subject = getArguments().getString(SUBJECT_BUNDLE_NAME, "");
            message = getArguments().getString(MESSAGE_TYPE_BUNDLE_NAME, "");
            messageHtml = getArguments().getString(MESSAGE_HTML_TYPE_BUNDLE_NAME, null);
            // Replaces the initial empty list, so the adapter created below lists exactly the
            // packages the caller passed.
            packagesNames = getArguments().getStringArrayList(PACKAGES_LIST_BUNDLE_NAME);
            uris = getArguments().getParcelableArrayList(URIS_LIST_BUNDLE_NAME);
            printEventHandler = getArguments().getBoolean(PRINT_EVENT_BUNDLE_NAME, false);
        }

        shareOptonsListView = (ListView) rootView.findViewById(R.id.shareOptonsListView);
        shareOptonsListView.setAdapter(new ShareOptionsAdapter(getActivity(),packagesNames));
        shareOptonsListView.setOnItemClickListener(this);


        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        /* if clicked on the print item, lets send the print out request */
        ShareOptionsAdapter.ViewHolder holder = (ShareOptionsAdapter.ViewHolder) view.getTag();
        // A row whose package could not be resolved carries no name; the tap is ignored and the
        // dialog stays open.
        if (holder.packageName == null) return;

         // This name is not a real package but a marker in the list that stands for the print
         // option.
         if("print.option.fake.package".equals(holder.packageName)) {

             if(printEventHandler){
                 // Printing is left to whatever listens for this event; no payload is sent.
                 EV.post("ev_share_print", null);
             } else {
                 // An off-screen WebView renders the plain message as HTML in UTF-8 so PrintUtils
                 // can print it.
                 WebView webView = new WebView(getActivity());
                 webView.getSettings().setJavaScriptEnabled(true);
                 webView.getSettings().setAllowFileAccess(true);
                 webView.getSettings().setDefaultTextEncodingName("utf-8");
                 webView.loadDataWithBaseURL(null, this.message, "text/html", "utf-8", null);
                 String jobName = subject;
                 // A null or empty subject falls back to a fixed job name.
                 if(jobName == null || jobName.length() == 0){
                     jobName = "print ePaper...";
                 }
                 PrintUtils.printHTMLContent(jobName, getActivity(), webView);
             }

         } else {
             //send share intent only to the specified package
             //send flag if the current implementation supports multiple attachements
             Intent intent = new Intent(uris!=null ? android.content.Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
             intent.setType(type);
             // The subject is parsed as HTML and sent as plain text, so markup never reaches the
             // target app.
             intent.putExtra(Intent.EXTRA_SUBJECT, Html.fromHtml(subject).toString());
             // Apps that handle HTML get the styled Spanned text; others get the same text
             // flattened to a String.
             if(Share.canApplicationHandleHTMLcontent(getActivity(),holder.packageName)) {
                 intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message, null, new HtmlTagHandler()));
             } else {
                 intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message, null, new HtmlTagHandler()).toString());
             }
             // EXTRA_HTML_TEXT exists only from API 16, so the raw HTML is added just on those
             // devices and only when it is non-empty.
             if(this.messageHtml!=null && !this.messageHtml.isEmpty() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                 intent.putExtra(Intent.EXTRA_HTML_TEXT, this.messageHtml);
             }

             if(uris != null) {
                 // For example, two uris in the arguments become one EXTRA_STREAM list with both,
                 // sent with ACTION_SEND_MULTIPLE.
                 intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
             }

             // Binding the intent to the chosen package skips the system chooser and opens that
             // app directly.
             intent.setPackage(holder.packageName);
             startActivity(intent);
         }

        dismiss();
    }

    /**
     * Builds one row per package name, in list order, and records the name in each row's
     * ViewHolder for onItemClick.
     */
    class ShareOptionsAdapter extends BaseAdapter{

        List<String> packages;
        Context context;

        public ShareOptionsAdapter(Context context, List<String> packages) {
            this.context = context;
            this.packages = packages;
        }

        @Override
        public int getCount() {
            return packages.size();
        }

        @Override
        public Object getItem(int i) {
            return packages.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;

            if (view == null) {
                // Rows are inflated once and their ViewHolder kept in the view tag, so recycled
                // views skip findViewById.
                view = LayoutInflater.from(getActivity()).inflate(R.layout.share_options_list_item, viewGroup, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            String pkgName = null;
            Drawable icon = null;
            String appName = "";

            // The print marker gets a bundled icon and label instead of a PackageManager lookup.
            if(packages.get(i).equals("print.option.fake.package")){
                icon = getResources().getDrawable( R.drawable.btn_pdf_print);
                pkgName = "print.option.fake.package";
                appName = getString(R.string.sharePrintName);
            } else {
                try {
                    // Looks up the installed app; if this throws, the label is set to an empty
                    // string and no new name or icon is stored.
                    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packages.get(i), 0);
                    pkgName = ai.packageName;
                    icon = context.getPackageManager().getApplicationIcon(ai);
                    appName = context.getPackageManager().getApplicationLabel(ai).toString();
                } catch (Exception e) { }
            }
            if(pkgName != null)
                holder.packageName = pkgName;
            holder.label.setText(appName);
            if(icon != null)
                holder.icon.setImageDrawable(icon);

            return view;
        }

        private class ViewHolder {
            private String packageName;
            private ImageView icon;
            private TextView label;

            ViewHolder(View view){
                this.label = (TextView) view.findViewById(R.id.label);
                this.icon = (ImageView) view.findViewById(R.id.icon);
            }
        }
    }
}
