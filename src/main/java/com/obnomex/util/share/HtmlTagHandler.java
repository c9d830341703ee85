package com.obnomex.util.share;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.Stack;

/** Handles the list tags Html.fromHtml leaves out: items of &lt;ul&gt; get a bullet, items of &lt;ol&gt; their number. */
public class HtmlTagHandler implements Html.TagHandler {

    /** per open list: -1 for unordered, else the number of the last item */
    private final Stack<Integer> mLists = new Stack<Integer>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
            if (opening) {
                // An ol starts at 0, so its first item shows "1. ". The stack persists across
                // fromHtml calls that use the same instance.
                mLists.push(tag.equalsIgnoreCase("ul") ? -1 : 0);
            } else if (!mLists.isEmpty()) {
                mLists.pop();
            }
            newLine(output);
        } else if (tag.equalsIgnoreCase("li")) {
            if (opening) {
                newLine(output);
                // An li outside any list gets a bullet, just like one inside a ul.
                if (mLists.isEmpty() || mLists.peek() < 0) {
                    output.append("\u2022 ");
                } else {
                    int num = mLists.pop() + 1;
                    mLists.push(num);
                    output.append(num + ". ");
                }
            } else {
                newLine(output);
            }
        }
    }

    private static void newLine(Editable output) {
        // Nothing is added at the very start or after an existing line break, so adjacent tags
        // give no blank lines.
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append("\n");
        }
    }
}
