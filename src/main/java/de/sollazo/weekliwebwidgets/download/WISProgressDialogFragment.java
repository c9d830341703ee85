/*
 * Progress dialog that forwards its cancel text tap and its start and pause lifecycle events to
 * one listener. Views are looked up in onCreateView; setters called before then do nothing.
 * onStart forwards only once the views exist, so a listener can safely style and fill them there.
 */
package de.sollazo.weekliwebwidgets.download;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import de.sollazo.weekliwebwidgets.R;

public class WISProgressDialogFragment extends DialogFragment {
    private ProgressBar pbImgDownload;
    private TextView tvProgress;
    private OnProgressDialogListeners onFragmentListeners;

    /**
     * Tag the downloader passes to show().
     */
    public final String PB_DIALOG_TAG = "pbDialog";

    public WISProgressDialogFragment() {}

    public static WISProgressDialogFragment newInstance() {
        return new WISProgressDialogFragment();
    }

    /**
     * Null until onCreateView has run.
     */
    public ProgressBar getProgressBar() {
        return pbImgDownload;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_progress_dialog, container, false);
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Outside touches can't close it, and the title bar is removed.
            dialog.setCanceledOnTouchOutside(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        pbImgDownload = view.findViewById(R.id.pbImgDownload);
        tvProgress = view.findViewById(R.id.tvDownloadProgress);
        TextView tvDownloadCancel = view.findViewById(R.id.tvDownloadCancel);
        tvDownloadCancel.setOnClickListener(view1 -> {
            if (onFragmentListeners != null) onFragmentListeners.onCancel();
        });
        return view;
    }

    /**
     * Notifies the listener when the dialog is paused.
     */
    @Override
    public void onPause() {
        // Called before super.onPause, including the pause caused by the downloader's own dismiss.
        if (onFragmentListeners != null) onFragmentListeners.onPause();
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is not called before the views exist.
        if (tvProgress == null) return;
        if (onFragmentListeners != null) onFragmentListeners.onStart();
    }

    public void setMax(int size) {
        if (pbImgDownload == null) return;
        pbImgDownload.setMax(size);
    }

    public void setOnFragmentListeners(OnProgressDialogListeners onFragmentListeners) {
        this.onFragmentListeners = onFragmentListeners;
    }

    public void setProgress(int progress) {
        if (pbImgDownload == null) return;
        pbImgDownload.setProgress(progress);
    }

    public void setProgressText(int progress) {
        // The number is formatted through the download_percentage string resource.
        if (tvProgress != null) tvProgress.setText(getString(R.string.download_percentage, progress));
    }

    public interface OnProgressDialogListeners {
        void onCancel();
        void onPause();
        void onStart();
    }
}
