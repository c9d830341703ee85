/*
 * Holds one search match: the phrase, its start offset in the page's lowercased text, a snippet
 * for the results list, the raw page and the word rectangles it spans. draw highlights only the
 * matched characters inside those words on a canvas.
 */
package com.obnomex.pdf.engine.search;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTextRect;

public class PdfTextSearchResult {
    /**
     * Created on the first draw and shared by all results.
     */
    private static Paint mSearchResultMarkPaint;

    private String mSearchedText;
    private int mStartOffsetInPageText;
    private String mResultText;
    private PdfRawPage mRawPage;
    private PdfTextRect[] mTextRects;

    public PdfTextSearchResult(String searchedText, int startOffsetInPageText, String resultText, PdfRawPage rawPage, PdfTextRect[] textRects){
        mSearchedText = searchedText;
        mStartOffsetInPageText = startOffsetInPageText;
        mResultText = resultText;
        mRawPage = rawPage;
        mTextRects = textRects;
    }

    public String getResultText() {
        return mResultText;
    }

    public PdfRawPage getRawPage() {
        return mRawPage;
    }

    public String getSearchedText() {
        return mSearchedText;
    }

    public PdfTextRect[] getTextRects() {
        return mTextRects;
    }

    public void draw(Canvas canvas, float pageWidth, float pageHeight, float offsetX, float offsetY){
        if (mSearchResultMarkPaint == null){
            mSearchResultMarkPaint = new Paint();
            mSearchResultMarkPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mSearchResultMarkPaint.setColor( PdfReaderActivity.get().getResources().getColor(R.color.pdf_text_search_result_marked_text) );
        }

        // Take a match "lo wo" at offset 3 ending at 8. The word "hello" at 0 starts its mark at 3
        // - 0 = 3, and "world" at 6 starts at 0. If the end offset of "world" exceeds 8, its mark
        // stops at 8 - 6 = 2, while a word ending inside the match is marked to its full length.
        int endOffsetInPageText = mStartOffsetInPageText + mSearchedText.length();
        for (int i=0; i<mTextRects.length; i++){
            mTextRects[i].drawRect(
                    canvas,
                    mSearchResultMarkPaint,
                    mTextRects[i].offsetInPageText < mStartOffsetInPageText ? mStartOffsetInPageText - mTextRects[i].offsetInPageText : 0,
                    mTextRects[i].endOffsetInPageText() > endOffsetInPageText ? endOffsetInPageText-mTextRects[i].offsetInPageText : mTextRects[i].text.length(),
                    pageWidth, pageHeight, offsetX, offsetY
            );
        }

    }
}
