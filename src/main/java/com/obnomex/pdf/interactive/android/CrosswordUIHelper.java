/*
 * Lets the user fill crossword cells by typing into one hidden EditText that is moved over the
 * selected cell. activateKeyboardForCell picks the word direction, finds the cell that typing
 * moves to and focuses the field. Each insertion or deletion then reaches onTextChanged, which
 * writes or clears cell content and reselects forward or backward through activateKeyboardForCell,
 * or ends editing with deactivateKeyboardForCell. The scroll offset from setupCurrentScroll and
 * the page indexes from setupPage persist between calls; they place the field and filter page-load
 * events.
 */
package com.obnomex.pdf.interactive.android;

import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.interactive.android.InteractiveObjectsManager.InteractivePage;
import com.obnomex.pdf.interactive.crosswords.Crossword;
import com.obnomex.pdf.interactive.crosswords.Crossword.Cell;
import com.obnomex.pdf.interactive.crosswords.Crossword.WORD_DIRECTION;

public class CrosswordUIHelper implements TextWatcher, EvReceiver {
    private InvisibleEditText mEdit;
    /**
     * mNextCell is where typing moves after the current cell and is set on each activation; null
     * means the word ends here, so the next letter closes the keyboard.
     */
    private Cell mCurrCell, mNextCell;
    private WORD_DIRECTION mCurrDirection;
    private Cell[] mCurrWord;
    private FrameLayout.LayoutParams mEditLp;
    private float mCurrParentScrollY, mCurrParentScrollX;
    private ViewGroup mParentViewGroup;
    /**
     * Direction offered as a switch for the current cell, or null; tapping the neighbour it points
     * to re-activates the current cell in that direction instead of selecting the neighbour.
     */
    private WORD_DIRECTION mCurrChangeDirectionArrow = null;
    private InteractivePage mIPage;
    /**
     * One or two raw page indexes; null accepts every page.
     */
    private int[] mRawPageIdx;

    public CrosswordUIHelper(ViewGroup v) {
        this.mParentViewGroup = v;
        // Placeholder size only; activateKeyboardForCell moves and resizes these same params over
        // each selected cell.
        mEditLp = new FrameLayout.LayoutParams(100, 100, Gravity.TOP | Gravity.LEFT);
        mEdit = new InvisibleEditText(v.getContext());
        mEdit.setGravity(Gravity.BOTTOM);
        mEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        mEdit.setLayoutParams(mEditLp);
        mEdit.setFocusable(true);
        mEdit.setFocusableInTouchMode(true);
        v.addView(mEdit);
        mEdit.addTextChangedListener(this);
        EV.register("interactiveObjsLoadedForPage", this);
    }

