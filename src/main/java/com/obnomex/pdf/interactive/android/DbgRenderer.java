/*
 * Draws a debug overlay for interactive objects on a Canvas. drawObjects walks the list and hands
 * each crossword to drawCrossword with a running number, skipping other object types. Both drawing
 * methods share the two Paint objects, whose colour and text size each draw call overwrites.
 */
package com.obnomex.pdf.interactive.android;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.obnomex.pdf.interactive.Box;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.crosswords.Crossword;
import com.obnomex.pdf.interactive.crosswords.Crossword.Cell;

import java.util.List;

public class DbgRenderer {
    protected Paint mPaintStroke, mPaintFill;

    public DbgRenderer() {
        mPaintStroke = new Paint();
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setStrokeWidth(3);

        mPaintFill = new Paint();
        mPaintFill.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    /**
     * Treats the object as a Box; the cast fails for any object that is not one.
     */
    protected void drawBox(Canvas c, InteractiveObject obj, String title) {
        c.save();
        Box b = (Box)obj;
        mPaintFill.setColor(0x990000FF);
        c.drawRect(b.scaledLeft(), b.scaledTop(), b.scaledWidth(), b.scaledHeight(), mPaintFill);

        mPaintStroke.setColor(0xFF00FFFF);
        c.drawRect(b.scaledLeft(), b.scaledTop(), b.scaledRight(), b.scaledBottom(), mPaintStroke);

        mPaintFill.setColor(0xFFFF00FF);
        mPaintFill.setTextSize(40);
        c.drawText(title, b.scaledLeft()+20, b.scaledTop()+40, mPaintFill);
        c.restore();
    }

    public void drawObjects(Canvas c, List<InteractiveObject> objs) {
        int crosswordNo = 0;
        for(InteractiveObject b : objs) {
            switch (b.getType()) {
                case CROSSWORD: {
                    // Titles number crosswords in list order: the second crossword's title is "1-"
                    // followed by its type string.
                    drawCrossword(c, b, Integer.toString(crosswordNo)+"-"+ Crossword.typeToStr(((Crossword)b).getCrosswordType()));
                    crosswordNo++;
                }
                break;
                default:
                    break;
            }
        }
    }

    protected void drawCrossword(Canvas c, InteractiveObject obj, String title) {
        if (obj.getType() != InteractiveObject.TYPE.CROSSWORD) {
            throw new IllegalArgumentException();
        }
        c.save();
        Crossword xw = (Crossword)obj;
        Cell[][] cells = xw.getCells();
        // Null cells are skipped. Each other cell is filled translucent red, yellow or green by
        // type, and an unlisted type keeps the previous fill colour.
        for (int row = 0; row < cells.length; row++) {
            for (int col = 0; col < cells[row].length; col++) {
                Cell xwc = cells[row][col];
                if (xwc != null) {
                    switch (xwc.getType()) {
                        case INVALID:
                            mPaintFill.setColor(0x99FF0000);
                            break;
                        case NON_EDITABLE:
                            mPaintFill.setColor(0x99FFFF00);
                            break;
                        case EDITABLE:
                            mPaintFill.setColor(0x9900FF00);
                            break;
                        default:
                            break;
                    }
                    c.drawRect(xwc.scaledLeft(), xwc.scaledTop(), xwc.scaledRight(), xwc.scaledBottom(), mPaintFill);
                }
            }
        }
        // The outline and title are drawn after the cells so they stay on top, with the title
        // offset 20 and 40 pixels from the top-left corner.
        mPaintStroke.setColor(0xFF00FFFF);
        c.drawRect(xw.scaledLeft(), xw.scaledTop(), xw.scaledRight(), xw.scaledBottom(), mPaintStroke);
        mPaintFill.setColor(0xFFFF00FF);
        mPaintFill.setTextSize(40);
        c.drawText(title, xw.scaledLeft()+20, xw.scaledTop()+40, mPaintFill);
        c.restore();
    }
}
