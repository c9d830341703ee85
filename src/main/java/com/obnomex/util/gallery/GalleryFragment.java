/*
 * Shows a swipeable gallery of pictures, each with optional number, credit and description text.
 * Callers build the argument bundle with ArgBundleBuilder, which keeps four parallel string lists
 * with one entry per picture. onCreateView reads those lists back and gives them to an inner pager
 * adapter. The adapter takes its page count from the URI list. For each position it builds a page
 * fragment whose own arguments hold that position's four strings. Subclasses can override
 * createGalleryPageFragment to supply a different page type while the arguments are still filled
 * here.
 */
package com.obnomex.util.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.compat.P4PFragmentBase;
import com.obnomex.p4plib.R;

import java.util.ArrayList;
import java.util.List;

public class GalleryFragment extends P4PFragmentBase
{
    public static final String EV_GALLERY_PAGE_SELECTED = "evGalleryPageSelected";
    /**
     * Bundle keys that build() writes and onCreateView reads; both sides must use the same key for
     * each list.
     */
    public static final String ARG_URI_LIST = "galleryFileUriList";
    public static final String ARG_NUMBER_LIST = "galleryItemNumberList";
    public static final String ARG_CREDIT_LIST = "galleryCreditList";
    public static final String ARG_DESCRIPTION_LIST = "galleryDescriptionList";

    /**
     * Parallel lists read from the arguments: index i in each list belongs to the same picture.
     */
    protected List<String> mFileUris;
    protected List<String> mNumberStrings;
    protected List<String> mCreditStrings;
    protected List<String> mDescriptionStrings;
    protected ViewPager mPager;

    /**
     * Each addPicture call appends to all four lists, so the lists stay aligned by index.
     */
    public static class ArgBundleBuilder
    {
        protected ArrayList<String> mFileUris;
        protected ArrayList<String> mNumberStrings;
        protected ArrayList<String> mCreditStrings;
        protected ArrayList<String> mDescriptionStrings;

        /**
         * Protected, so code outside the package that does not subclass it gets instances through
         * newArgBundleBuilder.
         */
        protected ArgBundleBuilder()
        {
            mFileUris = new ArrayList<>();
            mNumberStrings = new ArrayList<>();
            mCreditStrings = new ArrayList<>();
            mDescriptionStrings = new ArrayList<>();
        }

        /**
         * A picture without captions still adds empty strings to the three text lists, so later
         * indices keep lining up.
         */
        public ArgBundleBuilder addPicture(String fileUri)
        {
            mFileUris.add(fileUri);
            mNumberStrings.add("");
            mCreditStrings.add("");
            mDescriptionStrings.add("");
            return this;
        }

        /**
         * Null texts become empty strings, so pages built from this bundle never receive null
         * number, credit or description; fileUri is stored as given.
         */
        public ArgBundleBuilder addPicture(String fileUri, String numberString, String creditString, String descriptionString)
        {
            mFileUris.add(fileUri);
            mNumberStrings.add(numberString != null ? numberString : "");
            mCreditStrings.add(creditString != null ? creditString : "");
            mDescriptionStrings.add(descriptionString != null ? descriptionString : "");
            return this;
        }

        /**
         * Pass the result to the gallery fragment's setArguments before its view is created,
         * because onCreateView reads these four lists.
         */
        public Bundle build()
        {
            Bundle bundle = new Bundle();
            bundle.putStringArrayList(ARG_URI_LIST, mFileUris);
            bundle.putStringArrayList(ARG_NUMBER_LIST, mNumberStrings);
            bundle.putStringArrayList(ARG_CREDIT_LIST, mCreditStrings);
            bundle.putStringArrayList(ARG_DESCRIPTION_LIST, mDescriptionStrings);
            return bundle;
        }
    }

    public static ArgBundleBuilder newArgBundleBuilder()
    {
        return new ArgBundleBuilder();
    }

    /**
     * Factory hook: the adapter creates every page through this method, so overriding it changes
     * the page type for all pages.
     */
    public GalleryPageFragment createGalleryPageFragment() { return new GalleryPageFragment(); }

    public GalleryPageFragment createGalleryPageFragmentWithArguments(String fileUri, String numberString, String creditString, String descriptionString)
    {
        GalleryPageFragment fragment = createGalleryPageFragment();
        // Builds on any arguments the factory already set, so extra keys a subclass put there are
        // kept; only the four gallery keys are written.
        Bundle args = fragment.getArguments();
        if (args == null)
        {
            args = new Bundle();
        }
        args.putString(GalleryPageFragment.ARG_URI, fileUri);
        args.putString(GalleryPageFragment.ARG_NUMBER, numberString);
        args.putString(GalleryPageFragment.ARG_CREDIT, creditString);
        args.putString(GalleryPageFragment.ARG_DESCRIPTION, descriptionString);
        fragment.setArguments(args);
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.gallery_fragment, container, false);


        // The fields must be filled before the adapter is attached, since the pager calls
        // getCount, which reads mFileUris.
        Bundle args = getArguments();
        mFileUris = args.getStringArrayList(ARG_URI_LIST);
        mNumberStrings = args.getStringArrayList(ARG_NUMBER_LIST);
        mCreditStrings = args.getStringArrayList(ARG_CREDIT_LIST);
        mDescriptionStrings = args.getStringArrayList(ARG_DESCRIPTION_LIST);

        mPager = (ViewPager) view.findViewById(R.id.galleryViewPager);
        mPager.setAdapter(new Adapter());

        return view;
    }


    /**
     * Built on the child fragment manager, so the pages belong to this fragment.
     * FragmentStatePagerAdapter can destroy off-screen pages, and a recreated page rebuilds its
     * content from its arguments.
     */
    public class Adapter extends FragmentStatePagerAdapter
    {
         public Adapter()
         {
             super(getChildFragmentManager());
         }

         @Override
         public int getCount()
         {
             // The count follows the URI list alone; the other lists are read at the same
             // positions, so they must be at least as long.
             int count = mFileUris.size();
             return count;
         }

         @Override
         public Fragment getItem(int position)
         {
             // Example: with three pictures, position 1 builds a page from the second URI, number,
             // credit and description.
             return createGalleryPageFragmentWithArguments(mFileUris.get(position), mNumberStrings.get(position), mCreditStrings.get(position), mDescriptionStrings.get(position));
         }
    }
}
