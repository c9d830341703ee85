/*
 * Detects, caches and persists interactive objects (currently crosswords) found on PDF pages, and
 * tracks which crossword cell is being edited. A lazily created singleton captures the PDF
 * directory and issue id from the reader activity on first use and keeps them for its lifetime. A
 * single-thread executor runs all load and save tasks one at a time, in the order they are queued.
 * On a cache miss, a load task reads the page's saved JSON or runs detection on a grayscale copy
 * of the page bitmap. It then caches the page, restores each object's saved state and posts a
 * page-loaded event. Object state is written to a separate state directory, keyed by object hash,
 * issue and page.
 */
package com.obnomex.pdf.interactive.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTileListener;
import com.obnomex.pdf.engine.PdfTileManager;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.interactive.DetectionParams;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.InteractiveObjectFactory;
import com.obnomex.pdf.interactive.InteractiveObjectIO;
import com.obnomex.pdf.interactive.crosswords.Crossword;
import com.obnomex.pdf.interactive.crosswords.v1.CrosswordDetectorImplV1;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InteractiveObjectsManager implements PdfTileListener {
    public static final String TAG = "Interactive";

    /**
     * Event posted with the loaded InteractivePage as its payload, once a page's objects are
     * cached and their saved state is restored.
     */
    public static final String EV_INTERACTIVE_PAGE_LOADED = "interactiveObjsLoadedForPage";
    public static final String INTERACTIVE_OBJECTS_DATA_DIR_NAME = "interactiveObjects";
    public static final String INTERACTIVE_OBJECTS_STATE_DATA_DIR_NAME = "interactiveObjectsState";
    public static final String INTERACTIVE_OBJECTS_FILE_NAME = "interactiveObjects.json";

    // init
    private static InteractiveObjectsManager mSingleton = null;

    protected File mPdfDir;
    protected int mIssueId;
    protected File mIODataDir;
    protected File mIOStateDataDir;
    protected InteractiveObjectFactory mIOFactory;
    /**
     * Keyed by zero-based raw page index; entries are only written by the load task, under a lock
     * on this array.
     */
    protected SparseArray<InteractivePage> mCache;
    /**
     * Same object lists as mCache but keyed by one-based page number (raw index + 1); the whole
     * map is written to the combined objects file each time a page is freshly detected.
     */
    protected HashMap<Integer,List<InteractiveObject>> mCacheForSave;
    /**
     * Single thread, so save tasks queued after a load, or the exit-save task, run only after
     * earlier tasks finish.
     */
    protected ExecutorService mExecutor = null;
    protected DbgRenderer mDbgRenderer;
    protected boolean mDbgEnabled = false;

    // renderer
    protected InteractiveObjectsRenderer mRenderer;

    /**
     * Null when no cell is being edited; saveOnExit relies on this to decide whether anything
     * needs saving.
     */
    protected Crossword.Cell mCurrEditedCell;
    protected Crossword.WORD_DIRECTION mCurrEditDirectionChangeArrow;

    /**
     * A type with no entry counts as not highlighted.
     */
    protected HashMap<InteractiveObject.TYPE,Boolean> mHighlightObjectsByType = new HashMap<InteractiveObject.TYPE,Boolean>();

    /**
     * The first call needs PdfReaderActivity.get() and App.get() to be ready, because it reads the
     * PDF directory, the issue id and the storage root from them; later calls return the same
     * instance without re-reading them.
     */
    public static InteractiveObjectsManager get() {
        if (mSingleton == null) {
            mSingleton = new InteractiveObjectsManager();
            mSingleton.mExecutor = Executors.newSingleThreadExecutor();
            File pdfDir = PdfReaderActivity.get().getPdfDir();
            mSingleton.mPdfDir = pdfDir;
            mSingleton.mIssueId = PdfReaderActivity.get().getPdfIssueId();
            mSingleton.mIODataDir = new File(pdfDir,INTERACTIVE_OBJECTS_DATA_DIR_NAME);
            mSingleton.mIOStateDataDir = new File(App.get().getBaseStorageDir(), INTERACTIVE_OBJECTS_STATE_DATA_DIR_NAME);
            // mkdir creates only the last path level, so the PDF directory must already exist; the
            // state directory is created later with mkdirs when first needed.
            if (!mSingleton.mIODataDir.exists()) {
                mSingleton.mIODataDir.mkdir();
            }
            DetectionParams dParams = DetectionParams.defaults();
            mSingleton.mIOFactory = new InteractiveObjectFactory(new CrosswordDetectorImplV1(dParams));
            mSingleton.mCache = new SparseArray<InteractivePage>();
            mSingleton.mCacheForSave = new HashMap<Integer,List<InteractiveObject>>();
            mSingleton.mDbgRenderer = new DbgRenderer();
            mSingleton.mRenderer = new InteractiveObjectsRenderer(App.get());
        }
        return mSingleton;
    }

    /**
     * Page files are numbered from one: raw index 0 maps to "1.json" in the interactive data
     * directory.
     */
    protected File getFileForPage(final int rawPageIdx) {
        return new File(mIODataDir,(rawPageIdx + 1) + ".json");
    }

    /**
     * The object's owner must already be an InteractivePage, or the cast fails. Example name: hash
     * H, issue 7, raw index 2 gives "H-7-3.json". The state directory is created on demand.
     */
    private File getSaveStateFile(InteractiveObject obj) {
        InteractivePage iPage = (InteractivePage)obj.getOwner();
        StringBuilder sb = new StringBuilder(obj.getHashString());
        sb.append('-').append(iPage.issueId);
        sb.append('-').append(iPage.rawPageIdx + 1);
        sb.append(".json");
        if (!mIOStateDataDir.exists() || !mIOStateDataDir.isDirectory()) {
            mIOStateDataDir.mkdirs();
        }
        return new File(mIOStateDataDir,sb.toString());
    }

    /**
     * Constructing a page makes it the owner of every object in the list; getSaveStateFile and
     * saveOnExit cast that owner back to InteractivePage.
     */
    public class InteractivePage {
        public final int issueId;
        public final int rawPageIdx;
        public final List<InteractiveObject> objects;
        protected InteractivePage(int issueId, int rawPageIdx, List<InteractiveObject> objects) {
            this.issueId = issueId;
            this.rawPageIdx = rawPageIdx;
            this.objects = objects;
            for (InteractiveObject obj : objects) {
                obj.setOwner(this);
            }
        }

        /**
         * The debug overlay, when enabled, is drawn first, so the normal rendering lands on top of
         * it.
         */
        public void draw(Canvas canvas, PdfView pdfView, boolean isKioskMode, boolean isAndroidFrameworkDraw, boolean isScrollInProgress) {
            if (mDbgEnabled) {
                mDbgRenderer.drawObjects(canvas,objects);
            }
            mRenderer.drawObjects(canvas,objects);
        }

        /**
         * Gives every object the current scaled page size, which scaled hit tests and drawing
         * coordinates are based on.
         */
        public void setupScale(int width, int height) {
            for(InteractiveObject obj : objects) {
                obj.setupScale(width,height);
            }
        }

        /**
         * Only crossword objects are returned, because the switch adds nothing for other types;
         * the result is an empty list when no object contains the point.
         */
        public List<InteractiveObject> objectsAtScaledCoords(float x, float y, boolean onPage2) {
            List<InteractiveObject> result = new ArrayList<InteractiveObject>();
            for (InteractiveObject obj : objects) {
                if (obj.containsScaledCoords(x,y,onPage2)) {
                    switch (obj.getType()) {
                        case CROSSWORD:
                            result.add(obj);
                    }
                }
            }
            return result;
        }

    }

    /**
     * On a cache hit nothing happens. On a miss, a long toast is shown on the UI thread and a load
     * task is queued with the bitmap, so detection can run if no saved file exists. Each call that
     * still finds no cached page queues another task.
     */
    public void processPageImage(Bitmap pageImage, int rawPageIdx) {
        InteractivePage pageObj = mCache.get(rawPageIdx);
        if (pageObj == null) {
            PdfReaderActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PdfReaderActivity.get(),
                            "WAIT - detecting/loading interactive objects...",
                            Toast.LENGTH_LONG).show();
                }
            });
            mExecutor.execute(new InteractiveObjectsLoadTask(pageImage,rawPageIdx));
        }
    }

    /**
     * Returns null until the page is cached. The queued task carries no bitmap, so it can only
     * fill the cache from a saved JSON file; callers learn of the result through
     * EV_INTERACTIVE_PAGE_LOADED.
     */
    public InteractivePage getInteractivePage(int rawPageIdx) {
        InteractivePage pageObj = mCache.get(rawPageIdx);
        if (pageObj == null) {
            mExecutor.execute(new InteractiveObjectsLoadTask(null,rawPageIdx));
        }
        return pageObj;
    }

    public class InteractiveObjectsLoadTask implements Runnable {
        protected Bitmap mBitmap;
        protected int mRawPageIdx;

        public InteractiveObjectsLoadTask(Bitmap pageImage, int rawPageIdx) {
            mBitmap = pageImage;
            mRawPageIdx = rawPageIdx;
        }

        /**
         * The order matters: the page is built first so every object has an owner before
         * getSaveStateFile casts it. Both caches are updated together under one lock. Freshly
         * detected objects (bSave true) are written to their page file and the combined file. Only
         * then is each object's saved user state applied and the event posted.
         */
        private void finalizeWithObjects(List<InteractiveObject> objects, boolean bSave) {
            InteractivePage iPage = new InteractivePage(mIssueId,mRawPageIdx,objects);
            synchronized (mCache) {
                mCache.put(mRawPageIdx,iPage);
                mCacheForSave.put(iPage.rawPageIdx + 1,iPage.objects);
            }
            if (bSave) {
                InteractiveObjectIO.saveObjectsToJsonFile(getFileForPage(mRawPageIdx), objects);
                InteractiveObjectIO.saveInteractiveObjects(new File(mIODataDir,INTERACTIVE_OBJECTS_FILE_NAME),mCacheForSave);
            }
            for (int i = 0; i < objects.size(); ++i) {
                InteractiveObject obj = objects.get(i);
                File stateFile = getSaveStateFile(obj);
                if (stateFile.exists() && stateFile.canRead()) {
                    obj.stateFromJson(InteractiveObjectIO.loadJsonFile(stateFile));
                }
            }
            mBitmap = null;
            EV.post(EV_INTERACTIVE_PAGE_LOADED, iPage);
        }

        @Override
        public void run() {
            try {
                File objectsFile = getFileForPage(mRawPageIdx);
                // A saved page file takes precedence over detection. If it fails to load (null),
                // the file is deleted and detection is tried, provided a bitmap was given.
                if (objectsFile.exists()) {
                    List<InteractiveObject> objects = InteractiveObjectIO.loadObjectsFromFile(objectsFile,mIOFactory);
                    if (objects != null) {
                        finalizeWithObjects(objects,false);
                        return;
                    } else {
                        objectsFile.delete();
                    }
                }
                // Without a bitmap (the getInteractivePage path) there is nothing to detect from,
                // and the page stays uncached.
                if (mBitmap == null) { return; }
                int[][] grayscale = bitmapToGrayscale(mBitmap);
                // Drops the bitmap reference once the grayscale copy exists, so the bitmap is not
                // held during detection.
                mBitmap = null;
                List<InteractiveObject> objects = mIOFactory.detectObjects(grayscale);
                finalizeWithObjects(objects,true);
            } catch (Throwable ex) {
                Log.e(TAG,"InteractiveObjectsLoadTask.run()",ex);
            }
        }
    }

    public class InteractiveObjectStateSaveTask implements Runnable {
        protected InteractiveObject[] mIObjs;

        /**
         * Varargs lets one task save the state of several objects in sequence on the executor
         * thread.
         */
        public InteractiveObjectStateSaveTask(InteractiveObject... obj) {
            mIObjs = obj;
        }

        @Override
        public void run() {
            try {
                for (int i = 0; i < mIObjs.length; ++i) {
                    InteractiveObject obj = mIObjs[i];
                    InteractiveObjectIO.saveObjectStateToJsonFile(getSaveStateFile(obj), obj);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Writes the state of every object on one page; when the exit flag is set, the process
     * terminates after the writes.
     */
    public class InteractivePageStateSaveTask implements Runnable {
        protected InteractivePage mIPage;
        protected boolean mIsSaveOnExit = false;

        public InteractivePageStateSaveTask(InteractivePage iPage, boolean bIsSaveOnExit) {
            mIPage = iPage;
            mIsSaveOnExit = bIsSaveOnExit;
        }

        @Override
        public void run() {
            try {
                for (int i = 0; i < mIPage.objects.size(); ++i) {
                    InteractiveObject obj = mIPage.objects.get(i);
                    InteractiveObjectIO.saveObjectStateToJsonFile(getSaveStateFile(obj),obj);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            // Reached even when a save threw, so an exit-save ends the process whether or not the
            // state was written.
            if (mIsSaveOnExit) {
                System.exit(0);
            }
        }
    }

    protected void saveInteractiveObjectState(InteractiveObject obj) {
        mExecutor.execute(new InteractiveObjectStateSaveTask(obj));
    }

    protected void saveInteractivePageState(InteractivePage iPage) {
        mExecutor.execute(new InteractivePageStateSaveTask(iPage,false));
    }

    /**
     * Returns false and queues nothing when no cell is being edited. Otherwise it queues a save of
     * the whole page holding the edited crossword, followed by process exit. Because the executor
     * is sequential, saves queued earlier finish first.
     */
    public boolean saveOnExit(){
        if (mCurrEditedCell == null) { return false; }
        InteractivePage iPage = (InteractivePage)mCurrEditedCell.getParentCrossword().getOwner();
        mExecutor.execute(new InteractivePageStateSaveTask(iPage,true));
        return true;
    }

    /**
     * The previous crossword's state is saved only when editing leaves it, either by clearing the
     * cell (null) or by moving to a cell of a different crossword; moving within the same
     * crossword saves nothing. The renderer gets the new cell and arrow so the next draw reflects
     * them.
     */
    public void markEditedCell(Crossword.Cell cell, Crossword.WORD_DIRECTION arrowDirection) {
        if (mCurrEditedCell != null && (cell == null || mCurrEditedCell.getParentCrossword() != cell.getParentCrossword())) {
            saveInteractiveObjectState(mCurrEditedCell.getParentCrossword());
        }
        mCurrEditedCell = cell;
        mCurrEditDirectionChangeArrow = arrowDirection;
        mRenderer.markEditedCell(mCurrEditedCell,arrowDirection);
    }

    /**
     * Returns rows of height by columns of width, indexed [y][x]. Each value is the integer mean
     * of the pixel int's three low bytes, in 0..255; for example bytes 30, 60 and 90 give 60.
     */
    public static int[][] bitmapToGrayscale(Bitmap img) {
        int[][] grayscale = new int[img.getHeight()][img.getWidth()];
        for (int y = 0; y < grayscale.length; y++) {
            for (int x = 0; x < grayscale[y].length; x++) {
                int clr = img.getPixel(x, y);
                int red = clr & 0xFF;
                int green = (clr >> 8) & 0xFF;
                int blue = (clr >> 16) & 0xFF;
                int average = (red + green + blue) / 3;
                grayscale[y][x] = average & 0xFF;
            }
        }
        return grayscale;
    }

    public void setIOTypeHighlighted(InteractiveObject.TYPE type, boolean highlighted) {
        mHighlightObjectsByType.put(type,highlighted);
    }

    public boolean isIOTypeHighlighted(InteractiveObject.TYPE type) {
        if (mHighlightObjectsByType.containsKey(type)) {
            return mHighlightObjectsByType.get(type);
        } else {
            return false;
        }
    }

    /**
     * The flag is read on each InteractivePage.draw call, so a change shows on the next redraw.
     */
    public boolean isDebugEnabled() { return mDbgEnabled; }
    public void setDebugEnabled(boolean enabled) { mDbgEnabled = enabled; }

    // PdfTileListener

    @Override
    public void onTileAvailable(PdfTileManager.Tile tile,boolean isFinal) {
    }

}
