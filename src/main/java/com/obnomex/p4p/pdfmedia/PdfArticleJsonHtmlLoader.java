/*
 * Builds one article's HTML page from an HTML template and loads it into a WebView. The
 * constructor reads index.html from the template directory, or template.html if index.html is
 * absent, and points the base-URL placeholder at that directory. It then records every {{key}}
 * placeholder in the template. An Article fills each placeholder with a value from a
 * PdfArticleJsonHtmlContentProvider and keeps a copy with a font-size style added. loadToWebView
 * reuses Articles cached under the provider's unique key.
 */
package com.obnomex.p4p.pdfmedia;

import android.util.Log;
import android.webkit.WebView;

import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.util.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfArticleJsonHtmlLoader {
    public static final String TEMPLATE_FILE_NAME_INDEX = "index.html";
    public static final String TEMPLATE_FILE_NAME="template.html";
    /**
     * The %1$s argument receives one entry of mFontSizes; because the text ends in </html>,
     * substituting it for "</html>" keeps the document closed.
     */
    public static final String TEMPLATE_FONT_SIZE="<style type='text/css'>body { font-size:%1$s; }</style></html>";
    /**
     * Matches a double-brace placeholder whose inner text has no angle or curly brackets, e.g.
     * "{{title}}" or "{{AV_TEMPLATE_BASE_URL}}".
     */
    public static final String TEMPLATE_PARAM_REGEX="\\{\\{[^<>{}]*\\}\\}";
    public static final String TEMPLATE_PARAM_BLOCK_REGEX="\\{\\{%1$s\\}\\}";

    public static final String TEMPLATE_IMAGE="{{image}}";
    /**
     * Matches an img tag whose src is exactly "{{image}}", plus any text up to a closing </img> on
     * the same line, since '.' does not cross line breaks here.
     */
    public static final String TEMPLATE_IMAGE_P_REGEX="<img[^<>]*src=\"\\{\\{image\\}\\}\"[^<>]*>(.*</img>)?";

    private static final String LOG_TAG=PdfArticleJsonHtmlLoader.class.getSimpleName();

    //params
    protected File mTemplateDir;
    protected File mTemplateFile;
    protected File mPdfMediaDir;
    protected String  mPathToTemplate;
    protected String  mPathToPdfMediaDir;

    protected String mTemplateHtml;
    protected String[] mFontSizes;
    /**
     * Fallback values for keys the provider answers with null; a key mapped to null yields an
     * empty string.
     */
    private HashMap<String, String> customTagHashMap=null;
    public void setCustomTagHashMap(HashMap<String, String> customTagHashMap)
    {
        this.customTagHashMap = customTagHashMap;
    }
    public void setTemplateHtml(String templateHtml)
    {
        this.mTemplateHtml = templateHtml;
    }
    //intern
    protected List<TemplateBlock> mTemplateHtmlBlocks;
    protected String mImgTemplateHtml;
    protected Pattern mBlockPattern=null;
    protected int mCurrFontSize=0;
    /**
     * Articles keyed by PdfArticleJsonHtmlContentProvider.getUniqueKey(), filled by loadToWebView.
     */
    protected HashMap<Object, Article> mArticlesCache=new HashMap<>();;

    /**
     * One occurrence of a {{key}} placeholder found in the template.
     */
    class TemplateBlock{
        String jsonKey;
        String htmlKey;
        String htmlBlockRegex;


        TemplateBlock(Matcher matcher){
            htmlKey=matcher.toMatchResult().group();
            // Drops the two braces on each side, so "{{title}}" gives jsonKey "title".
            jsonKey=htmlKey.substring(2,htmlKey.length()-2);
            // For "title" this yields the regex \{\{title\}\}, which matches that placeholder
            // literally.
            htmlBlockRegex=String.format(TEMPLATE_PARAM_BLOCK_REGEX, jsonKey);
        }


        @Override
        public String toString(){
            return "Block [jsonKey="+jsonKey+", htmlKey="+htmlKey+", htmlBlockRegex="+htmlBlockRegex+"]";
        }
    }

    /**
     * Supplies the value for each placeholder key and the identity under which the built Article
     * is cached.
     */
    public interface PdfArticleJsonHtmlContentProvider {
        public String getContent(String uniqueKey);
        public Object getUniqueKey();
    }

    public PdfArticleJsonHtmlLoader(File templateDir, File pdfMediaDir, String[] fontSizes, int currFontSize){
        mTemplateDir=templateDir;

        // The trailing slash lets relative template references resolve inside the directory.
        mPathToTemplate ="file://"+ mTemplateDir.getAbsolutePath()+"/";

        mTemplateFile=new File(mTemplateDir, TEMPLATE_FILE_NAME_INDEX);
        if(!mTemplateFile.exists()) mTemplateFile=new File(mTemplateDir, TEMPLATE_FILE_NAME);

        mPdfMediaDir= pdfMediaDir;
        mPathToPdfMediaDir="file://"+mPdfMediaDir.getAbsolutePath()+"/";
        mFontSizes= fontSizes;
        mCurrFontSize= currFontSize;

        mTemplateHtml = TextUtils.loadTextFile(mTemplateFile);

       mTemplateHtml = mTemplateHtml.replace("{{AV_TEMPLATE_BASE_URL}}/",mPathToTemplate);
        // Blocks are extracted here once, after the base-URL placeholder has already been
        // substituted away.
        mTemplateHtmlBlocks=extractBlocks(mTemplateHtml);

        mImgTemplateHtml="<img style=\"width: 100%%;max-height: 100%%\" src=\"%1$s\"/>";
    }


    /**
     * Compiles the pattern on first use. It returns one block per match in document order, so a
     * key that appears twice yields two blocks.
     */
    public List<TemplateBlock> extractBlocks(String templateHtml){
        if(mBlockPattern==null) mBlockPattern=Pattern.compile(TEMPLATE_PARAM_REGEX);

        Matcher matcher= mBlockPattern.matcher(templateHtml);
        List<TemplateBlock> blocks=new ArrayList<>();

        while (matcher.find()){
            TemplateBlock block=new TemplateBlock(matcher);
            blocks.add(block);
        }

        return blocks;
    }






    /**
     * Holds the filled HTML and a variant with the font-size style, built from the loader's
     * template and blocks.
     */
    public class Article{
        protected String mHtml;
        protected String mHtmlWithFontSize;
        protected int mFontSizeUsed=-1;

        public Article(PdfArticleJsonHtmlContentProvider provider){
            mHtml= mTemplateHtml;


            // String.replace swaps every occurrence, so a repeated key is filled by its first
            // block and later blocks find nothing left to replace.
            for(int i = 0; i< mTemplateHtmlBlocks.size(); i++){
                TemplateBlock block= mTemplateHtmlBlocks.get(i);

                String content=provider.getContent(block.jsonKey);

                if(block.htmlKey.equals(TEMPLATE_IMAGE)){
                    // without a usable image the whole img tag is dropped
                    if(content==null || content.isEmpty()){
                        // Without a usable image, every img tag pointing at {{image}} is removed.
                        mHtml=mHtml.replaceAll(TEMPLATE_IMAGE_P_REGEX, "");
                    }
                    else{
                        // Remote and inline data URLs are inserted unchanged.
                        if(content.startsWith("http://") || content.startsWith("https://") || content.startsWith("data:image")){
                            mHtml=mHtml.replace(block.htmlKey, content);
                        }
                        else{
                            File imgFile = new File(mPdfMediaDir, content);
                            if(imgFile.exists()){
                                content="file://"+imgFile.getAbsolutePath();
                                mHtml=mHtml.replace(block.htmlKey, content);
                            }
                            else mHtml=mHtml.replaceAll(TEMPLATE_IMAGE_P_REGEX, "");
                        }
                    }
                }

                else{
                    // Only null triggers the custom-tag fallback; an empty string simply replaces
                    // the placeholder with nothing.
                    if(content==null){
                        if (customTagHashMap!=null && customTagHashMap.containsKey(block.jsonKey)) {
                            // quoteReplacement keeps '$' and '\' in the fallback value literal in
                            // replaceAll.
                            mHtml = mHtml.replaceAll(String.format(TEMPLATE_PARAM_BLOCK_REGEX, block.jsonKey),Matcher.quoteReplacement(customTagHashMap.get(block.jsonKey)!=null? customTagHashMap.get(block.jsonKey):""));
                        }
                        else{
                            mHtml=mHtml.replaceAll(block.htmlBlockRegex, "");
                        }

                    }
                    else{
                        mHtml=mHtml.replace(block.htmlKey, content);
                    }

                }
            }

            // Builds the font-size variant right away, so getHtml(true) is non-null once
            // construction succeeds.
            setFontSize(mCurrFontSize);

        }


        public String getHtml(boolean useFontSize){
            if(useFontSize) return mHtmlWithFontSize;
            else return mHtml;
        }

        public void setFontSize(int fontSize){
            if(mFontSizeUsed==fontSize && mHtmlWithFontSize!=null) return;
            // Inserts the style before every "</html>". The index must lie within mFontSizes; e.g.
            // with {"14px","18px"} and index 1 the body font size becomes 18px.
            mHtmlWithFontSize= mHtml.replace("</html>", String.format(TEMPLATE_FONT_SIZE, mFontSizes[fontSize]));
            mFontSizeUsed=fontSize;
            // Also updates the loader-wide size, so Articles built later start with it.
            mCurrFontSize=fontSize;
        }

    }

    public Article getCachedArticleByUniqueId(Object uniqueKey)
    {
        Article article = mArticlesCache.get(uniqueKey);
        return article;
    }


    public File getPdfMediaDir() {
        return mPdfMediaDir;
    }
    public String getTemplateHtml(){
        return mTemplateHtml;
    }

    /**
     * Gets or creates the cached Article, applies the font index, and loads its styled HTML when
     * webView is non-null. Any throwable is logged and returns null.
     */
    public Article loadToWebView(PdfArticleJsonHtmlContentProvider provider, WebView webView, int fontSizeIdx){
        try{
            Article article = mArticlesCache.get(provider.getUniqueKey());
            if (article == null) {
                article = new Article(provider);
                mArticlesCache.put(provider.getUniqueKey(), article);
            }
            article.setFontSize(fontSizeIdx);
            // base URL against which relative references in the html are resolved
            String path = mPathToPdfMediaDir;
            // The static flag chooses whether relative references resolve against the template
            // directory or the media directory.
            if(PdfArticleViewActivity.USE_HTML_TEMPLATE_DIR_AS_BASE_URL)
                path = mPathToTemplate;

            if (webView != null)
                webView.loadDataWithBaseURL(path, article.getHtml(true), "text/html", "utf-8", null);
            return article;
        }
        catch (Throwable e){
            Log.d(LOG_TAG, "loadToWebView ERROR", e);
            return null;
        }
    }


}
