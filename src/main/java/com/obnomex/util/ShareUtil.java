/*
 * Builds Android send intents for text, mail and images and starts them through a system chooser.
 * A Bitmap is compressed into the external cache on an AsyncTask, exposed as a content URI through
 * FileProvider on API 24 and above (a file URI below that), and then passed to shareImage with a
 * Uri. An image URL is fetched as bytes with Glide, written to a fixed cache file by
 * ImageBytesShareTask, and attached to a mail intent. FileProvider needs a provider with the
 * authority package name plus ".fileprovider" declared in the manifest, covering the external
 * cache directory.
 */
package com.obnomex.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.obnomex.p4p.App;
import com.obnomex.p4plib.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ShareUtil {
    public static final String TAG = "ShareUtil";

    public static final String SHARE_IMG_MIME_JPEG = "image/jpeg";
    public static final String SHARE_IMG_MIME_PNG = "image/png";

    /**
     * Quality passed to Bitmap.compress, on a 0 to 100 scale; PNG output ignores it.
     */
    public static final int IMG_COMPRESSION_LVL = 85; //TODO: make configurable?

    /**
     * Resolves the title string resource, then proceeds like the String overload.
     */
    public static void shareImage(Activity activity, Bitmap img, String mimeType, int title) {
        BitmapShareTask task = new BitmapShareTask(activity, img, mimeType, activity.getString(title));
        task.execute((Void)null);
    }

    public static void sharePlainText(Context context, String subject, String content)
    {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        if(subject != null) {
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        // toString() drops the formatting spans from the parsed HTML, so receivers get plain
        // characters.
        i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content).toString());
        context.startActivity(Intent.createChooser(i, context.getString(R.string.share_mail_choose_app)));
    }

    public static void sharePlainTextViaMail(Context context, String subject, String content, String html) {
        try
        {
            // ACTION_SENDTO with a mailto: URI limits the choice to apps that handle mail
            // addresses.
            Intent i = new Intent(Intent.ACTION_SENDTO);
            i.setType("message/rfc822");
            i.setData(Uri.parse("mailto:"));

            if(subject != null) {
                i.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content).toString());
            context.startActivity(Intent.createChooser(i, context.getString(R.string.share_mail_choose_app)));
        }catch(Throwable t)
        {
            // Any exception is printed and swallowed, so callers get no failure signal.
            t.printStackTrace();
        }

    }

    public static void shareText(Context context, String subject, String content)
    {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        if(subject != null) {
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        // Passes the Spanned itself, so receivers that keep spans can show the formatting.
        i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));
        context.startActivity(Intent.createChooser(i, context.getString(R.string.share_mail_choose_app)));
    }

    public static void shareTextViaMail(Context context, String subject, String content, String html) {
        Intent i = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
        i.setType("text/plain");
        if(subject != null) {
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));

        // EXTRA_HTML_TEXT exists only from API 16 (Jelly Bean), and it is added only when html is
        // given.
        if(html != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            i.putExtra(Intent.EXTRA_HTML_TEXT, html);
        }
        context.startActivity(Intent.createChooser(i, context.getString(R.string.share_mail_choose_app)));
    }

    public static void shareTextViaMailWithImage(Context context, String subject, String content, String html, String absoluteImagePath) {
        Intent i = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
        i.setType("text/plain");
        if(subject != null) {
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));

        if(html != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            i.putExtra(Intent.EXTRA_HTML_TEXT, html);
        }
        if(android.os.Build.VERSION.SDK_INT >= 24){
            File file = new File(absoluteImagePath);
            Uri photoURI = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileprovider",
                    file);
            i.putExtra(Intent.EXTRA_STREAM, photoURI);
        }
        else{
            i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+absoluteImagePath));
        }

        context.startActivity(Intent.createChooser(i, context.getString(R.string.share_mail_choose_app)));
    }

    public static void shareTextViaMailWithImageUrl(Context context, String subject, String content, String html, String url) {
       // Glide loads raw bytes while skipping both its memory and disk caches, so each call
       // fetches the URL again. No share starts unless the bytes arrive.
       Glide.with(context)
                .as(byte[].class)
                .load(url)
                .format(DecodeFormat.PREFER_ARGB_8888)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(new CustomTarget<byte[]>() {
            @Override
            public void onResourceReady(@NonNull byte[] byteArray, @Nullable Transition<? super byte[]> transition) {
               // onResourceReady runs on the main thread, so the file write is handed off to an
               // AsyncTask.
               ImageBytesShareTask task = new ImageBytesShareTask(context, subject, content, html);
               task.execute(byteArray);
            }

            // Nothing to release, because the bytes are already owned by the task.
            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }
       });

    }

    /**
     * Writes the first byte array to a file and then opens the mail share with that file attached.
     * It returns null, so no share starts, when writing fails.
     */
    static class ImageBytesShareTask extends AsyncTask<byte[], Void, File> {

        Context context;
        private String subject;
        private String text;
        private String htmlText;

        public ImageBytesShareTask(Context context, String subject, String content, String html) {
            this.context = context;
            this.subject = subject;
            this.text = content;
            this.htmlText = html;
        }

        @Override
        protected File doInBackground(byte[]... bytes) {
            try{
                // A fixed name, so each call overwrites the previous image, and overlapping shares
                // use the same file.
                File file  = new File(context.getExternalCacheDir() + "/shared_image_cache.jpg");
                FileOutputStream out = new FileOutputStream(file);
                out.write(bytes[0]);
                out.close();
                return  file;
            }catch(IOException ex){
                return null;
            }
        }

        @Override
        protected void onPostExecute(@Nullable File file) {
            if (file == null) {
                return;
            }
            ShareUtil.shareTextViaMailWithImage(context, subject, text, htmlText, file.getAbsolutePath());
        }
    }

    /**
     * Compresses a Bitmap to a cache file off the main thread and shares it. onPreExecute shows a
     * progress dialog, doInBackground writes the file and builds the URI, and onPostExecute
     * dismisses the dialog and starts the share only if a URI was produced.
     */
    private static class BitmapShareTask extends AsyncTask<Void, Void, Uri> {
        protected Bitmap bitmap;
        protected String mimeType;
        protected Activity activity;
        protected String title;
        protected ProgressDialog progressDialog;

        public BitmapShareTask(Activity activity, Bitmap bitmap, String mimeType, String title) {
            this.bitmap = bitmap;
            this.mimeType = mimeType;
            this.activity = activity;
            this.title = title;
        }

        @Override
        protected Uri doInBackground(Void... params) {
            FileOutputStream output = null;
            Uri dataUri = null;

            try {
                File filesDir = App.get().getExternalCacheDir();

                if (!filesDir.exists()) {
                    filesDir.mkdirs();
                }

                // The name is suffixed with seconds since the epoch, so two shares within the same
                // second produce the same name and the later file overwrites the earlier one.
                String fileName = activity.getString(R.string.pdf_share_document_cut_name) + "-" + System.currentTimeMillis() / 1000;
                Bitmap.CompressFormat compressFormat = null;

                // Only JPEG and PNG MIME types are matched; each gets its own format and
                // extension.
                if (mimeType.equalsIgnoreCase(SHARE_IMG_MIME_JPEG)) {
                    compressFormat = Bitmap.CompressFormat.JPEG;
                    fileName += ".jpg";
                } else if (mimeType.equalsIgnoreCase(SHARE_IMG_MIME_PNG)) {
                    compressFormat = Bitmap.CompressFormat.PNG;
                    fileName += ".png";
                }

                File file = new File(filesDir, fileName);
                output = new FileOutputStream(file);
                bitmap.compress(compressFormat, IMG_COMPRESSION_LVL, output);
                // From API 24, a content URI from FileProvider is needed, because file URIs handed
                // to other apps throw.
                if(android.os.Build.VERSION.SDK_INT >= 24){
                    dataUri = FileProvider.getUriForFile(activity,
                            activity.getApplicationContext().getPackageName() + ".fileprovider",
                            file);
                }
                else {
                    dataUri = Uri.fromFile(file);
                }
                return dataUri;
            } catch (Throwable t) {
                Log.e(TAG, "FAILED ImgShareTask( " + mimeType + ": " + dataUri + " )", t);
            } finally {
                // output is still null if the failure happened before the stream was opened; the
                // catch absorbs that along with any close error.
                try {
                    output.close();
                } catch (Throwable t) {
                    //no-op
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Uri uri) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (uri != null) {
                // Goes straight to the Uri overload; its boolean result is ignored here.
                shareImage(activity, uri, mimeType, title);
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is visible during
            // compression.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(R.string.pdf_generating_page_to_share);
            progressDialog.show();
        }
    }

    /**
     * Same as the resource-title overload, but with the chooser title given directly.
     */
    public static void shareImage(Activity activity, Bitmap img, String mimeType, String title) {
        BitmapShareTask task = new BitmapShareTask(activity, img, mimeType, title);
        task.execute((Void)null);
    }

    public static boolean shareImage(Activity activity, Uri imgUri, String mimeType, String label) {
        try {
            PackageManager pm = activity.getPackageManager();

            // sendSingle drives the chooser itself. sendViaMail is used only to find the
            // activities that handle ACTION_SENDTO for this MIME type.
            Intent sendSingle = new Intent(Intent.ACTION_SEND);
            Intent sendViaMail = new Intent(Intent.ACTION_SENDTO);
            sendSingle.setType(mimeType);
            sendSingle.putExtra(Intent.EXTRA_STREAM, imgUri);

            sendViaMail.setType(mimeType);
            sendViaMail.putExtra(Intent.EXTRA_STREAM, imgUri);

            Intent chooser = Intent.createChooser(sendSingle, label);
            List<ResolveInfo> infos = pm.queryIntentActivities(sendViaMail, 0);
            Intent[] intents = new Intent[infos.size()];
            for (int i = 0; i < infos.size(); i++) {
                ResolveInfo ri = infos.get(i);
                String packageName = ri.activityInfo.packageName;
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                // Each extra chooser entry targets one found activity explicitly with
                // ACTION_ATTACH_DATA, carrying the same image URI and MIME type.
                intent.setAction(Intent.ACTION_ATTACH_DATA);
                intent.setType(mimeType);
                intent.putExtra(Intent.EXTRA_STREAM, imgUri);
                intents[i] = new Intent(intent);
            }
            // These explicit intents are offered in the chooser alongside the apps that handle
            // ACTION_SEND.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);

            activity.startActivity(chooser);

            // true means only that the chooser was started, not that anything was shared.
            return true;
        }catch (Throwable t) {
            Log.e(TAG, "FAILED shareImage( " + mimeType + ": " + imgUri + " )", t);
        }

        // Reached after any failure, which has already been logged.
        return false;
    }
}
