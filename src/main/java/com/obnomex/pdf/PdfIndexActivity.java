/*
 * Shows every raw page of the open document as a grid of thumbnails and returns the tapped page to
 * the caller. It shares state with the PdfReaderActivity singleton, which provides the page list,
 * bookmarks and the tile manager that delivers thumbnails. Each cell's holder requests its
 * thumbnail and listens for a late tile, then posts that tile to its view. The result code is the
 * tapped position plus one, or RESULT_CANCELED. In PPD mode a broadcast receiver refreshes the
 * grid as pages arrive.
 */
package com.obnomex.pdf;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.p4plib.R;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;

public class PdfIndexActivity extends PdfReaderBaseActivity implements AdapterView.OnItemClickListener, PdfPPDService.PPDListener{
	
	public static final String TAG = PdfOverlayController.class.getSimpleName();
	public static final int INDEX_REQUEST_CODE = 8922;
	
	protected GridView mGrid;
	GridAdapter gridAdapter;
	
	protected PdfPPDService.PPDBroadcastReceiver mPPDBroadcastReceiver;
	
	protected String mSinglePageFormatStr;
	protected String mDoublePageFormatStr;
	
	private PdfReaderActivity mPdfActivity;
	
	/**
	 * Snapshot of the reader's pages taken in onCreate. The adapter's count and positions index
	 * straight into it.
	 */
	protected PdfRawPage[] mRawPages;
		
	/**
	 * getItem and getItemId are placeholders. Cells are recycled, and each cell's holder is kept
	 * in its tag, so getView only re-binds the holder.
	 */
	protected class GridAdapter extends BaseAdapter{
		@Override
		public int getCount(){
			return mRawPages.length;
		}
	
		@Override
		public Object getItem(int arg0) {
			return null;
		}
	
		@Override
		public long getItemId(int arg0) {
			return 0;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.pdf_index_item, parent, false);
				convertView.setTag(createPageThumbItemViewHolder(convertView));
			}
			PageThumbItemViewHolder holder = (PageThumbItemViewHolder) convertView.getTag();
			holder.setup(mRawPages[position], position);
			return convertView;
		}
	}
	
	/**
	 * A single index uses the single-page format. Any longer array formats only its first two
	 * entries. An empty array would throw, so callers must pass at least one index.
	 */
	public String formatThumbPageIdxText(int[] rawPageIdxs){
		if(rawPageIdxs.length == 1){
			return String.format(mSinglePageFormatStr, rawPageIdxs[0]);
		}
		else{
			return String.format(mDoublePageFormatStr, rawPageIdxs[0], rawPageIdxs[1]);
		}
	}
	
	protected GridAdapter createGridAdapter(){
		return new GridAdapter();
	}

    public void close(){
    	finish();
    	overridePendingTransition(0, R.anim.slide_out);
    }
    
    @Override
    public void onBackPressed(){
    	setResult(RESULT_CANCELED);
    	close();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_reader_index_activity);
        
        mPdfActivity = PdfReaderActivity.get();
        
        mSinglePageFormatStr = mPdfActivity.getString(R.string.pdf_singlePageFormat);
        mDoublePageFormatStr = mPdfActivity.getString(R.string.pdf_doublePageFormat);
        
        mRawPages = mPdfActivity.getAllPdfRawPages();
        
        mGrid = (GridView) findViewById(R.id.pdfIndexGrid);
        gridAdapter = createGridAdapter();
        mGrid.setAdapter(gridAdapter);
        // Scrolls to the first current raw page, taken from mCurrRawPagesIdx in the base class.
        mGrid.setSelection(mCurrRawPagesIdx[0]);
        mGrid.setOnItemClickListener(this);
    }
    
    public void layoutCloseIndex(View v){
     	setResult(RESULT_CANCELED);
    	close();
    }
    
    /**
     * Matches either page of a two-page spread. A null current index means no page is marked.
     */
    protected boolean isCurrentPage(PdfRawPage rawPage){
    	if(mCurrRawPagesIdx == null)
    		return false;
    	return mCurrRawPagesIdx[0] == rawPage.getIdx() || (mCurrRawPagesIdx.length > 1 && mCurrRawPagesIdx[1] == rawPage.getIdx());
    }
    
    protected boolean hasBookmark(PdfRawPage rawPage){
    	return PdfReaderActivity.get().hasBookmark(rawPage);
	}
    
    /**
     * Also acts as the tile listener for its cell. setup replaces page on every re-bind, so a tile
     * arriving late for a recycled cell fails the index check and is dropped.
     */
    protected class PageThumbItemViewHolder implements PdfTileListener{
    	PdfRawPage page;
    	TextView titleText;
    	ImageView coverImage;
    	View bookmarkMark;
    	View coverContainer;
    	
    	public PageThumbItemViewHolder(View layout){
    		titleText = (TextView) layout.findViewById(R.id.pdfIndexItemTitleText);
    		coverImage = (ImageView) layout.findViewById(R.id.pdfIndexCoverImageView);
    		bookmarkMark = layout.findViewById(R.id.pdfIndexBookmarkMark);
    		coverContainer = layout.findViewById(R.id.pdfIndexCoverContainer);
    	}
    	
    	@Override
    	public void onTileAvailable(final PdfTileManager.Tile t, boolean requestAgain){
    		if(page.getIdx() == t.getRawPageIdx() && t.getBitmap() != null){
    			// post runs the bitmap update on the view's UI thread.
    			coverImage.post(new Runnable(){
    				@Override
    				public void run(){
    					coverImage.setImageBitmap(t.getBitmap());
    				}
    			});
    		}
    	}
    	
    	public void setup(PdfRawPage rawPage, int idx){
    		page = rawPage;
    		if(hasBookmark(rawPage))
    			bookmarkMark.setVisibility(View.VISIBLE);
    		else
    			bookmarkMark.setVisibility(View.INVISIBLE);
    		
    		if(isCurrentPage(rawPage)){
    			coverContainer.setBackgroundColor(getResources().getColor(R.color.pdf_page_thumb_curr_mark));
    		}
    		else{
    			coverContainer.setBackgroundColor(0);
    		}
    		
    		titleText.setText(formatThumbPageIdxText(rawPage.getLogicalPageNumber()));
    		// A tile that already has a bitmap is shown at once. Otherwise the image is cleared so
    		// a recycled cell doesn't show another page, and onTileAvailable fills it in later.
    		PdfTileManager.Tile t = PdfReaderActivity.get().getTileManager().requestThumbTile(idx, this);
    		if(t != null && t.getBitmap() != null)
    			coverImage.setImageBitmap(t.getBitmap());
    		else
    			coverImage.setImageBitmap(null);
    	}
    }
    
    protected PageThumbItemViewHolder createPageThumbItemViewHolder(View layout){
    	return new PageThumbItemViewHolder(layout);
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Adds one so that position 0 doesn't equal RESULT_CANCELED (0). Tapping the third cell,
		// position 2, returns 3.
		setResult(position + 1);
		close();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Registered only in PPD mode and unregistered in onStop, so the receiver lives between
		// start and stop.
		if(isPPDMode()){
			mPPDBroadcastReceiver = PdfPPDService.registerPPDBroadcastReciever(this, getPdfDir(), this);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(mPPDBroadcastReceiver != null)
			unregisterReceiver(mPPDBroadcastReceiver);
	}
	
	@Override
	public void ppdPagePdfReady(int pageCount, int pageNo, boolean[] availablePages) {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(gridAdapter != null)
					gridAdapter.notifyDataSetChanged();
			}
		});
	}
}
