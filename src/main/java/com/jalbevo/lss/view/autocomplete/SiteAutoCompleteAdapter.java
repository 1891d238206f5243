/*
 * Autocomplete adapter over site names. A search returns up to five matching names from
 * SiteDataSource, and the first-match lookup turns an exact typed name into its site id. The data
 * source is opened and closed around each single query.
 */
package com.jalbevo.lss.view.autocomplete;

import android.content.Context;

import com.jalbevo.lss.db.SiteDataSource;

import java.util.List;

public class SiteAutoCompleteAdapter extends BaseAutoCompleteAdapter<String> {

    private final SiteDataSource store;

    public SiteAutoCompleteAdapter(Context context) {
        super(context);
        store = new SiteDataSource(context);
    }

    @Override
    public String getItem(int pos) {
        return resultList.get(pos);
    }

    @Override
    String valueIdFirstMatch(String searchText) {
        // A null term returns null, unlike the empty string returned when no id is found.
        if (searchText == null) {
            return null;
        }

        store.open();
        String id = store.idFor(searchText);
        store.close();
        if (id == null) {
            return "";
        }
        return id;
    }

    @Override
    List<String> search(String searchText) {
        store.open();
        List<String> names = store.searchByName(searchText, 5);
        store.close();
        return names;
    }
}
