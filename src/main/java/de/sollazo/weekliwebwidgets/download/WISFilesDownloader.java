/*
 * Downloads a list of files to local paths while a non-cancelable progress dialog shows the
 * progress. download() turns the configurations into a position-keyed map of valid URLs and shows
 * the dialog. Once the dialog starts, it launches one task when there are up to five files, or
 * five tasks when there are more, on the thread pool executor. A single file reports byte
 * percentages; with several files, each finished file removes itself and starts the next queued
 * position. Cancel, pause or any error stops every registered task, dismisses the dialog and
 * deletes rootPath unless the download finished, so setRootDirectory should be called before
 * download(). cancelOnPause makes the dialog's onPause caused by this class's own dismiss be
 * skipped once.
 */
package de.sollazo.weekliwebwidgets.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import de.sollazo.weekliwebwidgets.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * <p>Helper class to download the files which are added to the class.</p>
 * <p>If the user pauses or cancels the download, the running downloads are stopped and
 *      the files downloaded so far are deleted by removing the root directory.</p>
 */
public class WISFilesDownloader {
    private static final String LOG = "WISDownloader";
    /**
     * Codes passed to OnDownload.onError. DOWNLOAD_ERROR covers malformed URLs, interrupted I/O
     * and any other IOException. STORAGE_ERROR means the content length exceeded the free space.
     * FILE_NOT_FOUND_ERROR comes from a FileNotFoundException.
     */
    public static final int DOWNLOAD_ERROR = 1;
    public static final int STORAGE_ERROR = 2;
    public static final int FILE_NOT_FOUND_ERROR = 3;
    /**
     * Directory that actionsOnCancel removes when the download did not finish.
     */
    private String rootPath;
    /**
     * Measured once per download() and passed unchanged to every task, so each file is compared
     * against the same figure.
     */
    private long freeSpace;
    /**
     * Number of valid files. A value of 1 selects byte-level progress; larger values select one
     * progress step per finished file.
     */
    private int size;
    /** Flag if the download finished correctly. */
    private boolean downloadFinished = false;
    /**
     * Set before the dialog is dismissed by this class, so the following onPause of the dialog
     * does not cancel the downloads again.
     */
    private boolean cancelOnPause = false;
    /**
     * Most recently started task; actionsOnCancel uses its cancelled state as the guard.
     */
    private DownloadImg downloadImg;
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, DownloadImg> downloadInstances = new HashMap<>();
    private Context context;
    /**
     * Queue of positions not started yet, filled in order by getFilesMap and consumed from the
     * front.
     */
    private ArrayList<Integer> imgIds = new ArrayList<>();
    private OnDownload onDownload;
    private WISDocumentBrowserConf documentConf;
    private FragmentManager fm;
    private WISProgressDialogFragment pbDialog;

    public WISFilesDownloader(@NonNull FragmentManager fm, @NonNull Context context) {
        this.fm = fm;
        this.context = context;
    }

    private void actionsOnCancel() {
        // Does nothing when no task has started yet, or when the latest task was already cancelled
        // by an earlier call.
        if (downloadImg != null && !downloadImg.isCancelled()) {
            cancelDownloadInstances();
            pbDialog.dismiss();
            if (!downloadFinished) deleteDirectory(rootPath);
        }
    }

    private void cancelDownloadInstances() {
        for (Map.Entry<Integer, DownloadImg> instance : downloadInstances.entrySet()) {
            DownloadImg downloadStop = downloadInstances.get(instance.getKey());
            // cancel(true) interrupts the task's thread; a cancelled AsyncTask gets onCancelled
            // instead of onPostExecute, so no onError follows.
            if (downloadStop != null) downloadStop.cancel(true);
            else return;
        }
    }

    /**
     * Deletes depth first: files are removed, subdirectories recurse, then the now-empty directory
     * goes. Failures are only logged. A path that is absent or not a directory is ignored.
     * Objects.requireNonNull throws if listFiles returns null.
     */
    public static void deleteDirectory(String path) {
        File directory = new File(path);
        int result;
        File[] fList;

        if (directory.isDirectory() && directory.exists()) {
            fList = directory.listFiles();

            for (File file : Objects.requireNonNull(fList)) {
                if (file.exists()) {
                    if (file.isDirectory()) {
                        deleteDirectory(file.getAbsolutePath());
                    } else {
                        result = file.delete() ? 0 : 1;
                        if (result == 0) {
                            Log.i(LOG, "The file: \"" + file.getAbsolutePath() + "\"" + " has been successfully deleted");
                        } else {
                            Log.e(LOG, "There was an error deleting the file: " + file.getAbsolutePath());
                        }
                    }
                }
            }
            // Succeeds only if every child was deleted, since a directory must be empty to be
            // removed.
            result = directory.delete() ? 0 : 1;
            if (result == 0) {
                Log.i(LOG, "The directory: \"" + path + "\"" + " has been successfully deleted");
            } else {
                Log.e(LOG, "There was an error deleting the directory: " + path);
            }
        }
    }

