/*
 * Swaps the screen between the fragment container and a progress view, shows a tapped bitmap full
 * size until it is tapped again, and sends a form's data to the server off the main thread. A
 * submission is sent by FormSubmit on the thread pool. HttpUtils.handleResponse then hands the
 * result to the form's onSubmitSuccess or onSubmitFailure. Subclasses must set fragment whenever
 * they change what R.id.fragment shows, because onFormSubmitStart casts it to BaseFormFragment.
 */
package com.jalbevo.lss;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.jalbevo.lss.fragment.BaseFragment;
import com.jalbevo.lss.fragment.form.BaseFormFragment;
import com.jalbevo.lss.fragment.form.IncidentReportFragment;
import com.jalbevo.lss.utils.HttpUtils;
import com.jalbevo.lss.utils.SessionUtils;
import com.jalbevo.lss.webservice.FormSubmit;

/**
 * What MainActivity and ConfirmActivity share as hosts of the forms: the progress view, the zoomed
 * image and the form submission. Their layouts hold R.id.fragment, R.id.progress and R.id.zoom.
 */
abstract class BaseActivity extends AppCompatActivity implements BaseFragment.ImageClickListener,
		BaseFragment.ViewCompleteListener, IncidentReportFragment.IncidentReportSubmitListener,
		BaseFormFragment.ConfirmListener {

	/** The fragment shown last in R.id.fragment. */
	protected BaseFragment fragment;

	private void showProgress( boolean show )
	{
		// The two views always get opposite visibilities, so only one of them is on screen at a
		// time.
		findViewById( R.id.fragment ).setVisibility( show ? View.GONE : View.VISIBLE );
		findViewById( R.id.progress ).setVisibility( show ? View.VISIBLE : View.GONE );
	}

	@Override
	public void onProcessStart()
	{
		showProgress( true );
	}

	@Override
	public void onProcessComplete()
	{
		showProgress( false );
	}

	@Override
	public void zoom( Bitmap bitmap )
	{
		ImageView zoom = findViewById( R.id.zoom );
		zoom.setImageBitmap( bitmap );
		// The click listener is set again on each zoom, and a tap on the enlarged image hides it
		// through shrink.
		zoom.setOnClickListener( view -> shrink() );
		zoom.setVisibility( View.VISIBLE );
	}

	@Override
	public void shrink()
	{
		findViewById( R.id.zoom ).setVisibility( View.GONE );
	}

	@Override
	public void onFormSubmitStart( String data, String endpoint )
	{
		// The form is captured when the submit starts, so the response reaches the fragment that
		// sent it even if fragment changes meanwhile. If the current fragment is not a
		// BaseFormFragment, this cast throws ClassCastException.
		BaseFormFragment form = (BaseFormFragment) fragment;
		new FormSubmit( data, endpoint, SessionUtils.getUser( this ), this,
				result -> HttpUtils.handleResponse( result, form::onSubmitSuccess, form::onSubmitFailure ) )
				.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
	}

	@Override
	public void onFormSubmitFailure()
	{
		//Stays on the form
	}
}
