package com.obnomex.p4p.model;

import com.obnomex.util.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

public class PdfGroupSearch {

    public static class PdfGroupSearchResult {

        protected List<Item> mItems = new ArrayList<Item>();

        public List<PdfGroup> getSorted_alg_iKiosk() {
            Collections.sort(mItems,new Comparator<Item>() {
                @Override
                public int compare(Item lhs, Item rhs) {
                    // Higher score first, then newest latest document, with groups lacking one
                    // sorted last, then name by collator.
                    int scoreDiff = rhs.score-lhs.score;
                    if (scoreDiff !=0) return scoreDiff;
                    //Compare items via their latest release date, newest first
                    if (rhs.group.getLatestDoc()!=null && lhs.group.getLatestDoc()!=null) {
                        int releaseDiff = rhs.group.getLatestDoc().getReleaseDateFull().compareTo(lhs.group.getLatestDoc().getReleaseDateFull());
                        if (releaseDiff !=0) return releaseDiff;
                    } else if (rhs.group.getLatestDoc()!=null || lhs.group.getLatestDoc()!=null) {
                        // Groups without a latest document come after those with one
                        return lhs.group.getLatestDoc()==null ? 1 : -1;
                    }
                    return TextUtils.getDefaultCollator().compare(lhs.normName, rhs.normName);
                }
            });
            // Sorts mItems in place, so repeated calls return the same order.
            Vector<PdfGroup> out = new Vector<PdfGroup>();
            for (int i=0;i<mItems.size();i++)
                out.add(mItems.get(i).group);
            return out;
        }
    }

    protected static class Item {

        Item(PdfGroup group) {
            this.group = group;
            normName = TextUtils.normalizeStringToAscii(group.getName()).toLowerCase();
            normPublisher = TextUtils.normalizeStringToAscii(group.getProperties().getPublisher()).toLowerCase();
            normTags = TextUtils.normalizeStringToAscii(group.getProperties().getTags()).toLowerCase();
            if (normTags == null) normTags = "";
        }

        PdfGroup group;
        int score = 0;
        String normName;
        String normPublisher;
        String normTags;
    }

    /**
     * Searches the groups by name, tags and publisher (case-insensitive, normalized to ascii).
     * Every matching group gets a score from the matches of the needle in its name and tags.
     */
    public static PdfGroupSearchResult searchGroups_alg_iKiosk(List<PdfGroup> groups, String needle) {
        PdfGroupSearchResult result = new PdfGroupSearchResult();
        needle = TextUtils.normalizeStringToAscii(needle);
        needle = needle.toLowerCase();
        // The needle as a literal for the regex matches below
        String needlePattern = Pattern.quote(needle);
        for (int i=0;i<groups.size();i++){
            Item item = new Item(groups.get(i));

            // Publisher matches include a group but add no score, so a publisher-only match scores
            // 0.
            if (strContains(item.normName, needle)
                    || strContains(item.normTags, needle)
                    || strContains(item.normPublisher, needle)
                    ) {

                result.mItems.add(item);

                // Scores add up. For needle "abc" and name "abc daily": 80 for the needle plus
                // space, 60 for the prefix and 40 for containing it, giving 180. An exact name
                // "abc" gets 500 + 60 + 40 = 600.
                if (item.normName.equals(needle)) item.score +=500;
                if (item.normName.matches(needlePattern+" .*")) item.score +=80;
                if (item.normName.matches(" "+needlePattern+".*")) item.score +=80;
                if (item.normName.matches(needlePattern+".*")) item.score +=60;
                if (item.normName.contains(needle)) item.score +=40;

                // Tags are treated as comma-separated. For tags "abc,news", a needle "abc" scores
                // 60 + 80 + 10 = 150.
                if (item.normTags.matches(".*"+needlePattern+",.*")) item.score +=60;
                if (item.normTags.matches(needlePattern+",.*")) item.score +=80;
                if (item.normTags.contains(needle)) item.score +=10;

            }
        }
        return result;
    }

    /**
     * Matches a run of characters that are neither letters, digits nor whitespace, together with
     * any surrounding whitespace.
     */
    public static final String IGNORED_CHARS_PATTERN = "\\s*[^a-zA-Z0-9\\s]+\\s*";

    /**
     * Only a is normalized; b is matched as given. "rock'n'roll" becomes "rock\tn\troll", so it
     * matches "rock n roll" once tabs are turned into spaces and "rocknroll" once they are
     * removed.
     */
    public static boolean strContains(String a, String b){
        a = a.toLowerCase();
        b  =b.toLowerCase();
        // Check if full string contains the search string
        if (a.contains(b)) return true;

        // If not - we replace the ignored chars with a Tab
        a = a.replaceAll(IGNORED_CHARS_PATTERN, "\t");
        // Check with the ignored chars as spaces
        if (a.replace('\t', ' ').contains(b)) return true;

        // Check with the ignored chars removed
        return a.replace("\t", "").contains(b);
    }
}