    /**
     * Starts the download of the next file in the queue. When there is more than one file,
     * each finished download starts the next one, so only a limited number of downloads run in parallel.
     * @param filesMap the files still to download, keyed by their position
     */
    private void executeDownloadTask(HashMap<Integer, WISFile> filesMap) {
        // The queue can empty while tasks are still running. For example, with 6 files and 5
        // started, the second task to finish finds no queued position and returns here.
        if (imgIds.size() < 1) return;
        WISFile img = filesMap.get(imgIds.get(0));
        imgIds.remove(0);
        if (img == null) return;
        // executeOnExecutor with the thread pool lets several tasks run in parallel. The argument
        // order (file, size, freeSpace) must match the casts in doInBackground.
        downloadImg = (DownloadImg) new DownloadImg().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                img, size, freeSpace);
        ProgressBar progressbar = pbDialog.getProgressBar();
        // Attached right after the start; progress and result callbacks are delivered later on the
        // main thread, where this method runs.
        downloadImg.setOnDownload(new DownloadImg.OnDownload() {
            @Override
            public void onError(int i) {
                // Set so the onPause caused by the dismiss inside actionsOnCancel is skipped and
                // not reported a second time.
                cancelOnPause = true;
                // delete directory is done inside actionsOnCancel()
                actionsOnCancel();
                if (onDownload != null) onDownload.onError(i);
            }

            @Override
            public void onProgressUpdate(int i) {
                // Only raises the bar, so out-of-order finishes cannot move it back. For example,
                // with 10 files, position 7 finishing first shows 70, and a later 30 from position
                // 3 is ignored.
                if (!WISFilesDownloader.this.pbDialog.isCancelable() && WISFilesDownloader.this.pbDialog.isVisible()
                        && !WISFilesDownloader.this.pbDialog.isRemoving() && i > progressbar.getProgress()) {
                    WISFilesDownloader.this.pbDialog.setProgressText(i);
                    WISFilesDownloader.this.pbDialog.setProgress(i);
                }

                // With several files every report marks its task as done; a single file is done
                // only at 100.
                if (size > 1 || i == getMaxForDialog()) WISFilesDownloader.this.downloadInstances.remove(img.getPosition());
                // a single file reports its byte progress, multiple files report once per finished file
                if (size < 2) {
                    // Byte progress reaches 100 only when total equals the content length, e.g.
                    // 1024 of 2048 bytes gives 50 and the second chunk gives 100.
                    if (i == getMaxForDialog()) {
                        onDownloadFinish();
                        if (onDownload != null) onDownload.onFinish();
                    }
                } else {
                    // Completion is decided by the map emptying, not by the value 100, because
                    // files can finish in any order.
                    int position = img.getPosition();
                    filesMap.remove(position);
                    if (!filesMap.isEmpty()) {
                        // Starting the next file here keeps the number of parallel tasks constant
                        // until the queue runs out.
                        executeDownloadTask(filesMap);
                    } else {
                        onDownloadFinish();
                        if (onDownload != null) onDownload.onFinish();
                    }
                }
            }
        });
        // Registered so cancelDownloadInstances can stop it.
        downloadInstances.put(img.getPosition(), downloadImg);
    }

    // Returns the name of the file from a given url after stripping off any query parameters
    private String getFileNameUrl(String url) {
        if (url == null || url.length() == 0) {
            return "";
        }
        // A '?' at index 0 is not treated as a query start. For example, ".../dir/pic.png?v=2"
        // becomes ".../dir/pic.png" and then "pic.png".
        int question = url.lastIndexOf('?');
        if (question > 0) {
            url = url.substring(0, question);
        }
        // File.separatorChar is '/' on Android, matching URL path separators.
        int slash = url.lastIndexOf(File.separatorChar);
        if (slash >= 0) {
            url = url.substring(slash + 1);
        }
        return url;
    }

    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, WISFile> getFilesMap(@NonNull ArrayList<WISDownloaderConf> downloaderConfs) {
        HashMap<Integer, WISFile> map = new HashMap<>();
        // Positions run 1..n over valid URLs only, because skipped entries don't use up a number.
        // The last file therefore gets position*100/size equal to 100.
        int position = 1;
        for (WISDownloaderConf file : downloaderConfs) {
            if (!isValidUrl(file.getUrl())) continue;
            // Side effect: the same positions are queued in imgIds.
            imgIds.add(position);
            WISFile img = new WISFile();
            img.setName(getFileNameUrl(file.getUrl()));
            img.setUrl(file.getUrl());
            img.setDirLocation(file.getStorageLocation());
            img.setPosition(position);
            map.put(position, img);
            position++;
        }
        return map;
    }

    private long getFreeSpaceInternalStorage() {
        File directory = new File(context.getFilesDir()
                .getAbsoluteFile().toString());
        // Free bytes on the partition that holds the app's internal files directory.
        return directory.getFreeSpace();
    }

    private int getMaxForDialog() {
        // Progress values are percentages on this fixed scale.
        return 100;
    }

    private boolean isValidUrl(String url) {
        // Invalid URLs are logged and silently left out of the download.
        if (!URLUtil.isValidUrl(url)) {
            Log.w(LOG, url + " - is not a valid URL");
            return false;
        }
        return true;
    }

    private void onDownloadFinish() {
        // Marking the download finished stops actionsOnCancel from deleting the downloaded files.
        downloadFinished = true;
        // pbDialog.dismiss() will call onPause() which would delete the directory and update callback if cancelOnPause not true
        cancelOnPause = true;
        // The dismiss is skipped when the FragmentManager is already destroyed.
        if (pbDialog != null && !fm.isDestroyed()) pbDialog.dismiss();
    }

    /**
     * Start downloading a list of images.
     * @param downloaderConfs the configurations of the files to download
     */
    public void download(@NonNull ArrayList<WISDownloaderConf> downloaderConfs) {
        HashMap<Integer, WISFile> filesMap = getFilesMap(downloaderConfs);
        // With no valid URLs, no dialog is shown and no callback fires.
        if (filesMap.isEmpty()) return;
        size = filesMap.size();
        // Up to five files download one at a time; six or more start with five parallel tasks.
        int sizeToRun = size <= 5 ? 1 : 5;
        int max = getMaxForDialog();
        freeSpace = getFreeSpaceInternalStorage();
        pbDialog = WISProgressDialogFragment.newInstance();
        // Back presses and outside touches can't dismiss the dialog, so the cancel text is the
        // only user cancel path.
        pbDialog.setCancelable(false);
        // show only schedules the fragment, so its views don't exist yet; downloads and styling
        // wait for the onStart callback.
        pbDialog.show(fm, pbDialog.PB_DIALOG_TAG);
        pbDialog.setOnFragmentListeners(new WISProgressDialogFragment.OnProgressDialogListeners() {
            @Override
            public void onCancel() {
                cancelOnPause = true;
                // delete directory is done inside actionsOnCancel()
                actionsOnCancel();
                // The listener is told only after tasks are stopped and files deleted.
                if (onDownload != null) onDownload.onCancel();
            }

            @Override
            public void onPause() {
                // the pause caused by a dismiss from this class is skipped once
                if (cancelOnPause) {cancelOnPause = false; return;}
                // delete directory is done inside actionsOnCancel()
                actionsOnCancel();
                if (onDownload != null) onDownload.onPause();
            }

            @Override
            public void onStart() {
                // Views exist by now, so max and text can be applied.
                WISFilesDownloader.this.pbDialog.setMax(max);
                WISFilesDownloader.this.pbDialog.setProgressText(0);
                if (documentConf != null) {
                    View result = WISFilesDownloader.this.pbDialog.getView();
                    if (result != null) {
                        LinearLayout container = result.findViewById(R.id.lyDownloadContainer);
                        TextView title = result.findViewById(R.id.tvDownloadTitle);
                        TextView tvProgress = result.findViewById(R.id.tvDownloadProgress);
                        TextView cancelView = result.findViewById(R.id.tvDownloadCancel);
                        // Color.parseColor throws IllegalArgumentException for unparseable
                        // strings. Sizes of 0 keep the layout's defaults.
                        if (documentConf.getDownloadBarBackground() != null)
                            container.setBackgroundColor(Color.parseColor(documentConf.getDownloadBarBackground()));
                        // Title
                        if (documentConf.getDownloadBarTitle() != null) title.setText(documentConf.getDownloadBarTitle());
                        if (documentConf.getDownloadBarTitleColor() != null)
                            title.setTextColor(Color.parseColor(documentConf.getDownloadBarTitleColor()));
                        if (documentConf.getDownloadBarTitleSize() != 0)
                            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, documentConf.getDownloadBarTitleSize());
                        // Progress
                        if (documentConf.getDownloadBarProgressColor() != null)
                            tvProgress.setTextColor(Color.parseColor(documentConf.getDownloadBarProgressColor()));
                        if (documentConf.getDownloadBarProgressSize() != 0)
                            tvProgress.setTextSize(TypedValue.COMPLEX_UNIT_SP, documentConf.getDownloadBarProgressSize());
                        // Cancel
                        if (documentConf.getDownloadBarCancel() != null) cancelView.setText(documentConf.getDownloadBarCancel());
                        if (documentConf.getDownloadBarCancelColor() != null)
                            cancelView.setTextColor(Color.parseColor(documentConf.getDownloadBarCancelColor()));
                        if (documentConf.getDownloadBarCancelSize() != 0)
                            cancelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, documentConf.getDownloadBarCancelSize());
                        // Line color
                        if (documentConf.getDownloadBarLineColor() != null) {
                            ProgressBar line = result.findViewById(R.id.pbImgDownload);
                            // BlendModeColorFilter needs API 29 (Q); older versions use the
                            // PorterDuff overload.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                line.getProgressDrawable().setColorFilter(
                                        new BlendModeColorFilter(Color.parseColor(documentConf.getDownloadBarLineColor()), BlendMode.SRC_IN)
                                );
                            } else {
                                line.getProgressDrawable().setColorFilter(Color.parseColor(documentConf.getDownloadBarLineColor()), PorterDuff.Mode.SRC_IN);
                            }
                        }
                    }
                }
                // Each call pulls one position from the queue, starting one task.
                for (int i = 0; i < sizeToRun; i++) {
                    executeDownloadTask(filesMap);
                }
            }
        });
    }

    /**
     * Set the style of the download dialog.
     * @param documentConf the configuration holding the dialog colors, texts and sizes
     */
    public void progressStyle(WISDocumentBrowserConf documentConf) {
        this.documentConf = documentConf;
    }

    public void setOnDownloadListener(OnDownload onDownload) {
        this.onDownload = onDownload;
    }

    public void setRootDirectory(@NonNull String path) {
        rootPath = path;
    }

    /**
     * Arguments are WISFile, Integer size and Long freeSpace; progress is a percentage; the result
     * is false on error.
     */
    private static class DownloadImg extends AsyncTask<Object, Integer, Boolean> {
        private OnDownload onDownload;
        /**
         * Defaults to DOWNLOAD_ERROR, which is what a generic IOException reports.
         */
        private int errorCode = DOWNLOAD_ERROR;

        @Override
        protected Boolean doInBackground(Object... objects) {
            // A task cancelled before running counts as success, so no error is raised.
            if (isCancelled()) return true;
            WISFile img = (WISFile) objects[0];
            String url = img.getUrl();
            String dirLocation = img.getDirLocation();
            int size = (int) objects[1];
            long freeSpace = (long) objects[2];
            try {
                URL downloadUrl = new URL(url);
                URLConnection connection = downloadUrl.openConnection();
                connection.connect();
                // This is -1 when the length is unknown; the space check then passes and byte
                // progress is skipped.
                int imageSize = connection.getContentLength();
                // openStream opens its own connection; the one above only supplies the content
                // length.
                InputStream input = new BufferedInputStream(downloadUrl.openStream());
                // The name is appended directly, so dirLocation must end with a separator.
                OutputStream output = new FileOutputStream(dirLocation + img.getName());
                byte[] data = new byte[1024];
                long total = 0;
                int count;
                // On STORAGE_ERROR the error path deletes the root directory, including the file
                // just opened.
                if (freeSpace < imageSize) {
                    this.errorCode = STORAGE_ERROR;
                    return false;
                }

                while ((count = input.read(data)) != -1) {
                    // only update progress when one file is downloaded
                    if (size == 1 && imageSize > 0) {
                        total += count;
                        publishProgress((int) (total * 100 / imageSize));
                    }
                    output.write(data, 0, count);
                }
                // With several files there is one report per file, e.g. position 2 of 4 gives 50.
                // A single file of unknown length reports 100 so completion still fires.
                if (size > 1) publishProgress(img.getPosition() * 100 / size);
                else if (imageSize <= 0) publishProgress(100);

                output.flush();
                output.close();
                input.close();

            } catch (MalformedURLException e) {
                this.errorCode = DOWNLOAD_ERROR;
                e.printStackTrace();
                return false;
            } catch (InterruptedIOException e) {
                this.errorCode = DOWNLOAD_ERROR;
                return false;
            } catch (FileNotFoundException e) {
                // the file was not found at the URL or the target file could not be created
                this.errorCode = FILE_NOT_FOUND_ERROR;
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs on the main thread and only for tasks that were not cancelled.
            if (!result && onDownload != null) onDownload.onError(errorCode);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            int progress = values[0];
            if (onDownload != null) onDownload.onProgressUpdate(progress);
        }

        public void setOnDownload(OnDownload onDownload) {
            this.onDownload = onDownload;
        }

        /**
         * Internal link between a task and WISFilesDownloader, separate from the public listener
         * below.
         */
        public interface OnDownload {
            void onError(int onError);
            void onProgressUpdate(int progress);
        }
    }

    /**
     * onFinish comes after the dialog is dismissed; onCancel, onPause and onError come after tasks
     * are stopped and rootPath is deleted.
     */
    public interface OnDownload {
        void onCancel();
        void onError(int onError);
        void onFinish();
        void onPause();
    }
}
