/*
 * Binds one TMGSItem to a RecyclerView row, either a date separator or an article or bookmark row,
 * and routes taps to the adapter's host fragment. The constructor looks up views according to the
 * layout resource it is given, and setup fills them for each item. onClick reads mItem, so setup
 * must run before any tap. Delete-mode state lives in the host fragment, and the holder caches
 * this item's mark in mIsMarkedForDelete on each setup. Image loading, access checks and the
 * extended group-name switch go through TMGSManager's app callback.
 */
package com.obnomex.p4p.tmgs;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4plib.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TMGSItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {
	public static final String COMMA_SUFFIX = ", ";
	public static final String EMPTY_SUFFIX = "";

	protected TMGSAdapter mAdapter;
	/**
	 * Any of these views may be null, because findViewById returns null when the layout lacks that
	 * id, so every use below checks first.
	 */
	protected View mItemView, mNoAccessMark, mDeleteMarkSpacing, mDeleteMark, mImgContainer, mBookmarkBtn;
	protected TextView mDateText, mTitleText, mGroupNameText, mText, mSubtitleText;
	protected SimpleDateFormat mSdf;
	protected TMGSItem mItem;
	protected ImageView mImgView;
	protected boolean mIsMarkedForDelete = false;
	protected boolean mDisplayGroupName = true;

	public TMGSItemViewHolder(TMGSAdapter adapter, View itemView, int layoutRes) {
		super(itemView);
		mAdapter = adapter;
		mItemView = itemView;
		mItemView.setOnClickListener(this);

		// The separator layout gets its own date format and only mDateText, so every other view
		// field stays null for separator holders.
		if(layoutRes == R.layout.p4p_tmgs_item_date_sep) {
			mSdf = new SimpleDateFormat(
					itemView.getContext().getString(R.string.p4p_tmgs_separator_date_format),
					Locale.getDefault());

			mDateText = (TextView) itemView.findViewById(R.id.tmgs_item_date_text);
		} else {
			mSdf = new SimpleDateFormat(
					itemView.getContext().getString(R.string.p4p_tmgs_item_date_format),
					Locale.getDefault());

			mDateText = (TextView) itemView.findViewById(R.id.tmgs_item_date_text);
			mSubtitleText = (TextView) itemView.findViewById(R.id.tmgs_item_subtitle_text);
			mTitleText = (TextView) itemView.findViewById(R.id.tmgs_item_title_text);
			mGroupNameText = (TextView) itemView.findViewById(R.id.tmgs_item_groupname_text);
			mText = (TextView) itemView.findViewById(R.id.tmgs_item_text);
			mNoAccessMark =  itemView.findViewById(R.id.tmgs_item_buy_mark);
			mBookmarkBtn = itemView.findViewById(R.id.tmgs_item_bookmark_btn);
			// The row and the bookmark button share this listener, and onClick tells them apart by
			// view identity.
			if(mBookmarkBtn != null)
				mBookmarkBtn.setOnClickListener(this);
			mImgContainer = itemView.findViewById(R.id.p4p_tmgs_item_image_container);
			mImgView = (ImageView) itemView.findViewById(R.id.p4p_tmgs_item_image);
			mDeleteMarkSpacing = itemView.findViewById(R.id.p4p_tmgs_delete_mark_spacing);
			mDeleteMark = itemView.findViewById(R.id.p4p_tmgs_delete_mark);
		}

	}

	/** Get Issue if available, either via article or bookmark or null */
	private PdfDocument getIssue(){
		PdfDocument issue = null;
		// Any failure while reading item data yields null. The article's issue wins, and the
		// bookmark's issue is consulted only when there is none.
		try {
			if(mItem.getArticle() != null)
				issue =  mItem.getArticle().getIssue();
			if(issue == null && mItem.getBookmark() != null)
				issue =  mItem.getBookmark().getIssue();
		}catch(Throwable t){
			// Item data not accessible - no issue available
		}
		return issue;
	}

	private void setDateFormatted(TextView txt, Date date, String suffix) {
		// Replacing "**" before "*" matters. For "*Mon**", the result is "<b>Mon</b>". Replacing
		// "*" first would turn "**" into two opening tags.
		String dateFormatted = mSdf.format(date);
		// Replace the Markup by HTML Tags before output
		final String filteredString = (dateFormatted
				.replace ("**", "</b>")
				.replace("*", "<b>")) + suffix;
		txt.setText(Html.fromHtml(filteredString), TextView.BufferType.SPANNABLE);
	}

	protected String getGroupName(){
		PdfDocument issue =  getIssue();
		// With the extended option on, group "Sports" and issue "Weekly" give "Sports Weekly". An
		// empty group name, or one equal to the issue name ignoring case, falls back to the item's
		// own group name.
		if (TMGSManager.get().getAppCallback().showExtendedGroupName() && issue != null){
			PdfGroup group =  issue.getGroup();
			String groupName = group != null && group.getName() != null ? group.getName(): "";

			// Append Group Name only if valid
			if (!groupName.isEmpty() && !groupName.equalsIgnoreCase(issue.getName())){
				return groupName + " " + issue.getName();
			}
		}
		return mItem.getGroupName();
	}


	@Override
	public void onClick(View view) {
		// Separator and special layout rows ignore taps.
		switch (mItem.getType()) {
			case DATE_SEPARATOR:
			case SPEC_LAYOUT_LOAD_MORE:
			case SPEC_LAYOUT_OTHER_RESULTS:
				break;
			default:
				if (view == mItemView) {
					// Check Delete Mode
					if( mAdapter.mHostFragment.isDeleteModeActive()) {
						// Toggle Mark of Item
						boolean markForDelete = !mIsMarkedForDelete;
						mAdapter.mHostFragment.setItemMarkedForDelete(mItem, markForDelete);
						if(mDeleteMark != null){
							mDeleteMark.setActivated(markForDelete);
							mDeleteMark.postInvalidate();
						}
					}
					else if (mItem.getBookmark() == null) {
						// Open
						mAdapter.mHostFragment.onArticleClicked(mItem.getArticle());
					} else {
						// Open Bookmark
						mAdapter.mHostFragment.onBookmarkClicked(mItem.getBookmark());
					}
				} else if ( view == mBookmarkBtn){
					// The activated state mirrors the value returned by toggleBookmark.
					mBookmarkBtn.setActivated(mItem.toggleBookmark());
				}
				break;
		}
	}

	public void setup(TMGSItem item) {
		mItem = item;
		// Cached for onClick and for the delete mark's activated state below.
		mIsMarkedForDelete = mAdapter.mHostFragment.itemMarkedForDelete(item);

		switch (mItem.getType()) {
			case ARTICLE:
			case ARTICLE_BOOKMARK:
			case PAGE_BOOKMARK:
			case PAGE_CUT_BOOKMARK:
				if(mDateText != null){
					setDateFormatted(mDateText, mItem.getDate(), COMMA_SUFFIX);
				}
				if(mGroupNameText != null){
					mGroupNameText.setText(getGroupName());
				}

				if(mTitleText != null){
					mTitleText.setText(Html.fromHtml(mItem.getTitle()));
				}

				if( mSubtitleText != null) {
					if( mItem.getSubtitle() != null && ! mItem.getSubtitle().isEmpty()) {
						mSubtitleText.setVisibility(View.VISIBLE);
						mSubtitleText.setText(Html.fromHtml(mItem.getSubtitle()));
					}else{
						mSubtitleText.setVisibility(View.GONE);
					}
				}
				if(mText != null){
					mText.setText(Html.fromHtml(mItem.getTextIntro()));
				}
				if(mNoAccessMark != null) {
					// INVISIBLE keeps the mark's space in the row, so the layout does not shift
					// between accessible and inaccessible items.
					if(TMGSManager.get().getAppCallback().isIssueAccessible(mItem.getIssueId()))
						mNoAccessMark.setVisibility(View.INVISIBLE);
					else
						mNoAccessMark.setVisibility(View.VISIBLE);
				}
				if(mBookmarkBtn != null){
					mBookmarkBtn.setActivated(mItem.isBookmarked());
				}

				if(mImgContainer != null && mImgView != null){
					if(mItem.getImageUri() == null){
						mImgContainer.setVisibility(View.GONE);
						// Clearing the bitmap stops a recycled holder from showing the previous
						// item's image.
						mImgView.setImageBitmap(null);
					}else{
						mImgContainer.setVisibility(View.VISIBLE);
						TMGSManager.get().getAppCallback().loadImage(
								mAdapter.getHostFragment(), mItem.getImageUri(), mItem.getImageVersionTag(), mImgView);
					}
				}

				// Delete mode shows the spacing and the mark and hides the bookmark button.
				if( mAdapter.mHostFragment.isDeleteModeActive() ) {
					if(mDeleteMarkSpacing!=null)
						mDeleteMarkSpacing.setVisibility(View.VISIBLE);
					if(mDeleteMark != null){
						mDeleteMark.setVisibility(View.VISIBLE);
						mDeleteMark.setActivated(mIsMarkedForDelete);
					}
					if(mBookmarkBtn != null)
						mBookmarkBtn.setVisibility(View.GONE);
				} else {
					if(mDeleteMarkSpacing != null)
						mDeleteMarkSpacing.setVisibility(View.GONE);
					if( mDeleteMark != null)
						mDeleteMark.setVisibility(View.GONE);

					if(mBookmarkBtn != null){
						// Outside delete mode only plain ARTICLE rows show the button. Other types
						// get INVISIBLE, but a button already GONE, for example hidden earlier by
						// delete mode, stays GONE.
						if(mItem.getType() == TMGSItem.ItemType.ARTICLE)
							mBookmarkBtn.setVisibility(View.VISIBLE);
						else if(mBookmarkBtn.getVisibility() != View.GONE)
							mBookmarkBtn.setVisibility(View.INVISIBLE);
					}
				}
				break;

			case DATE_SEPARATOR:
				// The separator layout always looks up mDateText, so the date is written without
				// the surrounding comma suffix.
				setDateFormatted(mDateText, mItem.getDate(), EMPTY_SUFFIX);
				break;
		}
	}
}
