package de.sollazo.weekliwebwidgets.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Configuration object to adjust the layout/style/functions in the WISDocumentBrowser.
 */

public class WISDocumentBrowserConf implements Parcelable {

    /**
     * Colors and texts are kept as plain strings and stay null until their setter is called.
     */
    private String DownloadBarBackground, downloadBarTitle, downloadBarTitleColor, downloadBarProgressColor, downloadBarCancel, downloadBarCancelColor, downloadBarLineColor, downloadFailedText, downloadCancelledText, downloadFinishText, webContentFailedText;
    /**
     * The offline flag is an int, 1 for on and 0 for off, so it can be written with writeInt; the
     * font sizes stay 0 until set.
     */
    private int downloadBarTitleSize, downloadBarProgressSize, downloadBarCancelSize, loadOfflineDocumentOnOpenDocumentViewer = 0;

    /**
     * Empty constructor, should be filled with the setters.
     */

    public WISDocumentBrowserConf(){}

    /**
     * Download bar background color (only color).
     *
     * @return the color which was set
     */
    public String getDownloadBarBackground() {
        return DownloadBarBackground;
    }
    /**
     * The name of the cancel text in the download bar (e.g. for translation, etc).
     *
     * @return the text which was set
     */
    public String getDownloadBarCancel() {
        return downloadBarCancel;
    }
    /**
     * Text color of the cancel text in download bar (only color).
     *
     * @return the color which was set
     */
    public String getDownloadBarCancelColor() {
        return downloadBarCancelColor;
    }
    /**
     * Font size of the cancel text.
     *
     * @return size which was set
     */
    public int getDownloadBarCancelSize() {
        return downloadBarCancelSize;
    }
    /**
     * Color of the separation line between content view and download bar (only color).
     *
     * @return color which was set
     */
    public String getDownloadBarLineColor() {
        return downloadBarLineColor;
    }
    /**
     * Text color of the progress text in download bar (only color).
     *
     * @return color which was set
     */
    public String getDownloadBarProgressColor() {
        return downloadBarProgressColor;
    }
    /**
     * Font size of the progress text.
     *
     * @return size which was set
     */
    public int getDownloadBarProgressSize() {
        return downloadBarProgressSize;
    }
    /**
     * Title of the download bar.
     *
     * @return text which was set
     */
    public String getDownloadBarTitle() {
        return downloadBarTitle;
    }
    /**
     * Text color of the title in download bar (only color).
     *
     * @return color which was set
     */
    public String getDownloadBarTitleColor() {
        return downloadBarTitleColor;
    }
    /**
     * Font size of the download bar title.
     *
     * @return size which was set
     */
    public int getDownloadBarTitleSize() {
        return downloadBarTitleSize;
    }
    /**
     * Text after the user cancelled a download.
     *
     * @return text which was set
     */
    public String getDownloadCancelledText() {
        return downloadCancelledText;
    }
    /**
     * Text after a download failed.
     *
     * @return text which was set
     */
    public String getDownloadFailedText() {
        return downloadFailedText;
    }
    /**
     * Text after a document finished download.
     *
     * @return text which was set
     */
    public String getDownloadFinishText() {
        return downloadFinishText;
    }
    /**
     * Text if the content with the WebView failed.
     *
     * @return text which was set
     */
    public String getWebContentFailedText() {
        return webContentFailedText;
    }
    /**
     * Whether the product (brochure or publication) is loaded from offline storage, if it is
     * available there, when the document viewer is opened. Otherwise it is opened with the
     * document browser.
     *
     * @return true if the offline document is loaded on open
     */
    public boolean isLoadOfflineDocumentOnOpenDocumentViewer(){
        // Only the exact value 1 counts as on; any other int, for instance one read from a parcel,
        // counts as off.
        return this.loadOfflineDocumentOnOpenDocumentViewer == 1;
    }
    /**
     * Download bar background color (only color).
     *
     * @param downloadBarBackground a string which contains a color
     */
    public void setDownloadBarBackground(String downloadBarBackground) {
        DownloadBarBackground = downloadBarBackground;
    }
    /**
     * The name of the cancel text in the download bar (e.g. for translation, etc).
     *
     * @param downloadBarCancel a string which contains a text for cancel text in download bar
     */
    public void setDownloadBarCancel(String downloadBarCancel) {
        this.downloadBarCancel = downloadBarCancel;
    }
    /**
     * Text color of the cancel text in download bar (only color).
     *
     * @param downloadBarCancelColor a string which contains a color
     */
    public void setDownloadBarCancelColor(String downloadBarCancelColor) {
        this.downloadBarCancelColor = downloadBarCancelColor;
    }
    /**
     * Font size of the cancel text.
     *
     * @param downloadBarCancelSize the font size
     */
    public void setDownloadBarCancelSize(int downloadBarCancelSize) {
        this.downloadBarCancelSize = downloadBarCancelSize;
    }
    /**
     * Color of the separation line between content view and download bar (only color).
     *
     * @param downloadBarLineColor a string which contains a color
     */
    public void setDownloadBarLineColor(String downloadBarLineColor) {
        this.downloadBarLineColor = downloadBarLineColor;
    }
    /**
     * Text color of the progress text in download bar (only color).
     *
     * @param downloadBarProgressColor a string which contains a color
     */
    public void setDownloadBarProgressColor(String downloadBarProgressColor) {
        this.downloadBarProgressColor = downloadBarProgressColor;
    }
    /**
     * Font size of the progress text.
     *
     * @param downloadBarProgressSize the font size
     */
    public void setDownloadBarProgressSize(int downloadBarProgressSize) {
        this.downloadBarProgressSize = downloadBarProgressSize;
    }
    /**
     * Title of the download bar.
     *
     * @param downloadBarTitle a string which contains a text
     */
    public void setDownloadBarTitle(String downloadBarTitle) {
        this.downloadBarTitle = downloadBarTitle;
    }
    /**
     * Text color of the title in download bar (only color).
     *
     * @param downloadBarTitleColor  a string which contains a color
     */
    public void setDownloadBarTitleColor(String downloadBarTitleColor) {
        this.downloadBarTitleColor = downloadBarTitleColor;
    }
    /**
     * Font size of the download bar title.
     *
     * @param downloadBarTitleSize the font size
     */
    public void setDownloadBarTitleSize(int downloadBarTitleSize) {
        this.downloadBarTitleSize = downloadBarTitleSize;
    }
    /**
     * Text after the user cancelled a download.
     *
     * @param downloadCancelledText a string which contains a text
     */
    public void setDownloadCancelledText(String downloadCancelledText) {
        this.downloadCancelledText = downloadCancelledText;
    }
    /**
     * Text after a download failed.
     *
     * @param downloadFailedText a string which contains a text
     */
    public void setDownloadFailedText(String downloadFailedText) {
        this.downloadFailedText = downloadFailedText;
    }
    /**
     * Text after a document finished download.
     *
     * @param downloadFinishText a string which contains a text
     */
    public void setDownloadFinishText(String downloadFinishText) {
        this.downloadFinishText = downloadFinishText;
    }
    /**
     * If set to true, the product (brochure/publication) is loaded from offline storage, if it is
     * available there, when the document viewer is opened. Passing false leaves the current value.
     */

