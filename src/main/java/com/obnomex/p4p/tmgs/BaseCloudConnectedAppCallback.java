/*
 * Wires cloud bookmark storage into the shared app callback and routes bookmark taps: an article
 * bookmark that has its article goes to articleClicked, and every other bookmark is cast to a
 * CloudBookmark and opened in the reader.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.cloud.CloudBookmark;

public abstract class BaseCloudConnectedAppCallback extends BaseP4PAppCallback {

    public BaseCloudConnectedAppCallback() {
        mBookmarksIO = new TMGSCloudBookmarksIO(this);
    }

    @Override
    public boolean onBookmarkClicked(P4PFragment fragment, TMGSBookmark tmgsBookmark) {
        if (tmgsBookmark.getType() == TMGSBookmark.TYPE.ARTICLE && tmgsBookmark.getArticle() != null)
            return articleClicked(fragment, tmgsBookmark.getArticle());
        else {
            CloudBookmark cloudBookmark = (CloudBookmark)tmgsBookmark.getSrcObject();
            return fragment.getP4PActivity().openReader(cloudBookmark);
        }
    }

}
