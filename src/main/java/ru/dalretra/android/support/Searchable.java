package ru.dalretra.android.support;

import android.content.ContentProvider;

/**
 * Receives the search requests of a ToolbarActivity and provides its suggestions.
 */
public interface Searchable {
    void onSearchDismiss();

    void onSearchSelect(Long id);

    boolean onSearchRequested();

    ContentProvider getSuggestProvider();
}
