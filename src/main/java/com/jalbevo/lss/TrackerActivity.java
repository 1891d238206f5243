/*
 * Routes a logged-in user by work state. With no session user it logs out; otherwise it starts
 * UpdateService and either opens MainActivity when the state is START_WORK or RESUME_WORK, or
 * shows TrackerFragment in R.id.fragment. The fragment then drives the activity through the
 * listener callbacks: starting or resuming work opens MainActivity, ending work or logging out
 * ends the session, and process start and completion cross-fade the fragment with a progress view.
 * Callbacks this screen does not expect only log a stack trace.
 */
package com.jalbevo.lss;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.jalbevo.lss.db.User;
import com.jalbevo.lss.fragment.BaseFragment;
import com.jalbevo.lss.fragment.feature.BaseFeatureFragment;
import com.jalbevo.lss.fragment.feature.TrackerFragment;
import com.jalbevo.lss.item.Item;
import com.jalbevo.lss.service.UpdateService;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.LoggerUtils;
import com.jalbevo.lss.utils.SessionUtils;

public class TrackerActivity extends AppCompatActivity implements BaseFragment.ImageClickListener, BaseFragment.ProcessListener,
		BaseFragment.ViewCompleteListener, BaseFeatureFragment.FeatureListener, TrackerFragment.UserStateChangeListener {

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_tracker );
		// The session user decides the route, and UpdateService is started only when one exists.
		User user = SessionUtils.getUser( this );
		if( null == user )
		{
			SessionUtils.logoutUser( this );
		}
		else
		{
			startService( new Intent( this, UpdateService.class ) );
			String state = user.getState();
			// Putting the constant first in equals keeps a null state from throwing; a null state
			// falls through to the tracker fragment.
			if( Constants.UserState.START_WORK.equals( state ) || Constants.UserState.RESUME_WORK.equals( state ) )
			{
				startMainActivity();
			}
			else
			{
				TrackerFragment trackerFragment = (TrackerFragment) Item.WORK_TRACKER.fragment();
				FragmentTransaction trackerTransaction = getSupportFragmentManager().beginTransaction();
				trackerTransaction.replace( R.id.fragment, trackerFragment );
				trackerTransaction.commit();
			}
		}
	}

	/**
	 * Cross-fades the fragment container and R.id.tracker_progress over the platform short
	 * animation time: show true hides the fragment and shows progress, and false does the reverse.
	 * Visibility is set before animating and again in onAnimationEnd, so each view ends in the
	 * state that matches show.
	 */
	private void showProgress( final boolean show )
	{
		int shortAnimTime = getResources().getInteger( android.R.integer.config_shortAnimTime );

		final View fragmentView = findViewById( R.id.fragment );
		fragmentView.setVisibility( show ? View.GONE : View.VISIBLE );
		fragmentView.animate()
				.setDuration( shortAnimTime )
				.alpha( show ? 0 : 1 )
				.setListener( new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd( Animator animation )
					{
						fragmentView.setVisibility( show ? View.GONE : View.VISIBLE );
					}
				} );

		final View progressView = findViewById( R.id.tracker_progress );
		progressView.setVisibility( show ? View.VISIBLE : View.GONE );
		progressView.animate()
				.setDuration( shortAnimTime )
				.alpha( show ? 1 : 0 )
				.setListener( new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd( Animator animation )
					{
						progressView.setVisibility( show ? View.VISIBLE : View.GONE );
					}
				} );
	}

	/**
	 * Inherited Methods
	 */
	@Override
	public void onStartWork()
	{
		startMainActivity();
	}

	/**
	 * Passing a new Exception to the logger records the call stack of this unexpected callback.
	 */
	@Override
	public void onPauseBreak()
	{
		//Not expected to happen
		LoggerUtils.log("TrackerActivity", "Handling PauseBreak", new Exception() );
	}

	@Override
	public void onResumeWork()
	{
		startMainActivity();
	}

	/**
	 * Logout runs before the log call, so the session ends even if logging throws.
	 */
	@Override
	public void onEndWork()
	{
		onLogout();
		//Not expected to happen
		LoggerUtils.log("TrackerActivity", "Handling EndWork", new Exception() );
	}

	@Override
	public void onLogout()
	{
		SessionUtils.logoutUser(this);
	}

	/**
	 * NEW_TASK with CLEAR_TASK makes MainActivity the root of a new task and removes this
	 * activity, so Back does not return to the tracker.
	 */
	private void startMainActivity() {
		Intent start = new Intent(getApplicationContext(), MainActivity.class);
		start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(start);
	}

	@Override
	public void onFeatureComplete()
	{
		//Not Required
	}

	@Override
	public void onFragmentViewComplete(@NonNull View view)
	{
		//Not Required
	}

	/**
	 * Fragment process start and completion map to showProgress true and false.
	 */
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
	public void onProcessFailure()
	{
		//Not Required
	}

	@Override
	public void zoom( Bitmap bitmap )
	{
		//Not expected to happen
		LoggerUtils.log("TrackerActivity", "Handling Zoom", new Exception() );
	}

	@Override
	public void shrink()
	{
		//Not expected to happen
		LoggerUtils.log("TrackerActivity", "Handling Shrink", new Exception() );
	}

}
