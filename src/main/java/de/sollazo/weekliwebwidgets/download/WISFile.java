package de.sollazo.weekliwebwidgets.download;

/**
 * A file in the download queue of the WISFilesDownloader; position is its 1-based place in the queue.
 */
public class WISFile {
    private String name;
    private String url;
    private String dirLocation;
    /**
     * This is 1-based. 0 is the default until setPosition is called.
     */
    private int position;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDirLocation() {
        return dirLocation;
    }

    public void setDirLocation(String dirLocation) {
        this.dirLocation = dirLocation;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
