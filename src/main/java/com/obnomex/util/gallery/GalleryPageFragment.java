/*
 * Displays one gallery picture with its number, credit and description, all read from the
 * arguments written by GalleryFragment. The picture is loaded into a PictureView from the URI.
 * Number and credit are shown as plain text with HTML tags removed. The description is parsed as
 * HTML, so its formatting is kept.
 */
package com.obnomex.util.gallery;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.p4p.compat.P4PFragmentBase;
import com.obnomex.p4plib.R;
import com.obnomex.util.TextUtils;
import com.obnomex.util.gui.PictureView;

public class GalleryPageFragment extends P4PFragmentBase
{
    protected PictureView mPictureView;

    protected TextView mNumberTextView;
    protected TextView mCreditTextView;
    protected TextView mDescriptionTextView;

    protected String mFileUri;
    protected String mNumberStr;
    protected String mCredit;
    protected String mDescription;

    /**
     * The same keys are written by createGalleryPageFragmentWithArguments; renaming one side means
     * renaming the other.
     */
    public static final String ARG_URI = "galleryFileUri";
    public static final String ARG_NUMBER = "galleryItemNumber";
    public static final String ARG_CREDIT = "galleryCredit";
    public static final String ARG_DESCRIPTION = "galleryDescription";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.gallery_page_fragment, container, false);
        Bundle args = getArguments();
        // With no arguments, the inflated layout is returned untouched, and the view and text
        // fields stay null.
        if (args == null) return view;

        mFileUri = args.getString(ARG_URI);
        mNumberStr = args.getString(ARG_NUMBER);
        mCredit = args.getString(ARG_CREDIT);
        mDescription = args.getString(ARG_DESCRIPTION);

        mPictureView = view.findViewById(R.id.galleryPagePictureView);
        mPictureView.loadPicture(mFileUri);

        mNumberTextView = view.findViewById(R.id.galleryInfoNumber);
        // Number and credit go through tag removal, so any markup in them is dropped rather than
        // rendered.
        mNumberTextView.setText(TextUtils.removeHtmlTags(mNumberStr));

        mCreditTextView = view.findViewById(R.id.galleryInfoCredit);
        mCreditTextView.setText(TextUtils.removeHtmlTags(mCredit));

        mDescriptionTextView = view.findViewById(R.id.galleryInfoDescription);
        // BufferType.SPANNABLE keeps the styling spans that Html.fromHtml produced in the text
        // view's buffer.
        mDescriptionTextView.setText( Html.fromHtml(mDescription), TextView.BufferType.SPANNABLE);

        return view;
    }
}
