/*
 * Draws crossword overlays onto a page canvas: the letters in editable cells, a tint on the edited
 * cell and the rest of its selected word, a direction arrow in the neighbouring cell, and a
 * centred hint box for crosswords not yet activated. The manager pushes the edited cell and the
 * arrow direction in through markEditedCell, and each draw reads them. Paints are created once in
 * the constructor; text sizes and colours are changed per cell while drawing, so their settings
 * carry over between cells and draws.
 */
package com.obnomex.pdf.interactive.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.obnomex.p4plib.R;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.crosswords.Crossword;

import java.util.List;

public class InteractiveObjectsRenderer {
    /**
     * Drawn in the cell to the right of the edited cell when the arrow direction is horizontal;
     * the down arrow is drawn in the cell below when it is vertical.
     */
    public static final String ARROW_SIGN_RIGHT = "⇨";

    public static final String ARROW_SIGN_DOWN = "⇩";

    protected Paint mPaintActivationHint;

    protected Paint mPaintActivationHintText;

    protected Paint mPaintEditedCellMark;

    protected Paint mPaintCrosswordEditableCells;

    protected Paint mPaintCrosswordDirectionArrows;

    protected Paint mPaintEditedWordMark;

    /**
     * Loaded from a string resource once, at construction.
     */
    protected String mActivateHintText;

    /**
     * Reused on every draw, so no rectangle is allocated per frame.
     */
    protected RectF mActivationHintRect = new RectF();
    protected Crossword.Cell mCurrEditedCell;
    protected Crossword.WORD_DIRECTION mCurrEditDirectionChangeArrow;

    public InteractiveObjectsRenderer(Context context) {
        mPaintEditedCellMark = new Paint();
        mPaintEditedCellMark.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintEditedCellMark.setColor(0x4D00FFFF);

        mPaintEditedWordMark = new Paint();
        mPaintEditedWordMark.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintEditedWordMark.setColor(0x1A000000);


        mPaintCrosswordEditableCells = new Paint();
        mPaintCrosswordEditableCells.setColor(Color.BLACK);
        mPaintCrosswordEditableCells.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintCrosswordEditableCells.setTextAlign(Paint.Align.CENTER);
        mPaintCrosswordEditableCells.setAntiAlias(true);

        mPaintCrosswordDirectionArrows = new Paint();
        mPaintCrosswordDirectionArrows.setColor(Color.BLACK);
        mPaintCrosswordDirectionArrows.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintCrosswordDirectionArrows.setTextAlign(Paint.Align.CENTER);
        mPaintCrosswordDirectionArrows.setAntiAlias(true);
        Typeface tFace = Typeface.create(Typeface.MONOSPACE,Typeface.BOLD);
        mPaintCrosswordDirectionArrows.setTypeface(tFace);

        mPaintActivationHint = new Paint();
        mPaintActivationHint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintActivationHint.setColor(0x80000000);
        mPaintActivationHint.setAntiAlias(true);

        mPaintActivationHintText = new Paint();
        mPaintActivationHintText.setColor(Color.WHITE);
        mPaintActivationHintText.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintActivationHintText.setTextAlign(Paint.Align.CENTER);
        mPaintActivationHintText.setAntiAlias(true);

        mActivateHintText = context.getText(R.string.interactiveObjectActivationHint).toString();
    }

    protected void drawBox(Canvas canvas, InteractiveObject obj ) {

    }

