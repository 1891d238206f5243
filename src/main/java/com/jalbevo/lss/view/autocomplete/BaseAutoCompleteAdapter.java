package com.jalbevo.lss.view.autocomplete;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.jalbevo.lss.utils.ViewUtils;

import java.util.Collections;
import java.util.List;

/**
 * Holds the latest results for an autocomplete dropdown. Subclasses supply search and the display
 * text; rows are plain text views.
 */
abstract class BaseAutoCompleteAdapter<E> extends BaseAdapter implements Filterable {

    private final Context context;
    /**
     * Starts empty so getCount is 0 before the first search. It is only replaced in
     * publishResults, on the UI thread.
     */
    List<E> resultList = Collections.emptyList();

    BaseAutoCompleteAdapter(Context context) {
        this.context = context;
    }

    /**
     * Searches for E objects that match a specific 'term'.
     *
     * @param searchTerm The term to search against.
     * @return A collection of E objects that match the specified 'term'.
     */
    abstract List<E> search(final String searchTerm);

    /**
     * Returns the display text of the result at the given position.
     *
     * @return A string representation of the E object.
     */
    public abstract String getItem(int position);

    /**
     * Returns the valueId of an object that can be resolved by searching
     * using the specified string.
     *
     * @param searchTerm The term to search against.
     * @return The valueId of an object, or an empty string if no object
     * could be found.
     */
    abstract String valueIdFirstMatch(String searchTerm);

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids are not stable across result sets.
        return position;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        return ViewUtils.textView(context, getItem(pos));
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // For null or empty input, values stays null. publishResults then invalidates the
                // list and keeps the old results.
                if (constraint != null && constraint.length() > 0) {
                    List<E> results = search(constraint.toString());

                    // Assign the data to the FilterResults
                    filterResults.values = results;
                    filterResults.count = results.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                if (results != null && results.values != null) {
                    // The unchecked cast holds because performFiltering only ever stores a List<E>
                    // from search().
                    resultList = (List<E>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
