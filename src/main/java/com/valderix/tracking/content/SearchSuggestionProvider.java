/*
 * Provides recent-query search suggestions. The constructor registers the authority with
 * DATABASE_MODE_QUERIES, which stores only the query text, with no second line.
 */
package com.valderix.tracking.content;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider
{
    public final static String AUTHORITY = "com.valderix.tracking.provider.SearchSuggestionProvider";
    
    public SearchSuggestionProvider(){
        setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
    }
    
    
}