    public void setLoadOfflineDocumentOnOpenDocumentViewer(boolean loadOfflineDocumentOnOpenDocumentViewer) {
        // The flag can only be switched on: calling this with false after true leaves it at 1, so
        // a fresh object is needed to turn it off again.
        if(loadOfflineDocumentOnOpenDocumentViewer)this.loadOfflineDocumentOnOpenDocumentViewer = 1;
    }
    /**
     * Text if the content with the WebView failed.
     *
     * @param webContentFailedText a string which contains a text
     */
    public void setWebContentFailedText(String webContentFailedText) {
        this.webContentFailedText = webContentFailedText;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A Parcel stores values without names, so this write order must match the read order in
        // the Parcel constructor field for field. Swapping two strings silently swaps their
        // values; mixing up a string and an int slot shifts every following read. A new field has
        // to be added at the same position in both methods.
        dest.writeString(this.DownloadBarBackground);
        dest.writeString(this.downloadBarTitle);
        dest.writeString(this.downloadBarTitleColor);
        dest.writeInt(this.downloadBarTitleSize);
        dest.writeString(this.downloadBarProgressColor);
        dest.writeInt(this.downloadBarProgressSize);
        dest.writeString(this.downloadBarCancel);
        dest.writeString(this.downloadBarCancelColor);
        dest.writeInt(this.downloadBarCancelSize);
        dest.writeString(this.downloadBarLineColor);
        dest.writeString(this.downloadFailedText);
        dest.writeString(this.downloadCancelledText);
        dest.writeString(this.downloadFinishText);
        dest.writeString(this.webContentFailedText);
        // Written last and read last; the activity decides between offline loading and the
        // document browser from this value after the object has passed through the intent or the
        // saved state bundle.
        dest.writeInt(this.loadOfflineDocumentOnOpenDocumentViewer);
    }

    /**
     * Mirror of writeToParcel: reads must stay in the same order and type as the writes there.
     * Null strings written there come back as null here.
     */
    protected WISDocumentBrowserConf(Parcel in) {
        this.DownloadBarBackground = in.readString();
        this.downloadBarTitle = in.readString();
        this.downloadBarTitleColor = in.readString();
        this.downloadBarTitleSize = in.readInt();
        this.downloadBarProgressColor = in.readString();
        this.downloadBarProgressSize = in.readInt();
        this.downloadBarCancel = in.readString();
        this.downloadBarCancelColor = in.readString();
        this.downloadBarCancelSize = in.readInt();
        this.downloadBarLineColor = in.readString();
        this.downloadFailedText = in.readString();
        this.downloadCancelledText = in.readString();
        this.downloadFinishText = in.readString();
        this.webContentFailedText = in.readString();
        this.loadOfflineDocumentOnOpenDocumentViewer = in.readInt();
    }

    /**
     * Android looks up this public static field by the name CREATOR when unmarshalling, as in
     * getParcelableExtra and getParcelable in the document activity; renaming or removing it
     * breaks restoring the configuration.
     */
    public static final Parcelable.Creator<WISDocumentBrowserConf> CREATOR = new Parcelable.Creator<WISDocumentBrowserConf>() {
        @Override
        public WISDocumentBrowserConf createFromParcel(Parcel source) {
            return new WISDocumentBrowserConf(source);
        }

        @Override
        public WISDocumentBrowserConf[] newArray(int size) {
            // Returns an array of the requested size with every element null.
            return new WISDocumentBrowserConf[size];
        }
    };
}
