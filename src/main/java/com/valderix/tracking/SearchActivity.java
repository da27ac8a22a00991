package com.valderix.tracking;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.util.Log;

import com.valderix.tracking.content.SearchSuggestionProvider;

public class SearchActivity extends Activity {

	private static final String TAG = SearchActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "intent deliveyed");
		setContentView(R.layout.search_activity);
		
		Intent intent = getIntent();

		if (intent.getAction().equals(Intent.ACTION_SEARCH)) {
			// The authority and mode must match how the suggestion provider is set up, or the
			// saved queries will not show up as suggestions.
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
					this,
					SearchSuggestionProvider.AUTHORITY,
					SearchSuggestionProvider.DATABASE_MODE_QUERIES);
			String query = intent.getStringExtra(SearchManager.QUERY);
			// Stores the query with no second line of suggestion text.
			suggestions.saveRecentQuery(query, null);
		}

	}

}
