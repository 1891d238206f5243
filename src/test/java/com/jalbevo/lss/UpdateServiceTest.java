/*
 * Checks what UpdateService stores. After signing in, the test types known names into a user field
 * and a site field. The valueId of each field stays empty until the service has written users and
 * sites locally, then becomes the server id. The test then reads the site and user tables
 * directly. A second test destroys the service at once, then counts requests sent after a pause to
 * see that no notifications poll follows.
 */
package com.jalbevo.lss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.widget.Filterable;
import android.widget.ListAdapter;

import com.jalbevo.lss.db.SiteDataSource;
import com.jalbevo.lss.db.UserDataSource;
import com.jalbevo.lss.service.UpdateService;
import com.jalbevo.lss.view.autocomplete.DelayAutoCompleteTextView;
import com.jalbevo.lss.view.autocomplete.SiteAutoCompleteAdapter;
import com.jalbevo.lss.view.autocomplete.UserAutoCompleteAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class UpdateServiceTest extends AppTest {

    /** A user's or site's field as the forms have it, with the text typed. */
    private static <T extends ListAdapter & Filterable> DelayAutoCompleteTextView field(T adapter, String text) {
        // Built on the test context and never attached to a screen; the adapter alone resolves the
        // typed text to an id.
        DelayAutoCompleteTextView field = new DelayAutoCompleteTextView(context());
        field.setAdapter(adapter);
        field.setText(text);
        return field;
    }

    @Test
    public void theServersUsersAndSitesAreStoredForTheAutocompletes() {
        signIn("officer", "officer123");
        DelayAutoCompleteTextView user = field(new UserAutoCompleteAdapter(context()), "Olivia Tan");
        DelayAutoCompleteTextView site = field(new SiteAutoCompleteAdapter(context()), "Riverside Mall");
        // Before the service runs, the typed names match nothing stored, and valueId is the empty
        // string.
        assertEquals("", user.valueId());
        assertEquals("", site.valueId());

        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class).create().startCommand(0, 0);
        waitFor(() -> "oe1".equals(user.valueId()) && "site2".equals(site.valueId()));
        service.destroy();

        SiteDataSource sites = new SiteDataSource(context());
        sites.open();
        assertArrayEquals(new String[] { "08:00", "08:00" }, sites.shiftDetailsFor("Riverside Mall"));
        // An unknown site gives a two-element array of nulls rather than null or an exception.
        assertArrayEquals(new String[] { null, null }, sites.shiftDetailsFor("Nowhere"));
        sites.close();
        UserDataSource users = new UserDataSource(context());
        users.open();
        assertEquals("OE", users.searchById("oe1").getRole());
        users.close();
    }

    @Test
    public void aStoppedServiceFetchesNothingMore() throws InterruptedException {
        signIn("officer", "officer123");
        Robolectric.buildService(UpdateService.class).create().startCommand(0, 0).destroy();
        // Only requests sent after destroy, during the 1.5 s sleep, are checked for the
        // notifications path.
        int sent = server.requests().size();
        Thread.sleep(1500);
        assertEquals(0, server.requests().stream().skip(sent)
                .filter(request -> request.optString("path").endsWith("v1/user/notifications")).count());
    }
}
