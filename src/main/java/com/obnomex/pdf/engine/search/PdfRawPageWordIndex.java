/*
 * Builds a searchable word index for one page from a JSON file that holds the page width, the page
 * height and a words array of text with corner coordinates. Each word is appended lowercased to
 * mText and unchanged to mTextUnchanged, each followed by a space. A PdfTextRect records the
 * word's start offset in mText together with its box. Any failure while loading or parsing leaves
 * an empty word array and an empty mText, so the caller gets an index object instead of an
 * exception.
 */
package com.obnomex.pdf.engine.search;

import com.obnomex.pdf.engine.PdfTextRect;
import com.obnomex.util.TextUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class PdfRawPageWordIndex {
    private static final String X1 = "x1";
    private static final String Y1 = "y1";
    private static final String X2 = "x2";
    private static final String Y2 = "y2";
    private static final String TEXT_FIELD = "t";

    public StringBuilder mText = new StringBuilder();
    public StringBuilder mTextUnchanged = new StringBuilder();
    public PdfTextRect[] mWords = null;

    public static PdfRawPageWordIndex parseJsonFile(File f){
        PdfRawPageWordIndex r = new PdfRawPageWordIndex();
        try {
            String c = TextUtils.loadTextFile(f);
            JSONObject jp = new JSONObject(c);
            JSONArray words = jp.getJSONArray("words");
            float pageWidth = (float)jp.getDouble("pageWidth");
            float pageHeight = (float)jp.getDouble("pageHeight");

            r.mWords = new PdfTextRect[words.length()];

            for (int i=0; i<words.length(); i++) {
                JSONObject feature = words.getJSONObject(i);

                String t = feature.getString(TEXT_FIELD);


                // The offset is taken before appending. For the words Hello and World, mText
                // becomes "hello world " with offsets 0 and 6.
                int offsetInPageText = r.mText.length();
                r.mText.append(t.toLowerCase());
                r.mText.append(' ');
                r.mTextUnchanged.append(t);
                r.mTextUnchanged.append(' ');

                float x1 = Float.parseFloat( feature.getString(X1) );
                float y1 = Float.parseFloat( feature.getString(Y1) );
                float x2 = Float.parseFloat( feature.getString(X2) );
                float y2 = Float.parseFloat( feature.getString(Y2) );
                // The y values are flipped against the page height and the pair is ordered. With
                // height 800, y1 100 and y2 120 give a top of 680 and a bottom of 700.
                float _y1 = pageHeight - y1;
                float _y2 = pageHeight - y2;
                r.mWords[i] = new PdfTextRect(t, offsetInPageText, pageWidth, pageHeight, x1, Math.min(_y1, _y2), x2, Math.max(_y1, _y2));
            }
        }catch (Throwable e){
            r.mWords = new PdfTextRect[0];
            r.mText.setLength(0);
        }
        return r;
    }
}
