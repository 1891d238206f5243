/*
 * The intent carries a notification id, an item id and an item name. onCreate shows the item's
 * form, and once that view exists onFragmentViewComplete starts ReportTask, which fills the form
 * from the server and hides its submit button. The confirm button passes the action to the form,
 * and onConfirm then approves the notification and finishes on success. openAfterActionReview
 * swaps in the After Action Review form. After that form submits, onFormSubmitSuccess approves the
 * same notification. The report field, filled by ReportTask, feeds the review's prefill. The
 * incident field, once set, makes later view completions prefill the form instead of fetching.
 */
package com.jalbevo.lss;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;

import com.jalbevo.lss.fragment.BaseFragment;
import com.jalbevo.lss.fragment.form.BaseFormFragment;
import com.jalbevo.lss.fragment.notification.ReportsFragment;
import com.jalbevo.lss.item.Item;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.HttpUtils;
import com.jalbevo.lss.utils.JsonUtils;
import com.jalbevo.lss.utils.LoggerUtils;
import com.jalbevo.lss.utils.SessionUtils;
import com.jalbevo.lss.webservice.NotificationApproval;

import java.util.Map;

import org.json.JSONObject;

/**
 * Review of a submitted report, opened from its notification: shows the report read-only and
 * acknowledges the notification on confirm. An incident report without an After Action Review
 * gets one written here first. A push message of any other type is handed over to MainActivity,
 * which opens the notification list that holds it.
 */
public class ConfirmActivity extends BaseActivity {

	private static final String TAG = "ConfirmActivity";

	private String notificationId;
	private String itemId;
	private JSONObject report;
	private JSONObject incident;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		Intent intent = getIntent();
		String itemName = intent.getStringExtra( "itemName" );
		// A name outside the report types is forwarded to MainActivity, and the return comes
		// before setContentView, so this activity never inflates a layout for it.
		if( !ReportsFragment.ITEM_TYPES.contains( itemName ) )
		{
			startActivity( new Intent( this, MainActivity.class ).putExtra( "itemName", itemName ) );
			finish();
			return;
		}
		setContentView( R.layout.activity_confirm );
		notificationId = intent.getStringExtra( "id" );
		itemId = intent.getStringExtra( "itemId" );
		// get() throws NoSuchElementException if the name resolves to no Item.
		Item item = Item.from( itemName ).get();
		setTitle( item.itemName() );
		// The cast requires the item's fragment to be a BaseFormFragment.
		findViewById( R.id.confirm ).setOnClickListener( view -> ( (BaseFormFragment) fragment ).onConfirmStart() );
		show( item.fragment() );
	}

	private void show( BaseFragment shown )
	{
		// fragment is assigned before the transaction, so callbacks that arrive while it commits,
		// and BaseActivity's submit, already see the new form.
		fragment = shown;
		getSupportFragmentManager().beginTransaction().replace( R.id.fragment, shown ).commit();
	}

	/**
	 * Inherited Methods
	 */
	@Override
	public void onFragmentViewComplete( @NonNull View view )
	{
		// incident stays null until openAfterActionReview runs, so the report form fetches its
		// data. The review form is filled from the prepared JSON instead.
		if( null == incident )
		{
			// fetchReport turns itemId into the URL that the task requests.
			new ReportTask( ( (BaseFormFragment) fragment ).fetchReport( itemId ) ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
		}
		else
		{
			fragment.update( incident );
		}
	}

	@Override
	public void openAfterActionReview()
	{
		// The prefill needs report, which only a successful ReportTask sets. Keys missing from the
		// report become empty strings through optString.
		incident = new JSONObject();
		JsonUtils.putValue( incident, "incidentReportId", itemId );
		JsonUtils.putValue( incident, "reportNo", report.optString( "reportNo" ) );
		JsonUtils.putValue( incident, "description", report.optString( "incidentDescription" ) );
		// The confirm button is hidden because the review form's own submit ends in
		// onFormSubmitSuccess, which approves the notification.
		findViewById( R.id.confirm ).setVisibility( View.GONE );
		setTitle( Item.AFTER_ACTION_REVIEW.itemName() );
		show( Item.AFTER_ACTION_REVIEW.fragment() );
	}

	@Override
	public void onConfirm()
	{
		// Success finishes the activity, while a failure shows a popup and leaves the current form
		// on screen.
		onProcessStart();
		new NotificationApproval( TAG, notificationId, SessionUtils.getUser( this ), result -> {
			onProcessComplete();
			HttpUtils.handleResponse( result, message -> finish(), message -> fragment.failurePopup( message, null ) );
		} ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
	}

	@Override
	public void onFormSubmitSuccess()
	{
		onConfirm();
	}

	@Override
	public void onProcessFailure()
	{
		// A failed fetch, through its popup's dismissal, closes the activity rather than show an
		// empty form.
		finish();
	}

	/**
	 * Fetches the submitted report and shows it read-only.
	 */
	private class ReportTask extends AsyncTask<Void, Void, Map<String, String>> {

		private final String url;

		ReportTask( String url )
		{
			this.url = url;
		}

		@Override
		public void onPreExecute()
		{
			onProcessStart();
		}

		@Override
		protected Map<String, String> doInBackground( Void... params )
		{
			return HttpUtils.getRequest( url, SessionUtils.getUser( ConfirmActivity.this ) );
		}

		@Override
		protected void onPostExecute( Map<String, String> result )
		{
			onProcessComplete();
			String response = result.get( Constants.RESULT );
			// Both the transport status and the JSON success flag must hold. Either one failing
			// goes to the error popup.
			if( Constants.SUCCESS.equals( result.get( Constants.STATUS ) ) && JsonUtils.isSuccess( response ) )
			{
				try
				{
					// The "data" object is kept in report so that openAfterActionReview can read
					// reportNo and incidentDescription from it later.
					report = JsonUtils.parseJson( response ).getJSONObject( "data" );
					( (BaseFormFragment) fragment ).updateForm( report, false );
					// The submit button is hidden because the fetched report is only reviewed
					// here, not sent again.
					fragment.getView().findViewById( R.id.submit ).setVisibility( View.GONE );
				}
				catch( Exception e )
				{
					// A parse or update error is only logged. No popup appears, and the form stays
					// as it was.
					LoggerUtils.log( TAG, e );
					Log.e( TAG, "Showing the report", e );
				}
			}
			else
			{
				fragment.failurePopup( JsonUtils.getError( response ), dialog -> onProcessFailure() );
			}
		}
	}
}
