/*
 * Helpers shared by the tests, plus one runnable test. Launch runs the activity through setup;
 * CreateSurface then fires every surfaceCreated callback on the fake holder and drains the main
 * looper; Describe reads currentIdx, iconSum and the visibility of six controls. Launch must come
 * first.
 */
package com.brilelio.pkboxguide;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

/**
 * The start: Robolectric plays the Android host. It launches MainActivity as Android does, creates
 * its surface as Android does when the window shows, and prints the page shown and the controls
 * that are visible. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start 
{
	/**
	 * This order fixes the order of names in Describe's output, such as "exit prompt menus".
	 */
	static final int [] CONTROLS = { R.id.home, R.id.prePage, R.id.nextPage, R.id.exit, R.id.prompt, R.id.menus };
	
	static MainActivity Launch()
	{
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}
	
	static void CreateSurface(MainActivity activity)
	{
		FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
		// The callbacks are called directly with the fake holder, as a device would call them when
		// the window's surface appears.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		// Idling after the callbacks lets the work they post to the main thread run before the
		// caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	static String Describe(MainActivity activity)
	{
		String controls = "";
		for (int id : CONTROLS)
			if (activity.findViewById(id).getVisibility() == View.VISIBLE)
				controls += " " + activity.getResources().getResourceEntryName(id);
		
		// An empty list reads as " none", so the cover prints "page 0 of 20, controls: none".
		return "page " + activity.currentIdx + " of " + activity.iconSum + ", controls:" + (controls.isEmpty() ? " none" : controls);
	}
	
	@Test
	public void Run()
	{
		MainActivity activity = Launch();
		CreateSurface(activity);
		System.out.println(Describe(activity));
	}
}
