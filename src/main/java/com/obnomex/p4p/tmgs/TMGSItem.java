/*
 * One row of a TMGS list: an article, a bookmark of an article, page or cut, a date separator, or
 * a special layout row. Its getters derive display values from whichever of mArticle and mBookmark
 * is set. Article, bookmark and separator rows build a 64-bit mUniqueId with a prefix in the top
 * byte and item data in the lower 56 bits. TMGSFragment matches delete marks by this id. The
 * public constructor makes an ARTICLE row that has no id until setArticle or setBookmark runs.
 * isBookmarked and toggleBookmark refresh mBookmark from TMGSManager.
 */
package com.obnomex.p4p.tmgs;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.obnomex.p4p.App;
import com.obnomex.p4plib.R;

import java.io.File;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TMGSItem {
    /**
     * Splits an id into its top-byte prefix and its lower 56 data bits.
     */
    protected static final long ID_PREFFIX_ONLY_MASK = 0xFF00000000000000L;
    protected static final long ID_NO_PREFFIX_MASK = 0x00FFFFFFFFFFFFFFL;

    protected static final long PAGE_BOOKMARK_ITEM_ID_PREFFIX = 0xC700000000000000L;
    protected static final long PAGE_CUT_BOOKMARK_ITEM_ID_PREFFIX = 0xC800000000000000L;
    /**
     * Article bookmarks also use this prefix, so plain articles and article bookmarks share a top
     * byte.
     */
    protected static final long ARTICLE_ITEM_ID_PREFFIX = 0xA700000000000000L;
    protected static final long DATE_SEP_ITEM_ID_PREFFIX = 0xB700000000000000L;

    enum ItemType {
        ARTICLE,
        ARTICLE_BOOKMARK,
        PAGE_BOOKMARK,
        PAGE_CUT_BOOKMARK,
        DATE_SEPARATOR,
        SPEC_LAYOUT_LOAD_MORE,
        SPEC_LAYOUT_OTHER_RESULTS
    }

    protected Date mDate;
    protected int mIssueId;
    protected int mGroupId;
    protected TMGSArticle mArticle;
    protected TMGSBookmark mBookmark;
    protected ItemType mType;
    protected long mUniqueId;
    protected String mGsId;
    private List<String> mImgSources;
    protected String mTitle;
    protected String mSubtitle;
    protected String mTextIntro;

    public TMGSItem(String gsId, String title, String subtitle, String textIntro) {
        mGsId = gsId;
        mType = ItemType.ARTICLE;
        mTitle = title;
        mSubtitle = subtitle;
        mTextIntro = textIntro;
    }

    /**
     * Compares the value against layout resource ids. Any other value leaves mType null and the id
     * 0. A load-more row takes its id from the current time in milliseconds, while an
     * other-results row uses the layout id itself.
     */
    protected TMGSItem(long specLayoutId) {
        if (specLayoutId == R.layout.p4p_tmgs_item_load_more) {
            mType = ItemType.SPEC_LAYOUT_LOAD_MORE;
            mUniqueId = System.currentTimeMillis();
        } else if (specLayoutId == R.layout.p4p_tmgs_item_displaying_other_results) {
            mType = ItemType.SPEC_LAYOUT_OTHER_RESULTS;
            mUniqueId = specLayoutId;
        }
    }

    protected TMGSItem(Date date) {
        mType = ItemType.DATE_SEPARATOR;
        mDate = date;
        // Keeps the low 56 bits of the epoch milliseconds under the separator prefix, so a time of
        // 1000 gives 0xB7000000000003E8.
        mUniqueId = DATE_SEP_ITEM_ID_PREFFIX | (ID_NO_PREFFIX_MASK & mDate.getTime());
    }

    public TMGSArticle getArticle() {
        return mArticle;
    }

    public TMGSBookmark getBookmark() {
        return mBookmark;
    }

    public Date getDate() {
        return mDate;
    }

    /**
     * Looks first at the bookmark's issue, then at the issue of the bookmark's article, then at
     * the article's own issue. It returns an empty string when none is set.
     */
    public String getGroupName() {
        if (mBookmark != null) {
            if (mBookmark.getIssue() != null) {
                return mBookmark.getIssue().getName();
            } else if (mBookmark.getArticle() != null) {
                return mBookmark.getArticle().getIssue().getName();
            }
        }
        if (mArticle != null) {
            if (mArticle.getIssue() != null) {
                return mArticle.getIssue().getName();
            }
        }
        return "";
    }

    public String getGsId() {
        return mGsId;
    }

    @Nullable
    public String getImageUri() {
        // Explicitly set image sources take precedence
        if (mImgSources != null && !mImgSources.isEmpty()) {
            return mImgSources.get(0);
        }

        // Otherwise use the bookmark's local image, falling back to its external URL
        if (mBookmark != null) {
            if (mBookmark.getImageUri() != null) {
                try {
                    // A local image is returned only if its file exists; otherwise the external
                    // URL is returned if present. If parsing or building the File throws, as new
                    // File(null) does when the URI has no path, the local value is returned
                    // anyway. With no file and no external URL, it falls through to null.
                    Uri uri = Uri.parse(mBookmark.getImageUri());
                    File file = null;
                    if (uri != null) {
                        file = new File(uri.getPath());
                    }
                    if (file != null && file.exists()) {
                        return mBookmark.getImageUri();
                    }
                    else if (mBookmark.getExternalImageUrl() != null) {
                        return mBookmark.getExternalImageUrl();
                    }
                } catch (Exception e) {
                    return mBookmark.getImageUri();
                }
            } else if (mBookmark.getExternalImageUrl() != null) {
                return mBookmark.getExternalImageUrl();
            }
        }

        return null;
    }

    public String getImageVersionTag() {
        // Checked before the type, so a bookmark row with an article returns the issue cover
        // version. Its own image version is used only when mArticle or its issue is null.
        if (mArticle != null) {
            if (mArticle.getIssue() != null) {
                return mArticle.getIssue().getCoverVersion();
            }
        }
        switch (mType) {
            case ARTICLE_BOOKMARK:
            case PAGE_BOOKMARK:
            case PAGE_CUT_BOOKMARK:
                return  mBookmark.getImageVersion();

            case ARTICLE: {
                if (mArticle != null) {
                    if (mArticle.getIssue() != null) {
                        return mArticle.getIssue().getCoverVersion();
                    }
                }
            }

        }
        return "";
    }

    /**
     * A bookmark's issue id wins over an article's; -1 means neither is set.
     */
    public int getIssueId() {
        if (mBookmark != null) {
            return mBookmark.getIssueId();
        } else if (mArticle != null) {
            return mArticle.getIssueId();
        }
        return -1;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getTextIntro() {
        return mTextIntro;
    }

    public String getTitle() {
        return mTitle;
    }

    public ItemType getType() {
        return mType;
    }

    public long getUniqueId() {
        return mUniqueId;
    }

    /**
     * Also stores the looked-up bookmark in mBookmark. Only ARTICLE rows are checked, so bookmark
     * rows return false here.
     */
    public boolean isBookmarked() {
        if (mType == ItemType.ARTICLE) {
            mBookmark = TMGSManager.get().getBookmark(mArticle);
            return (mBookmark != null);
        }

        return false;
    }

    public void setArticle(TMGSArticle article) {
        mArticle = article;
        // mArticle must be non-null, and the item's date is taken from the article.
        mDate = mArticle.getDate();
        // The issue id fills the upper 32 bits and the article id's hashCode fills the low 32. The
        // 0xFFFFFFFFL mask stops a negative hash from sign-extending over the issue bits. The
        // outer mask cuts the issue id to 24 bits. For example, issue 3 with hash 0x10 gives
        // 0xA700000300000010.
        mUniqueId = ARTICLE_ITEM_ID_PREFFIX | (ID_NO_PREFFIX_MASK & (((long) mArticle.getIssueId() << 32) | (mArticle.getArticleId().hashCode() & 0xFFFFFFFFL)));
    }

    public void setBookmark(TMGSBookmark bookmark) {
        mBookmark = bookmark;
        // Page and cut bookmarks have no article, so their date comes from the issue's release
        // date and their title from the page-number string. Article bookmarks go through
        // setArticle, whose id is overwritten below.
        if (mBookmark.getArticle() == null) {
            mDate = mBookmark.getIssue().getReleaseDateFull();
            mTitle = App.get().getString(R.string.p4p_tmgs_bm_pagenumber_prefix, mBookmark.getPageNo());
        }
        else {
            setArticle(bookmark.getArticle());
        }
        mIssueId = mBookmark.getIssueId();

        // Packs createdAt from bit 38 up, the issue id (26 bits) at bits 12–37, and the page
        // number (12 bits) at bits 0–11. The prefix mask then keeps only 18 bits of createdAt. For
        // example, createdAt 1, issue 2 and page 3 as a PAGE bookmark give 0xC700004000002003.
        mUniqueId = (long) mBookmark.getCreatedAt() << 12;
        mUniqueId = (mUniqueId << 14) | (mIssueId & 0x3FFFFFF);
        mUniqueId = (mUniqueId << 12) | (mBookmark.getPageNo() & 0xFFF);

        // The bookmark type picks both the id prefix and the row type.
        switch (mBookmark.getType()) {
            case PAGE:
                mUniqueId = PAGE_BOOKMARK_ITEM_ID_PREFFIX | (ID_NO_PREFFIX_MASK & mUniqueId);
                mType = ItemType.PAGE_BOOKMARK;
                break;
            case CUT:
                mUniqueId = PAGE_CUT_BOOKMARK_ITEM_ID_PREFFIX | (ID_NO_PREFFIX_MASK & mUniqueId);
                mType = ItemType.PAGE_CUT_BOOKMARK;
                break;
            case ARTICLE:
                mUniqueId = ARTICLE_ITEM_ID_PREFFIX | (ID_NO_PREFFIX_MASK & mUniqueId);
                mType = ItemType.ARTICLE_BOOKMARK;
                break;
        }
    }

    public void setImgSources(List<String> imgSources) {
        mImgSources = imgSources;
    }

    /**
     * Returns whether the article is bookmarked after the toggle. If removal fails, mBookmark is
     * kept and the result is true. Rows other than ARTICLE are left unchanged and return false.
     */
    public boolean toggleBookmark() {
        boolean result = false;
        if (mType == ItemType.ARTICLE) {
            mBookmark = TMGSManager.get().getBookmark(mArticle);
            if (mBookmark == null) {
                mBookmark = TMGSManager.get().addBookmark(mArticle);
            } else if (TMGSManager.get().removeBookmark(mBookmark)) {
                mBookmark = null;
            }

            result = (mBookmark != null);
        }

        return result;
    }

    /**
     * Sorts newest first and treats equal dates as 0. Both items need a non-null date, which
     * load-more and other-results rows do not set.
     */
    public static Comparator<TMGSItem> CMP_BY_DATE_DESC = new Comparator<TMGSItem>() {
        @Override
        public int compare(TMGSItem lhs, TMGSItem rhs) {
            if (lhs.getDate().after(rhs.getDate())) {
                return -1;
            } else if (rhs.getDate().after(lhs.getDate())) {
                return 1;
            }

            return 0;
        }
    };
}
