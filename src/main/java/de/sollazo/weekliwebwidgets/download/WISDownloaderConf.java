package de.sollazo.weekliwebwidgets.download;

/**
 * A file to download: its URL and the directory (ending with "/") it is stored in.
 */
public class WISDownloaderConf {
    private String url;
    /**
     * Nothing here checks the trailing "/"; the value is kept as given.
     */
    private String storageLocation;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getStorageLocation() {
        return storageLocation;
    }

    public void setStorageLocation(String storageLocation) {
        this.storageLocation = storageLocation;
    }
}
