/*
 * Autocomplete adapter over users. A search fetches up to five users by name, rows show each
 * user's display name, and the first-match lookup turns typed text into a user id. The data source
 * is opened and closed around each query.
 */
package com.jalbevo.lss.view.autocomplete;

import android.content.Context;

import com.jalbevo.lss.db.User;
import com.jalbevo.lss.db.UserDataSource;

import java.util.List;

public class UserAutoCompleteAdapter extends BaseAutoCompleteAdapter<User> {

    private final UserDataSource store;

    public UserAutoCompleteAdapter(Context context) {
        super(context);
        store = new UserDataSource(context);
    }


    @Override
    public String getItem(int pos) {
        return resultList.get(pos).getDisplayName();
    }

    @Override
    String valueIdFirstMatch(String searchText) {
        if (searchText == null) {
            return null;
        }

        store.open();
        // Loads every user and keeps the first whose display name equals the text exactly, so
        // "Ann" does not match "ann".
        User result = store.getAllUsers().stream()
                .filter(user -> searchText.equals(user.getDisplayName()))
                .findFirst()
                .orElse(null);
        store.close();
        if (result == null) {
            return "";
        }
        return result.getUserId();
    }

    @Override
    List<User> search(String searchText) {
        store.open();
        List<User> users = store.searchByName(searchText, 5);
        store.close();
        return users;
    }
}