    /**
     * checkForCrossCellChange is true for a tap: it allows the direction switch and recomputes
     * direction and word. False, as passed from onTextChanged, keeps the previous direction so
     * typing continues along the same word. forceActiveDirection overrides the automatic choice.
     */
    public void activateKeyboardForCell(Cell cell, boolean checkForCrossCellChange, WORD_DIRECTION forceActiveDirection) {
        WORD_DIRECTION newDirection = null;

        // selecting the cell the direction arrow points to switches the current cell's word direction
        if (checkForCrossCellChange && mCurrCell != null) {
            if (cell == mCurrCell.cellDown() && mCurrChangeDirectionArrow == WORD_DIRECTION.VERTICAL) {
                activateKeyboardForCell(mCurrCell, checkForCrossCellChange, WORD_DIRECTION.VERTICAL);
                return;
            }
            if (cell == mCurrCell.cellRight() && mCurrChangeDirectionArrow == WORD_DIRECTION.HORIZONTAL) {
                activateKeyboardForCell(mCurrCell, checkForCrossCellChange, WORD_DIRECTION.HORIZONTAL);
                return;
            }
        }

        mCurrCell = cell;

        if (checkForCrossCellChange) {
            mCurrDirection = forceActiveDirection != null ? forceActiveDirection : getCurrCell().autochooseWordDirection();
            if (mCurrDirection == WORD_DIRECTION.HORIZONTAL) {
                mCurrWord = getCurrCell().getHorizontalWord();
                getCurrCell().setCurrWordDirecton(mCurrDirection);
            } else if (mCurrDirection == WORD_DIRECTION.VERTICAL) {
                mCurrWord = getCurrCell().getVerticalWord();
                getCurrCell().setCurrWordDirecton(mCurrDirection);
            } else {
                mCurrWord = null;
                getCurrCell().setCurrWordDirecton(null);
            }
            // A switch arrow is offered only when the up and left neighbours match (both
            // non-editable, both empty or both filled), right and down are both editable and
            // empty, and both words through the cell are longer than two cells; the arrow points
            // to the direction not chosen.
            if ((!getCurrCell().cellUpEditable() && !getCurrCell().cellLeftEditable())
            || (getCurrCell().cellLeftEditable() && getCurrCell().cellLeft().isEmpty() && getCurrCell().cellUpEditable() && getCurrCell().cellUp().isEmpty())
            || (getCurrCell().cellLeftEditable() && getCurrCell().cellLeft().isFilled() && getCurrCell().cellUpEditable() && getCurrCell().cellUp().isFilled())) {
                if(getCurrCell().cellRightEditable() && getCurrCell().cellRight().isEmpty() && getCurrCell().cellDownEditable() && getCurrCell().cellDown().isEmpty()) {
                    if(getCurrCell().getHorizontalWord().length > 2 && getCurrCell().getVerticalWord().length > 2) {
                        if(mCurrDirection == WORD_DIRECTION.HORIZONTAL) {
                            newDirection = WORD_DIRECTION.VERTICAL;
                        } else if(mCurrDirection == WORD_DIRECTION.VERTICAL){
                            newDirection = WORD_DIRECTION.HORIZONTAL;
                        }
                    }
                }
            }
        }

        if (mCurrCell != null) {
            // The do/while(false) is a block that break leaves after the matching direction.
            // Filled editable cells after the current one are skipped: in a row of empty, A, B,
            // empty with the first cell current, mNextCell is the fourth cell; it is null when no
            // editable neighbour follows.
            do {
                if (mCurrDirection == WORD_DIRECTION.HORIZONTAL) {
                    mNextCell = getCurrCell().cellRightEditable() ? mCurrCell.cellRight() : null;
                    while (mNextCell != null && mNextCell.getType() == Crossword.CELL_TYPE.EDITABLE && mNextCell.isFilled()) {
                        mNextCell = mNextCell.cellRightEditable() ? mNextCell.cellRight() : null;
                        continue;
                    }
                    break;
                }

                if (mCurrDirection == WORD_DIRECTION.VERTICAL) {
                    mNextCell = getCurrCell().cellDownEditable() ? mCurrCell.cellDown() : null;
                    while (mNextCell != null && mNextCell.getType() == Crossword.CELL_TYPE.EDITABLE && mNextCell.isFilled()) {
                        mNextCell = mNextCell.cellDownEditable() ? mNextCell.cellDown() : null;
                        continue;
                    }
                    break;
                }

            } while (false);
        }

        mCurrChangeDirectionArrow = newDirection;
        InteractiveObjectsManager.get().markEditedCell(mCurrCell, newDirection);

        // Detached so the appended content is not taken as typing. The field is never cleared
        // here, and onTextChanged reads only its last character.
        mEdit.removeTextChangedListener(this);
        if (cell.getContent() != null) {
            mEdit.append(cell.getContent());
        }
        mEdit.addTextChangedListener(this);

        if (Build.VERSION.SDK_INT >= 11) {
            mEditLp.setMargins(Math.round(cell.scaledLeft() + mCurrParentScrollX),
                    Math.round(cell.scaledTop() + mCurrParentScrollY),
                    0,
                    0);
            mEditLp.width = mCurrCell.scaledWidth();
            int parentHeight = mParentViewGroup.getHeight();
            int h = parentHeight - mEditLp.topMargin;
            // Twice the cell height, capped at the space below the top margin: cell height 40,
            // parent height 1000 and margin 970 give h 30, so the height is 30.
            mEditLp.height = Math.min(mCurrCell.scaledHeight() * 2, h);
            mEdit.setLayoutParams(mEditLp);
            // Focus and keyboard wait 200 ms for the new layout; the callback returns if editing
            // ended in the meantime.
            mEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mCurrCell == null) return;
                    if (PdfReaderActivity.get().getCurrentFocus() != null) {
                        PdfReaderActivity.get().getCurrentFocus().clearFocus();
                    }
                    mEdit.requestFocus();
                    mEdit.performClick();
                    PdfReaderActivity.get().showKeyboard(mEdit);
                    // On Lollipop and later, in adjust-resize mode for crossword pages, the window
                    // resizes for the keyboard. 500 ms later the parent scrolls the cell to its
                    // top-left, adding one scaled page width for a crossword on page 2.
                    if (PdfReaderActivity.get().windowSoftInputAdjustResizeCrosswordsPageOnly() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mCurrCell != null) {
                        PdfReaderActivity.get().updateSoftInputMode(true);
                        mParentViewGroup.postInvalidate();
                        mEdit.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mCurrCell != null && mParentViewGroup != null) {
                                    int x = mCurrCell.scaledLeft();
                                    if (mCurrCell.getParentCrossword() != null && mCurrCell.getParentCrossword().isOnPage2()) {
                                        x = mCurrCell.scaledLeft() + mCurrCell.getParentCrossword().scaledPageWidth();
                                    }
                                    mParentViewGroup.scrollTo(x, mCurrCell.scaledTop());
                                }
                            }
                        }, 500);
                    }
                }
            }, 200);
        }
    }

    /**
     * Clears the selection, so onTextChanged ignores later text until a cell is activated again.
     */
    public void deactivateKeyboardForCell() {
        PdfReaderActivity.get().hideKeyboard(mEdit);
        mCurrCell = null;
        mCurrDirection = null;
        mNextCell = null;
        InteractiveObjectsManager.get().markEditedCell(null, null);
    }

    private Cell getCurrCell() {
        return mCurrCell;
    }

    private Cell getNextCell() {
        return mNextCell;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (getCurrCell() == null) {
            return;
        }
        // An insertion: only the field's last character is used, upper-cased. Selection then moves
        // to mNextCell with the direction unchanged, or editing ends when the word has no next
        // cell.
        if (count > 0) {
            String theLastOne = String.valueOf(s.charAt(s.length() - 1)).toUpperCase();
            getCurrCell().setContent(theLastOne);
            if (getNextCell() == null) {
                deactivateKeyboardForCell();
            } else {
                activateKeyboardForCell(getNextCell(), false, null);
            }
            mParentViewGroup.postInvalidate();
        } else {
            // A deletion in an empty cell steps back one cell along the word direction, clears
            // that cell and selects it. A cell holding a letter is just cleared and stays
            // selected.
            if (getCurrCell().isEmpty()) {
                Cell prevCell = null;
                if (getCurrCell().getCurrWordDirection() == WORD_DIRECTION.HORIZONTAL) {
                    prevCell = getCurrCell().cellLeft();
                } else if (getCurrCell().getCurrWordDirection() == WORD_DIRECTION.VERTICAL) {
                    prevCell = getCurrCell().cellUp();
                }
                // At the start of the word, a non-null result from
                // autochooseWordDirectionAfterDeleteCurrCell retries the step back in the
                // direction the cell then holds; otherwise editing ends.
                if (prevCell == null) {
                    if (getCurrCell().autochooseWordDirectionAfterDeleteCurrCell() != null) {
                        if (getCurrCell().getCurrWordDirection() == WORD_DIRECTION.HORIZONTAL) {
                            prevCell = getCurrCell().cellLeft();
                        } else if (getCurrCell().getCurrWordDirection() == WORD_DIRECTION.VERTICAL) {
                            prevCell = getCurrCell().cellUp();
                        }
                        if (prevCell == null) {
                            deactivateKeyboardForCell();
                        } else {
                            prevCell.setContent(null);
                            activateKeyboardForCell(prevCell, false, null);
                        }
                    } else {
                        deactivateKeyboardForCell();
                    }
                } else {
                    prevCell.setContent(null);
                    activateKeyboardForCell(prevCell, false, null);
                }

            } else {
                getCurrCell().autochooseWordDirectionAfterDeleteCurrCell();
                getCurrCell().setContent(null);
            }
        }
        mParentViewGroup.postInvalidate();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * These offsets are read at the next activateKeyboardForCell to place the field.
     */
    public void setupCurrentScroll(float x, float y) {
        mCurrParentScrollX = x;
        mCurrParentScrollY = y;
    }

    @Override
    public boolean uiEvent(final String evName, final Object evData) {
        // The page counts as this view's when no indexes are set or its raw index equals the first
        // or, if present, the second entry: with {4, 5} page 5 redraws, with {4} it does not. The
        // event is consumed either way.
        if (evName.equals("interactiveObjsLoadedForPage")) {
            mIPage = (InteractivePage) evData;
            boolean ourPageIdx = true;
            if (mRawPageIdx != null) {
                if (mIPage.rawPageIdx != mRawPageIdx[0]) {
                    if(mRawPageIdx.length == 1 || mIPage.rawPageIdx != mRawPageIdx[1]) {
                        ourPageIdx = false;
                    }
                }
            }
            if (ourPageIdx) {
                mParentViewGroup.postInvalidate();
            }
            return true;
        }
        return false;
    }

    public void setupPage(int[] idx) {
        this.mRawPageIdx = idx;
    }

}
