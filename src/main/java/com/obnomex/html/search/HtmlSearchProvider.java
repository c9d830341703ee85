/*
 * Runs one phrase search at a time on a single background thread and reports progress through EV
 * events. startSearch replaces the current phrase and queues a task that posts a started event,
 * calls the subclass's runSearch with the lowercased phrase, and then posts a stopped event.
 * Subclasses call postResult for each hit and poll isSearchCancelled to notice that stopSearch or
 * a newer startSearch has replaced their phrase.
 */
package com.obnomex.html.search;

import com.obnomex.events.EV;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class HtmlSearchProvider {
	
	public static final String EV_HTML_SEARCH_STARTED="eventHtmlSearchStarted"; // posted when a search starts
	public static final String EV_HTML_SEARCH_STOPPED="eventHtmlSearchStopped"; // posted when a search stops
	public static final String EV_HTML_SEARCH_RESULTS="eventHtmlSearchResults"; // results will be posted on this event
	
	protected Executor mSearchTaskExecutor=Executors.newSingleThreadExecutor(); // ensures that multiple searches run one after the other
	protected String mCurrPhrase;
	protected List<HtmlSearchResultItem> mCurrResults;
	
	/**
	 * Example: after startSearch("Foo") the task checks "foo", which matches "Foo" ignoring case.
	 * After stopSearch sets the phrase to null, the same check returns true.
	 */
	protected boolean isSearchCancelled(String phrase) {
		if (phrase==null) return true;
		return !phrase.equalsIgnoreCase(mCurrPhrase);
	}
	
	protected abstract void runSearch(String phrase);
	/**
	 * Each post passes the whole result list collected so far, earlier hits included.
	 */
	protected synchronized void postResult(HtmlSearchResultItem res){ 
		mCurrResults.add(res);
		EV.post(EV_HTML_SEARCH_RESULTS,mCurrResults);
	}

	
	public synchronized void startSearch(final String phrase) {
		stopSearch();
		final String lowerPhrase=phrase.toLowerCase();
		mCurrResults=new ArrayList<HtmlSearchResultItem>();
		mCurrPhrase=phrase;
		mSearchTaskExecutor.execute(new Runnable (){

			@Override
			public void run() {
				EV.post(EV_HTML_SEARCH_STARTED, phrase);
				try{ runSearch(lowerPhrase);}catch (Throwable t){}
				EV.post(EV_HTML_SEARCH_STOPPED, phrase);
			}
			
		});
	}
	

	public synchronized void stopSearch() {
		if (mCurrPhrase!=null)EV.post(EV_HTML_SEARCH_STOPPED, mCurrPhrase);
		mCurrPhrase=null;
	}
	
	public abstract boolean jumpToResult(HtmlSearchResultItem res);
	
	public interface HtmlSearchResultItem {
		public String getSearchPhrase();
		public String getFoundTextPart();
		public String getPageTitle();
		public long getUniqueId();
	}
	
}
