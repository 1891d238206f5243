/*
 * Fills the selection list from UserService.userSettings for the session user's role, which
 * requires a stored session user at view creation.
 */
package com.jalbevo.lss.fragment.selection;

import com.jalbevo.lss.db.User;
import com.jalbevo.lss.service.UserService;
import com.jalbevo.lss.utils.SessionUtils;

import java.util.List;

public class SettingsFragment extends BaseSelectFragment {

    @Override
    protected List<String> itemsToDisplay() {
        final User user = SessionUtils.getUser(getContext());
        return UserService.userSettings(user.getRole());
    }
}
