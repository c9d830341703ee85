/*
 * Builds the article-view table of contents: a cover entry, one header per section, and the
 * article rows of at most one expanded section. The adapter keeps the expanded section as a title
 * string. Opening the index or changing the current article sets that title from the current
 * article's "resort" value, and tapping a header toggles it. Each change rebuilds the whole list
 * through reloadContent. Every activity lookup is guarded by an instanceof MOLArticleActivity
 * check, so in any other host the overrides return null, false, or do nothing.
 */
package com.obnomex.epaper.reader;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.p4p.pdfmedia.PdfMedia;

import java.util.ArrayList;
import java.util.List;

public class MOLArticleIndexFragment extends MOLPdfIndexFragment {
    @Override
    protected PdfIndexAdapter createAdapter() {
        return new ArticleIndexAdapter();
    }

    @Override
    protected String getCoverUrl() {
        if (getActivity() instanceof MOLArticleActivity)
            return ((MOLArticleActivity) getActivity()).getCoverUrl();
        return null;
    }

    @Override
    protected boolean isArticleSelected(PdfMedia.PdfArticleJson article) {
        if (article != null && getActivity() instanceof MOLArticleActivity) {
            PdfMedia.PdfArticleJson currentArticle = ((MOLArticleActivity) getActivity()).getCurrentArticle();
            // Matches on getArticleId rather than object identity, so an article object that the
            // activity holds separately from the one in the list still shows as selected when its
            // id matches.
            if (currentArticle != null && currentArticle.getArticleId() == article.getArticleId())
                return true;
        }
        return false;
    }

    @Override
    protected boolean isBeilagePdf() {
        if (getActivity() instanceof MOLArticleActivity)
            return ((MOLArticleActivity) getActivity()).isBeilagePdf();
        return false;
    }

    @Override
    protected void onArticleClicked(PdfMedia.PdfArticleJson article) {
        // Only records the choice and closes the index; the expanded section follows the new
        // article once updateCurrentArticle is called or the fragment resumes.
        if (getActivity() instanceof MOLArticleActivity) {
            ((MOLArticleActivity) getActivity()).setCurrentArticle(article);
            ((MOLArticleActivity) getActivity()).hideIndex();
        }
    }

