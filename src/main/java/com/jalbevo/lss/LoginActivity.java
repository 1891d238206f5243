/*
 * Launching with a stored user goes straight to TrackerActivity. Otherwise the form appears and
 * SitesTask refreshes the local site table, from which the site field takes its suggestions.
 * Sign-in checks the fields first. It then hides the form behind the progress view while LoginTask
 * calls UserService.loginToServer off the main thread. On success the tracker opens as a fresh
 * task, and on failure the password field shows an error.
 */
package com.jalbevo.lss;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalbevo.lss.db.SiteDataSource;
import com.jalbevo.lss.service.UserService;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.HttpUtils;
import com.jalbevo.lss.utils.JsonUtils;
import com.jalbevo.lss.utils.SessionUtils;
import com.jalbevo.lss.view.autocomplete.DelayAutoCompleteTextView;
import com.jalbevo.lss.view.autocomplete.SiteAutoCompleteAdapter;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sign-in screen and the app's launcher. A stored session goes on to the tracker at once.
 */
public class LoginActivity extends AppCompatActivity {

	private EditText userName;
	private EditText password;
	private DelayAutoCompleteTextView site;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// startTrackerActivity finishes this activity, and the return skips the layout entirely.
		if( null != SessionUtils.getUser( this ) )
		{
			startTrackerActivity();
			return;
		}
		setContentView( R.layout.activity_login );
		userName = findViewById( R.id.user_name );
		password = findViewById( R.id.password );
		site = findViewById( R.id.site_name );
		site.setAdapter( new SiteAutoCompleteAdapter( this ) );
		findViewById( R.id.sign_in ).setOnClickListener( view -> attemptLogin() );
		new SitesTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
	}

	/**
	 * Empty fields and an unknown site are shown on their field; otherwise signs in off the main
	 * thread.
	 */
	private void attemptLogin()
	{
		String name = userName.getText().toString();
		String pwd = password.getText().toString();
		String siteName = site.getText().toString();
		// An empty valueId counts as a site that was not picked from the suggestions, even when
		// text was typed.
		String siteId = site.valueId();
		// Only the first empty field, checked in the order name, password, site, is flagged. For
		// example, a filled name with an empty password focuses the password and leaves the site
		// unchecked.
		TextView focus = name.isEmpty() ? userName : pwd.isEmpty() ? password : siteId.isEmpty() ? site : null;
		if( null != focus )
		{
			focus.setError( focus == site ? "Enter a valid Site" : "This field is required" );
			focus.requestFocus();
			return;
		}
		showProgress( true );
		new LoginTask( name, pwd, siteName, siteId ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
	}

	private void showProgress( boolean show )
	{
		findViewById( R.id.login_form ).setVisibility( show ? View.GONE : View.VISIBLE );
		findViewById( R.id.login_progress ).setVisibility( show ? View.VISIBLE : View.GONE );
	}

	private void startTrackerActivity()
	{
		Intent start = new Intent( getApplicationContext(), TrackerActivity.class );
		// Clearing the task means Back from the tracker cannot return to this screen.
		start.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
		startActivity( start );
		finish();
	}

	/**
	 * Loads the site names that the site field offers.
	 */
	private class SitesTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground( Void... params )
		{
			// The site list is requested with a null user, because no session exists yet.
			Map<String, String> result = HttpUtils.getRequest( Constants.EndPoints.SITE_NAMES_URL, null );
			String response = result.get( Constants.RESULT );
			if( Constants.SUCCESS.equals( result.get( Constants.STATUS ) ) && JsonUtils.isSuccess( response ) )
			{
				JSONArray sites = JsonUtils.parseJson( response ).optJSONArray( "data" );
				SiteDataSource store = new SiteDataSource( LoginActivity.this );
				store.open();
				// Old rows are deleted only after a successful response, so a failed request keeps
				// the previous list. A success replaces the whole table.
				store.deleteSites();
				// When "data" is missing, sites is null, so the loop adds nothing and the table
				// ends up empty.
				for( int i = 0; null != sites && i < sites.length(); i++ )
				{
					JSONObject entry = sites.optJSONObject( i );
					store.saveSite( entry.optString( "_id" ), entry.optString( "siteName" ) );
				}
				store.close();
			}
			return null;
		}
	}

	private class LoginTask extends AsyncTask<Void, Void, Boolean> {

		private final String name, pwd, siteName, siteId;

		LoginTask( String name, String pwd, String siteName, String siteId )
		{
			this.name = name;
			this.pwd = pwd;
			this.siteName = siteName;
			this.siteId = siteId;
		}

		@Override
		protected Boolean doInBackground( Void... params )
		{
			return UserService.loginToServer( LoginActivity.this, name, pwd, siteName, siteId );
		}

		@Override
		protected void onPostExecute( Boolean success )
		{
			// The progress view is hidden on both outcomes, so the form is back for a retry.
			showProgress( false );
			if( success )
			{
				startTrackerActivity();
			}
			else
			{
				password.setError( Constants.INVALID_CREDENTIALS );
				password.requestFocus();
			}
		}
	}
}
