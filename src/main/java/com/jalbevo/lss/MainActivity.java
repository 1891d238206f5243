/*
 * Every screen change, from the menu, features, selections, composite clicks or notifications,
 * goes through showItem. showItem replaces R.id.fragment, records the new fragment, and pushes it
 * on the back stack under its item name. Going home pops the whole stack, and the title follows
 * the top entry. While the activity lives it is bound to UpdateService, whose observed counts
 * rebuild the menu labels. JSON passed with an item waits in details until the new fragment's view
 * is complete, and is then applied once.
 */
package com.jalbevo.lss;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.jalbevo.lss.fragment.composite.BaseCompositeFragment;
import com.jalbevo.lss.fragment.feature.BaseFeatureFragment;
import com.jalbevo.lss.fragment.feature.OccurrenceFragment;
import com.jalbevo.lss.fragment.feature.TrackerFragment;
import com.jalbevo.lss.fragment.notification.BaseNotificationFragment;
import com.jalbevo.lss.fragment.notification.ELearningsFragment;
import com.jalbevo.lss.fragment.notification.ManagementsFragment;
import com.jalbevo.lss.fragment.selection.BaseSelectFragment;
import com.jalbevo.lss.item.Item;
import com.jalbevo.lss.service.UpdateService;
import com.jalbevo.lss.utils.LoggerUtils;
import com.jalbevo.lss.utils.SessionUtils;

import java.util.Observer;

import org.json.JSONObject;

/**
 * The signed-in user's hub: home lists the role's features, the menu opens the rest, and every
 * item's fragment is shown here on the back stack.
 */
