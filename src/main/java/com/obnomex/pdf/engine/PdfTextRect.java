/*
 * A text run's rectangle with its text and its offset in the page text, in coordinates of a page
 * of size pageWidth by pageHeight. drawRect rescales it to another page size and offset, then
 * highlights a range of characters, assuming every character has the same width.
 */
package com.obnomex.pdf.engine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class PdfTextRect extends RectF {

	public float pageWidth;
	public float pageHeight;
	
	public String text;
	public int offsetInPageText; //text offset in page

	public PdfTextRect(String text, int offsetInPageText, float pageWidth, float pageHeight, float left, float top, float right, float bottom) {
		super();
		this.set(left, top, right, bottom);

		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;

		this.text = text;
		this.offsetInPageText = offsetInPageText;
	}

	public void drawRect(Canvas canvas, Paint paint, float pageWidth, float pageHeight, float offsetX, float offsetY) {
		drawRect(canvas, paint, 0, text.length(), pageWidth, pageHeight, offsetX, offsetY);
	}

	//the end offset of this rect in the whole page text
	public int endOffsetInPageText() {
		return offsetInPageText + text.length();
	}


	@Override
	public String toString() {
		return "PdfTextRect [text=" + text + ", pageWidth=" + pageWidth + ", pageHeight=" + pageHeight + ", left=" + left + ", top=" + top + ", right=" + right
				+ ", bottom=" + bottom + "]";
	}

	//mark from start offset to the end of the text
	public void drawRect(Canvas canvas, Paint paint, int startOffset, float pageWidth, float pageHeight, float offsetX, float offsetY) {
		drawRect(canvas, paint, startOffset, text.length(), pageWidth, pageHeight, offsetX, offsetY);
	}

	//draw text mark from start offset to end offset
	public void drawRect(Canvas canvas, Paint paint, int startOffset, int endOffset, float pageWidth, float pageHeight, float offsetX, float offsetY) {
		// times equals the larger ratio of target to stored size; stored 600x800 drawn at
		// 1200x1600 gives both ratios 0.5 and times 2.
		float xTimes =  this.pageHeight / pageHeight;
		float yTimes =  this.pageWidth / pageWidth;
		float times = 1/Math.min(xTimes, yTimes);

		float left = this.left * times + offsetX;
		float top = this.top * times + offsetY;
		float right = this.left * times + offsetX + this.width() * times;
		float bottom = this.top * times + offsetY + this.height() * times;

		float charWidth = (right - left) / text.length();


		float rectLeft = left;
		// A start offset of 0, or one not below the text length, keeps the rectangle's left edge.
		if (startOffset > 0 && startOffset < text.length()) {
			rectLeft = left + startOffset * charWidth;
		}

		float rectRight = right;
		// The right edge is pulled in only for an end offset inside the text and after start;
		// "hello" 50 wide with end 3 loses 2 chars, 20 units.
		if (endOffset < text.length() && endOffset > startOffset) {
			rectRight = right + (endOffset - text.length()) * charWidth;
		}

		canvas.drawRect(rectLeft, top, rectRight, bottom, paint);
	}
}
