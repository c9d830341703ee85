/*
 * Reads a JSON array of index entries, each with an image file name, page number and title, and
 * keeps them sorted by page. Thumbnail bitmaps load lazily: getBitmap with a listener starts an
 * AsyncTask that decodes the file off the UI thread and then notifies the listener. Decoded images
 * above a byte limit are scaled down. A most-recently-used list shared by all items keeps at most
 * 20 entries and recycles the bitmap of whichever item drops off its end.
 */
package com.obnomex.p4p.pdfmedia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;

import com.obnomex.util.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfIndex {
    private static final String TAG=PdfIndex.class.getSimpleName();

    /**
     * Sorts ascending by page index.
     */
    public final Comparator<PdfIndexItem> PAGE_IDX_COMPARATOR=new Comparator<PdfIndexItem>() {
        @Override
        public int compare(PdfIndexItem o1, PdfIndexItem o2) {
            return o1.mPageIdx-o2.mPageIdx;
        }
    };

    private static final int MAX_LOADED_BITMAP_COUNT =20;


    private ArrayList<PdfIndexItem> mItems=new ArrayList<>();
    /**
     * Items whose bitmaps were loaded, most recently used first.
     */
    private LinkedList<PdfIndexItem> mUsedPiiList=new LinkedList<>();

    private File mDir;

    private int mMaxBytesPerThumbnailBitmap;

    /**
     * mDir is the folder against which items resolve their image names; a missing "img", "page" or
     * "title" throws JSONException.
     */
    protected PdfIndex(File metaDataFile, int maxBytesPerThumbnailBitmap) throws JSONException {
        mDir=metaDataFile.getParentFile();
        mMaxBytesPerThumbnailBitmap=maxBytesPerThumbnailBitmap;

        String json= TextUtils.loadTextFile(metaDataFile);
        JSONArray arr=new JSONArray(json);

        for(int i=0; i<arr.length(); i++){
            JSONObject obj=arr.getJSONObject(i);
            mItems.add(new PdfIndexItem(obj));
        }

        Collections.sort(mItems, PAGE_IDX_COMPARATOR);
    }

    /**
     * Solves W·H·p = max with H = h·W/w, giving W = sqrt(max·w/(p·h)). E.g. 1000×2000 with 4 bytes
     * per pixel and max 2,000,000 gives W = sqrt(250,000) = 500 and H = 1000, exactly 2,000,000
     * bytes.
     */
    protected static Point getMaxBitmapSize(double orgWidth, double orgHeight, int pixelSizeInBytes, int maxBytesPerBitmap){
        double newExactSize=Math.sqrt((maxBytesPerBitmap*orgWidth)/(pixelSizeInBytes*orgHeight));

        int newWidth=(int) Math.round(newExactSize);
        int newHeight=(int) Math.round(orgHeight*newExactSize/orgWidth);
        return new Point(newWidth, newHeight);
    }

    /**
     * Returns null when the file is missing or cannot be parsed.
     */
    public static PdfIndex create(File metaDataFile, int maxBytesPerThumbnailBitmap){
        if(!metaDataFile.exists()) return null;

        try{
            return new PdfIndex(metaDataFile, maxBytesPerThumbnailBitmap);
        }
        catch (Throwable e){
            return null;
        }
    }

    /**
     * Items stay in the list, so loading one again just moves it to the front.
     */
    protected synchronized void freeAllBitmaps(){
        for(PdfIndexItem item : mUsedPiiList) item.freeBitmap();
    }

    /**
     * remove reports whether the item was already listed; only a newly added item can push the
     * size past the limit. E.g. a 21st item evicts the tail item and frees its bitmap.
     */
    protected synchronized void updateItemBitmapUse(PdfIndexItem item){
        boolean removed=mUsedPiiList.remove(item);
        mUsedPiiList.addFirst(item);

        if(!removed && mUsedPiiList.size()>MAX_LOADED_BITMAP_COUNT){
            PdfIndexItem rItem=mUsedPiiList.removeLast();
            rItem.freeBitmap();
        }
    }


    public class PdfIndexItem {
        protected int mPageIdx;
        protected Bitmap mBitmap;
        protected String mTitle;
        protected File mFile;

        protected PdfIndexItem(JSONObject json) throws JSONException {
            String fileName=json.getString("img");
            mPageIdx =json.getInt("page");
            mTitle=json.getString("title");

            mFile=new File(mDir, fileName);
        }

        public void freeBitmap(){
            if(mBitmap!=null) mBitmap.recycle();
            mBitmap=null;
        }

        /**
         * Returns the bitmap if one is held; otherwise, with a listener it starts a background
         * load and returns null, and without one it returns null.
         */
        public Bitmap getBitmap(PdfIndexThumbListener listener){
            if(mBitmap==null && listener!= null) {
                new ThumbLoadTask(listener).execute(new Void[]{null});
                return null;
            }

            else return mBitmap;
        }

        class ThumbLoadTask extends AsyncTask<Void, Void, Void>{
            private PdfIndexThumbListener listener;

            public ThumbLoadTask(PdfIndexThumbListener listener){
                this.listener = listener;
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Stores the result on the item; it is null if decoding failed.
                mBitmap = loadBitmap();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the UI thread after the decode finishes; the listener's boolean result
                // is ignored.
                listener.onIndexThumbAvailable(PdfIndexItem.this);
            }
        }

        public int getPageIdx(){
            return mPageIdx;
        }

        public String getTitle(){
            return mTitle;
        }

        /**
         * Also false once the bitmap has been recycled by eviction.
         */
        public boolean hasLoadedBitmap(){
            return mBitmap!=null && mBitmap.isRecycled()==false;
        }

        public synchronized Bitmap loadBitmap(){
            // Registers the use before decoding, so even a failed load takes a place in the
            // recently-used list.
            updateItemBitmapUse(this);

            FileInputStream fis=null;

            try{
                fis=new FileInputStream(mFile);
                Bitmap bmp=BitmapFactory.decodeStream(fis);

                // Assumes 4 bytes per pixel when comparing against the limit.
                if(bmp.getWidth()* bmp.getHeight()*4 > mMaxBytesPerThumbnailBitmap){
                    Point reducedSize=getMaxBitmapSize(bmp.getWidth(), bmp.getHeight(), 4, mMaxBytesPerThumbnailBitmap);
                    // filter=false scales without smoothing.
                    Bitmap rbmp= Bitmap.createScaledBitmap(bmp, reducedSize.x, reducedSize.y, false);
                    // Recycles the full-size bitmap as soon as the scaled copy exists.
                    bmp.recycle();
                    bmp=rbmp;
                }

                return bmp;
            }
            catch (Throwable e){

            }
            finally {
                try{
                    fis.close();
                }
                catch (Throwable e){}
            }

            // Reached after any failure, including a stream that cannot be decoded.
            return null;
        }

        /**
         * Returns only what is already held and never starts a load.
         */
        public Bitmap getBitmap(){
            return mBitmap;
        }
    }

    public List<PdfIndexItem> getItems(){
        return mItems;
    }

    public interface PdfIndexThumbListener{
        public boolean onIndexThumbAvailable(PdfIndexItem thumbItem);
    }
}