public class MainActivity extends BaseActivity implements BaseFeatureFragment.FeatureListener,
		BaseCompositeFragment.ClickListener, BaseSelectFragment.OnSelectionClickListener,
		BaseNotificationFragment.NotificationCountListener, BaseNotificationFragment.NotificationClickListener,
		OccurrenceFragment.PostOccurrenceStart, TrackerFragment.UserStateChangeListener {

	/**
	 * The menu's items, the first five with the notification counts in countUpdate's order.
	 */
	private static final Item[] MENU_ITEMS = { Item.NOTIFICATIONS, Item.E_LEARNINGS, Item.TRAININGS, Item.VACATIONS,
			Item.MANAGEMENT, Item.SETTINGS, Item.WORK_TRACKER, Item.ABOUT_US, Item.CONTACT_US };

	/**
	 * Five zeros until the first update, so the menu shows "(0)" counts from the start. counts[i]
	 * labels MENU_ITEMS[i].
	 */
	private int[] counts = new int[5];
	private JSONObject details;
	private UpdateService updateService;
	/**
	 * runOnUiThread moves the menu update to the main thread, whichever thread notifies the
	 * observer. The argument must be an int[], or the cast throws.
	 */
	private final Observer countObserver = ( observable, counts ) -> runOnUiThread( () -> countUpdate( (int[]) counts ) );

	private final ServiceConnection connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName name, IBinder binder )
		{
			updateService = ( (UpdateService.UpdateServiceBinder) binder ).getService();
			updateService.observable().addObserver( countObserver );
		}

		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			updateService = null;
		}
	};

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_main );
		// After a pop, the title becomes the top entry's name, which showItem set to the item
		// name. For example, opening Settings and pressing Back empties the stack and restores the
		// home title.
		getSupportFragmentManager().addOnBackStackChangedListener( () -> {
			FragmentManager manager = getSupportFragmentManager();
			int entries = manager.getBackStackEntryCount();
			setTitle( 0 == entries ? Item.ITEMS.itemName() : manager.getBackStackEntryAt( entries - 1 ).getName() );
		} );
		showItem( Item.ITEMS );
		String pushed = getIntent().getStringExtra( "itemName" );
		// A name in neither the e-learning nor the management types, and not the vacation request
		// name, opens TRAININGS.
		if( null != pushed )
		{
			// a push message's type, handed over by ConfirmActivity: its list opens on top of home
			showItem( ELearningsFragment.ITEM_TYPES.contains( pushed ) ? Item.E_LEARNINGS
					: ManagementsFragment.ITEM_TYPES.contains( pushed ) ? Item.MANAGEMENT
					: Item.VACATION_REQUEST.itemName().equals( pushed ) ? Item.VACATIONS : Item.TRAININGS );
		}
		// BIND_AUTO_CREATE starts the service if needed, and onDestroy undoes the binding.
		bindService( new Intent( this, UpdateService.class ), connection, BIND_AUTO_CREATE );
	}

	@Override
	protected void onDestroy()
	{
		// updateService is null if the service never connected or has disconnected, and then there
		// is no observer to remove. unbindService runs either way.
		if( null != updateService )
		{
			updateService.observable().deleteObserver( countObserver );
		}
		unbindService( connection );
		super.onDestroy();
	}

	/**
	 * Shows the item's fragment; every item but home goes on the back stack.
	 */
	private void showItem( Item item )
	{
		fragment = item.fragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace( R.id.fragment, fragment );
		// Home gets no back stack entry, so popping everything returns to it, and Back from home
		// leaves the activity.
		if( Item.ITEMS != item )
		{
			transaction.addToBackStack( item.itemName() );
		}
		transaction.commit();
		// The title is set here because home pushes no entry, so the back stack listener would not
		// fire for it.
		setTitle( item.itemName() );
	}

	private void showHome()
	{
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry, leaving only home.
		getSupportFragmentManager().popBackStack( null, FragmentManager.POP_BACK_STACK_INCLUSIVE );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		for( int i = 0; i < MENU_ITEMS.length; i++ )
		{
			// Only the first counts.length items get a count. For example, counts[0] = 3 gives the
			// NOTIFICATIONS name followed by " (3)".
			String title = MENU_ITEMS[i].itemName() + ( i < counts.length ? " (" + counts[i] + ")" : "" );
			// The menu id and the order both equal the array index, which is how
			// onOptionsItemSelected maps a tap back to MENU_ITEMS.
			menu.add( Menu.NONE, i, i, title ).setIcon( MENU_ITEMS[i].iconId() );
		}
		// Sign Out takes the id just past the last index, which is the value onOptionsItemSelected
		// tests for.
		menu.add( Menu.NONE, MENU_ITEMS.length, MENU_ITEMS.length, "Sign Out" );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem menuItem )
	{
		int index = menuItem.getItemId();
		if( index == MENU_ITEMS.length )
		{
			onLogout();
		}
		else
		{
			showItem( MENU_ITEMS[index] );
		}
		return true;
	}

	/**
	 * Inherited Methods
	 */
	@Override
	public void countUpdate( int[] counts )
	{
		this.counts = counts;
		// Invalidating the menu makes onCreateOptionsMenu run again with the new counts.
		invalidateOptionsMenu();
	}

	@Override
	public void openItemWithDetails( Item item, JSONObject json )
	{
		// details is stored before the fragment is shown and read back in onFragmentViewComplete
		// once its view exists.
		details = json;
		showItem( item );
	}

	@Override
	public void onFragmentViewComplete( @NonNull View view )
	{
		if( null != details )
		{
			fragment.update( details );
			// details is cleared after one use, so a later view rebuild or another item does not
			// receive it again.
			details = null;
		}
	}

	@Override
	public void onItemSelection( Item item )
	{
		showItem( item );
	}

	@Override
	public void onItemClick( Item item )
	{
		showItem( item );
	}

	@Override
	public void openPostOccurrence()
	{
		showItem( Item.POST_OCCURRENCE );
	}

	@Override
	public void onFormSubmitSuccess()
	{
		showHome();
	}

	@Override
	public void onFeatureComplete()
	{
		showHome();
	}

	@Override
	public void onProcessFailure()
	{
		// Only the top entry is popped, going back one screen from the fragment that failed.
		getSupportFragmentManager().popBackStack();
	}

	@Override
	public void openAfterActionReview()
	{
		//Not expected to happen
		LoggerUtils.log( "MainActivity", "Handling openAfterActionReview", new Exception() );
	}

	@Override
	public void onConfirm()
	{
		//Not expected to happen
		LoggerUtils.log( "MainActivity", "Handling Confirm", new Exception() );
	}

	@Override
	public void onStartWork()
	{
		showHome();
	}

	@Override
	public void onPauseBreak()
	{
		// finish keeps this hub from staying behind TrackerActivity.
		startActivity( new Intent( this, TrackerActivity.class ) );
		finish();
	}

	@Override
	public void onResumeWork()
	{
		showHome();
	}

	@Override
	public void onEndWork()
	{
		onLogout();
	}

	@Override
	public void onLogout()
	{
		SessionUtils.logoutUser( this );
	}
}