    @Override
    protected void onRessortClicked(Ressort ressort) {
        if (mAdapter instanceof ArticleIndexAdapter) {
            ArticleIndexAdapter articleIndexAdapter = (ArticleIndexAdapter) mAdapter;
            // Toggles the tapped header: tapping the open section collapses everything, and
            // tapping another one switches to it, so at most one section is open. Both paths
            // rebuild the list.
            if (articleIndexAdapter.isEpanded(ressort))
                articleIndexAdapter.updateExpandedRessort(null);
            else
                articleIndexAdapter.updateExpandedRessort(ressort);
        }
        if (getActivity() instanceof MOLArticleActivity) {
            // Tracking runs after the toggle and labels the event with the activity's current
            // article, not with the section that was tapped.
            BaseApp.get().getGA().trackEvent("buttonClick", "Leseansicht", ressort.getTitle(),
                    ((MOLArticleActivity) getActivity()).getGALabel(((MOLArticleActivity) getActivity()).getCurrentArticle()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // super.onResume has already created the adapter and loaded the list. This second reload
        // expands the current article's section, which overrides any section the user toggled open
        // earlier.
        if (getActivity() instanceof MOLArticleActivity && mAdapter instanceof ArticleIndexAdapter) {
            PdfMedia.PdfArticleJson currentArticle = ((MOLArticleActivity) getActivity()).getCurrentArticle();
            ((ArticleIndexAdapter) mAdapter).updateCurrentArticle(currentArticle);
        }
    }

    /**
     * Called by the activity when the current article changes. Before the first onResume there is
     * no adapter, and the call does nothing.
     */
    public void updateCurrentArticle(PdfMedia.PdfArticleJson pdfArticleJson) {
        if (mAdapter instanceof ArticleIndexAdapter)
            ((ArticleIndexAdapter) mAdapter).updateCurrentArticle(pdfArticleJson);
    }



    protected class ArticleIndexAdapter extends PdfIndexAdapter {
        /**
         * Compared case-insensitively against section titles; null means every section is
         * collapsed.
         */
        protected String mExpandedRessortTitle = null;

        @Override
        protected int getRessortItemLayoutId() {
            return R.layout.article_index_ressort_item;
        }

        @Override
        protected int getArticleItemLayoutId() {
            return R.layout.article_index_article_item;
        }

        @Override
        protected boolean isEpanded(Ressort ressort) {
            // False when either title is null, so a collapsed adapter or an untitled section never
            // reads as expanded.
            return (mExpandedRessortTitle != null && ressort.getTitle() != null && mExpandedRessortTitle.equalsIgnoreCase(ressort.getTitle()));
        }

        /**
         * Item order is the cover URL, then for each page an optional new section header, followed
         * by that page's titled articles when the page's section is expanded. The section carries
         * over to later pages until a new title appears. Example: pages 0 and 1 with resort
         * "Sport", page 2 with "Kultur", expanded "sport" gives cover, Sport, page 0 articles,
         * page 1 articles, Kultur.
         */
        @Override
        public void reloadContent() {
            List<Object> newItems = new ArrayList<>();
            newItems.add(getCoverUrl());
            if (getActivity() instanceof MOLArticleActivity) {
                String lastRessort = null;
                PdfMedia pdfMedia = ((MOLArticleActivity) getActivity()).getPdfMedia();
                if (pdfMedia != null) {
                    for (int iPage = 0; iPage < pdfMedia.getPagesCount(); iPage++) {
                        // Ressort auslesen
                        if (pdfMedia.getMediaForPage(iPage) != null) {
                            for (PdfMedia.PdfMediaItem pdfMediaItem : pdfMedia.getMediaForPage(iPage)) {
                                if (pdfMediaItem instanceof PdfMedia.PdfArticleJson) {
                                    PdfMedia.PdfArticleJson article = (PdfMedia.PdfArticleJson) pdfMediaItem;
                                    // Ressort
                                    String ressortTitle = article.getContent().optString("resort");
                                    // The comparison is case-insensitive, so "Sport" followed by
                                    // "SPORT" produces no second header.
                                    if (ressortTitle != null && !ressortTitle.equalsIgnoreCase(lastRessort)) {
                                        Ressort ressort = new Ressort(ressortTitle, iPage);
                                        newItems.add(ressort);
                                        lastRessort = ressortTitle;
                                        // Stops scanning the page after the first section change,
                                        // so each page adds at most one header.
                                        break;
                                    }
                                }
                            }
                            // Artikel
                            if (mExpandedRessortTitle != null && mExpandedRessortTitle.equalsIgnoreCase(lastRessort)) {
                                for (PdfMedia.PdfMediaItem pdfMediaItem : pdfMedia.getMediaForPage(iPage)) {
                                    if (pdfMediaItem instanceof PdfMedia.PdfArticleJson) {
                                        PdfMedia.PdfArticleJson article = (PdfMedia.PdfArticleJson) pdfMediaItem;
                                        String articleTitle = getTitleForArticle(article);
                                        // Articles whose cleaned title is empty are left out of
                                        // the list.
                                        if (articleTitle != null && articleTitle.length() > 0) {
                                            newItems.add(article);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            mObjects = newItems;
            notifyDataSetChanged();
        }

        public void updateCurrentArticle(PdfMedia.PdfArticleJson pdfArticleJson) {
            // Reads the section through getContent("resort"), while reloadContent reads it with
            // optString on the content object. The two values are only ever compared
            // case-insensitively.
            if (pdfArticleJson != null)
                mExpandedRessortTitle = pdfArticleJson.getContent("resort");
            else
                mExpandedRessortTitle = null;
            reloadContent();
        }

        public void updateExpandedRessort(Ressort ressort) {
            if (ressort != null)
                mExpandedRessortTitle = ressort.getTitle();
            else
                mExpandedRessortTitle = null;
            reloadContent();
        }


    }


}
