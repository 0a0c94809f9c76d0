/*
 * Base activity for the app's screens, driving them through abstract hooks the subclasses supply:
 * their layout, analytics labels, parent class names and bar settings. onCreate installs the
 * layout, then configures the support action bar. onPostCreate resolves the theme's primary colour
 * for onToolbarSwatchReady and queues onDelayedAdLoad. Up presses turn into an intent for the
 * first parent class that loads, and this screen then finishes.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's content view through the no-arg
 * setContentView() hook and sets up the bar (Up shown when a parent is reachable). After the
 * screen's own onCreate, onToolbarSwatchReady gets the bar colour and onDelayedAdLoad runs once
 * the first layout pass is queued. Up goes to the first class of getParentClassNamesArray() that
 * exists.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Decides whether Up has a parent to go to: the first class of the activity's
	 * getParentClassNamesArray() that exists. The style name the screens pass ("material") does
	 * not change the answer, as the app has one style.
	 */
	public static class ParentChecker
	{
		public boolean isReachable(AndromoActivity activity, String style)
		{
			// The style argument is never read.
			return findParent(activity) != null;
		}

		static Class<?> findParent(AndromoActivity activity)
		{
			// Names are tried in array order and the first that loads wins; names that do not load
			// are skipped. With none loadable, or an empty array, the result is null.
			for (String name : activity.getParentClassNamesArray())
			{
				try
				{
					return Class.forName(name);
				}
				catch (ClassNotFoundException e)
				{
				}
			}
			return null;
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	/**
	 * Governs both the Up arrow in onCreate and Up handling in onOptionsItemSelected. This class
	 * does not tie it to ParentChecker.
	 */
	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Sets the screen's layout; called by onCreate before it returns. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before the action bar is looked up, so the bar seen below belongs to the
		// installed layout.
		setContentView();
		ActionBar bar = getSupportActionBar();
		if (bar != null)
		{
			// With the toolbar disabled the whole bar is hidden, not just the Up arrow.
			if (isToolbarEnabled())
				bar.setDisplayHomeAsUpEnabled(isParentReachable());
			else
				bar.hide();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		TypedValue primary = new TypedValue();
		// resolveRefs is true, so a colour given as a reference is followed to its final value,
		// and data then holds the colour int.
		getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
		onToolbarSwatchReady(primary.data, -1);
		// post runs the task after the messages already queued on the main thread, which include
		// the first layout pass.
		getWindow().getDecorView().post(new Runnable()
		{
			@Override
			public void run()
			{
				// Skips the ad hook when the screen was finished before the posted task ran, for
				// example by finish() in a subclass onCreate.
				if (!isFinishing())
					onDelayedAdLoad();
			}
		});
	}

	public void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}

	/**
	 * Finishes the screen's options menu after the screen inflated its own items; true shows it.
	 * The flag (false at every call) adds nothing here.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
	{
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Colours of the bar: the background, and the colour for text and icons on it; -1 means none
	 * (the bar theme's text colour is used).
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
	}

	/** Called once after onCreate, when an ad may be loaded into the screen. */
	public void onDelayedAdLoad()
	{
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Other items, and Up when no parent is reachable, fall through to the default handling.
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			Intent up = new Intent(this, ParentChecker.findParent(this));
			// CLEAR_TOP with SINGLE_TOP reuses an existing parent instance in the task and removes
			// the screens above it, rather than stacking a new copy.
			up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(up);
			// Removes this screen so Back does not return to it.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