    /**
     * Throws IllegalArgumentException for any non-crossword object. While walking the cells, it
     * sums the scaled widths of the non-null cells to get the average cell width used by the
     * activation hint. An explicit crossword-type highlight suppresses the edited-cell and word
     * marks.
     */
    protected void drawCrossword(Canvas canvas, InteractiveObject obj) {
        if (obj.getType() != InteractiveObject.TYPE.CROSSWORD) { throw new IllegalArgumentException(); }
        canvas.save();
        Crossword crossword = (Crossword)obj;
        Crossword.Cell cells[][] = crossword.getCells();
        int avgScaledWidth = 0;
        int avgScaledWidthCnt = 0;
        for(int i = 0; i < cells.length; ++i) {
            for (int k = 0; k < cells[i].length; ++k) {
                boolean isExplicitTypeHighlight = InteractiveObjectsManager.get().isIOTypeHighlighted(InteractiveObject.TYPE.CROSSWORD);

                Crossword.Cell cell = cells[i][k];
                if (cell == null) {
                    continue;
                }
                avgScaledWidth += cell.scaledWidth();
                avgScaledWidthCnt++;
                // The arrow goes into the neighbouring cell only if one exists in that direction,
                // sized to 0.8 of that cell's height. For example, height 50 gives text size 40,
                // with the baseline 6.4 px below centre for the right arrow (0.16) and 12 px for
                // the down arrow (0.3).
                if (cell == mCurrEditedCell && !isExplicitTypeHighlight) {
                    canvas.drawRect(cell.scaledLeft(), cell.scaledTop(), cell.scaledRight(), cell.scaledBottom(), mPaintEditedCellMark);
                    if (mCurrEditDirectionChangeArrow == Crossword.WORD_DIRECTION.HORIZONTAL && cell.cellRight() != null) {
                        mPaintCrosswordDirectionArrows.setTextSize(cell.cellRight().scaledHeight() * 0.8f);
                        canvas.drawText(ARROW_SIGN_RIGHT,cell.cellRight().scaledCenterX(),cell.cellRight().scaledCenterY() + mPaintCrosswordDirectionArrows.getTextSize()*0.16f, mPaintCrosswordDirectionArrows);
                    } else if (mCurrEditDirectionChangeArrow == Crossword.WORD_DIRECTION.VERTICAL && cell.cellDown() != null) {
                        mPaintCrosswordDirectionArrows.setTextSize(cell.cellDown().scaledHeight() * 0.8f);
                        canvas.drawText(ARROW_SIGN_DOWN,cell.cellDown().scaledCenterX(),cell.cellDown().scaledCenterY() + mPaintCrosswordDirectionArrows.getTextSize()*0.3f, mPaintCrosswordDirectionArrows);
                    }
                } else if (mCurrEditedCell != null && !isExplicitTypeHighlight) {
                    // A cell that is not the edited one gets the lighter word tint when it belongs
                    // to the edited cell's selected word, meaning the index is non-negative.
                    int idx = mCurrEditedCell.indexInSelectedWord(cell);
                    if (idx >= 0) {
                        canvas.drawRect(cell.scaledLeft(), cell.scaledTop(), cell.scaledRight(), cell.scaledBottom(), mPaintEditedWordMark);
                    }
                }
                switch (cell.getType()) {
                    case INVALID:
                        mPaintCrosswordEditableCells.setColor(0x99FF0000);
                        break;
                    case NON_EDITABLE:
                        mPaintCrosswordEditableCells.setColor(0x99FFFF00);
                        break;
                    case EDITABLE:
                        // The colour is reset to black here because other cases change the same
                        // shared paint.
                        mPaintCrosswordEditableCells.setColor(Color.BLACK);
                        mPaintCrosswordEditableCells.setTextSize(cell.scaledHeight() * 0.8f);
                        if (cell.getContent() != null) {
                            // The baseline is lowered by 0.4 of the text size so the glyph sits
                            // near the cell centre; for example, height 50 gives size 40 and a
                            // baseline 16 px below centre.
                            canvas.drawText(cell.getContent(), cell.scaledCenterX(), cell.scaledCenterY() + mPaintCrosswordEditableCells.getTextSize() * 0.4f, mPaintCrosswordEditableCells);
                        }
                        break;
                }
            }
        }
        // The hint box is sized from the average cell width w: w = 40 gives a 240 by 80 box
        // centred on the object, with corner radius 40 and text size 20 + 10 = 30 (three quarters
        // of w). The text baseline sits 12 px below centre.
        if (!obj.isActivated()) {
            avgScaledWidth = avgScaledWidth / avgScaledWidthCnt;
            int hRectW = avgScaledWidth * 6;
            int hRectH = avgScaledWidth * 2;
            int lLeft = obj.scaledCenterX() - (hRectW >> 1);
            int lTop = obj.scaledCenterY() - (hRectH >> 1);
            mActivationHintRect.set(lLeft,lTop,lLeft + hRectW,lTop + hRectH);
            mPaintActivationHintText.setTextSize((avgScaledWidth >> 1) + (avgScaledWidth >> 2));
            canvas.drawRoundRect(mActivationHintRect,avgScaledWidth,avgScaledWidth,mPaintActivationHint);
            canvas.drawText(mActivateHintText,obj.scaledCenterX(),obj.scaledCenterY() + mPaintActivationHintText.getTextSize() * 0.4f, mPaintActivationHintText);
        }
        canvas.restore();
    }

    /**
     * Dispatches on object type; only crossword objects are drawn.
     */
    public void drawObjects(Canvas canvas, List<InteractiveObject> objects) {
        int idx = 0;
        for (InteractiveObject obj : objects) {
            switch (obj.getType()) {
                case BOX:
                    String id = "BOX-" + Integer.toString(idx++);
                    break;
                case CROSSWORD:
                    drawCrossword(canvas,obj);
                    break;
            }
        }

    }

    /**
     * Only stores the values; they take effect on the next drawCrossword call.
     */
    public void markEditedCell(Crossword.Cell cell, Crossword.WORD_DIRECTION arrowDirection) {
        mCurrEditedCell = cell;
        mCurrEditDirectionChangeArrow = arrowDirection;
    }
}
