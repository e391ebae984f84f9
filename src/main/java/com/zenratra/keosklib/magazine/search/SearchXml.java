package com.zenratra.keosklib.magazine.search;

import com.zenratra.keosklib.AsyncTaskThreadPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Searches the page text map in the background and returns one result per matching page, sorted by
 * page number.
 */
public class SearchXml extends AsyncTaskThreadPool<Object, Void, List<SearchItem>> {
	
	private final List<SearchItem> mSearchResultsList = new ArrayList<>();
	
	private Map<Integer, String> mPageTexts;


	private List<ResultContainer> findIndexesForKeyword(String aKeyword, String aSearchString) {
		Pattern pattern;
		Matcher matcher;

		// The keyword is quoted, case-insensitive and word-bounded: "cat" matches "Cat." but not
		// "catalog".
		pattern = Pattern.compile("\\b" + Pattern.quote(aKeyword) + "\\b", Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(aSearchString);
		List<ResultContainer> container = new ArrayList<>();

		while (matcher.find()) {
			container.add(new ResultContainer(matcher.start(), matcher.end()));
		}			
	    return container;
	}
	
	private void searchXmlContent(final TextXmlMap aContent, final String aStringToSearch) {
		try {
			mPageTexts = aContent.getMap();

			for (int pageNumber : mPageTexts.keySet()){
		    	final String pageText = mPageTexts.get(pageNumber);
		    	// Pages with no text are skipped.
		    	if (pageText == null)
		    		continue;

		    	List<ResultContainer> indexes = findIndexesForKeyword(aStringToSearch, pageText);
							
				if (indexes.size() > 0){						
					// The snippet spans about 60 characters either side of the first match, cut at
					// spaces. For a match at 100..105, the left edge is the first space from 40
					// and the right edge the last space at or before 165. A negative start is
					// searched from 0. An edge that would cut into the match, or a left one with no
					// space before the match, stays at the match, so the match is always inside the
					// snippet.
					int snippetStart = pageText.indexOf(" ", (indexes.get(0).getStart() - 60 ));
					if (snippetStart < 0 || snippetStart > indexes.get(0).getStart()) snippetStart = indexes.get(0).getStart();
					int snippetEnd = Math.max(pageText.lastIndexOf(" ", (indexes.get(0).getEnd() + 60 )), indexes.get(0).getEnd());
					
					// Each match, word-bounded as in the search, is highlighted as it is written on
					// the page ($0), so the highlight keeps the page's own casing.
					String searchReturn = "..." + pageText.substring(snippetStart, snippetEnd).replaceAll("(?i)\\b" + Pattern.quote(aStringToSearch) + "\\b", 
							"<font color='#0197cf'>$0</font>") + "...";
					

					mSearchResultsList.add(new SearchItem("page_" + pageNumber,
							pageNumber,
							indexes.size(),
							searchReturn));
				}			            
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}  


	@Override
	protected List<SearchItem> doInBackground(Object... params) {
		final TextXmlMap content = (TextXmlMap)params[0];
		final String stringToSearch = (String)params[1];
		searchXmlContent(content, stringToSearch);
		// Sorting is needed because the map's key order is not guaranteed to follow page numbers.
		Collections.sort(mSearchResultsList, new Comparator<SearchItem>(){
			@Override
			public int compare(SearchItem s1,SearchItem s2) {
		    	return s1.getPageNumber().compareTo(s2.getPageNumber());
		    }
		}); 
		return mSearchResultsList;
	}
}
