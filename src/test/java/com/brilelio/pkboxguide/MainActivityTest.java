/*
 * Drives MainActivity under Robolectric with touches, key presses and button clicks, then checks
 * both the reported page and controls and the pixels actually posted to the surface. CanvasSurface
 * swaps in a holder whose canvas draws into a fresh bitmap, and keeps the last posted bitmap in a
 * static field that Open clears before each test. FewPages shrinks the asset listing so short
 * guides can be tested. Every input helper first sleeps past the drop window and then advances the
 * main looper, so it must follow Show or Start.Launch.
 */
package com.brilelio.pkboxguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MainActivityTest.CanvasSurface.class)
public class MainActivityTest 
{
	/** Gives the surface a canvas over a bitmap of the view's size, as a device's surface does. */
	@Implements(SurfaceView.class)
	public static class CanvasSurface extends ShadowSurfaceView
	{
		/**
		 * Static so tests can read it through the class; holds the bitmap from the latest
		 * unlockCanvasAndPost, or null before any post.
		 */
		static Bitmap posted;
		
		@RealObject
		private SurfaceView view;
		
		private Bitmap bitmap;
		
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder()
		{
			@Override
			public Canvas lockCanvas()
			{
				// Each lock allocates a new bitmap at the view's current size; createBitmap throws
				// for a zero width or height, so the view must be laid out before anything draws.
				bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
				return new Canvas(bitmap);
			}
			
			@Override
			public void unlockCanvasAndPost(Canvas canvas)
			{
				// Only the bitmap of the latest lock is published, so a lock with no post leaves
				// posted unchanged.
				posted = bitmap;
			}
		};
		
		/**
		 * getHolder and getFakeSurfaceHolder return the same holder, so callbacks added through
		 * getHolder are the ones Start.CreateSurface fires.
		 */
		@Implementation
		protected SurfaceHolder getHolder()
		{
			return holder;
		}
		
		@Override
		public FakeSurfaceHolder getFakeSurfaceHolder()
		{
			return holder;
		}
	}
	
	/** An asset folder with only {@code count} pages; MainActivity counts the entries alone. */
	@Implements(AssetManager.class)
	public static class FewPages extends ShadowArscAssetManager14
	{
		/**
		 * Length of the listing nativeList returns; it must be set before launching.
		 */
		static int count;
		
		@Implementation
		protected static String[] nativeList(long ptr, String path)
		{
			// Every entry is null, so only the length matters; count 5 gives the "of 5" the tests
			// assert.
			return new String[count];
		}
	}
	
	private MainActivity activity;
	
	@Before
	public void Open()
	{
		// Resets shared static state so one test's posted bitmap or latest toast never satisfies
		// the next test's assertions.
		CanvasSurface.posted = null;
		ShadowToast.reset();
	}
	
	private void Show()
	{
		activity = Start.Launch();
		// Input before the surface exists is ignored, as the first test shows, so any scenario
		// that navigates needs CreateSurface.
		Start.CreateSurface(activity);
	}
	
	private void Idle()
	{
		// Advances the paused main looper by 30 ms so tasks posted by the input run before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
	}
	
	/** Waits out the 400 ms in which MainActivity drops requests. */
	private void Wait() throws InterruptedException
	{
		Thread.sleep(410);
	}
	
	private void Touch() throws InterruptedException
	{
		Wait();
		View decor = activity.getWindow().getDecorView();
		// A point a quarter across and halfway down the decor view, sent as a down and an up with
		// the same coordinates.
		float x = decor.getWidth() / 4f, y = decor.getHeight() / 2f;
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		Idle();
	}
	
	private void Key(int keyCode) throws InterruptedException
	{
		Wait();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		Idle();
	}
	
	private void Click(int id) throws InterruptedException
	{
		Wait();
		activity.findViewById(id).performClick();
		Idle();
	}
	
	/** From the menu page to the last page. */
	private void ToLastPage() throws InterruptedException
	{
		// menu2 opens page 17, and two nextPage clicks reach 19, the last of the 20 pages.
		Click(R.id.menu2);
		Click(R.id.nextPage);
		Click(R.id.nextPage);
	}
	
	private void AssertShown(String description) throws Exception
	{
		assertEquals(description, Start.Describe(activity));
		// The expected page is decoded straight from icons/icon<currentIdx>.png and only its pixel
		// at (2, 2) is compared; posted must not be null, so something has to have been drawn.
		Bitmap page = BitmapFactory.decodeStream(activity.getAssets().open("icons/icon" + activity.currentIdx + ".png"));
		assertEquals(page.getPixel(2, 2), CanvasSurface.posted.getPixel(2, 2));
	}
	
	private void AssertToast(int id)
	{
		assertEquals(activity.getString(id), ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void OpensOnTheCoverAndIgnoresInputUntilTheSurfaceIsCreated() throws Exception
	{
		// Launched without CreateSurface: touch, PAGE_DOWN and BACK must all leave the cover shown
		// and the activity open.
		activity = Start.Launch();
		Touch();
		Key(KeyEvent.KEYCODE_PAGE_DOWN);
		Key(KeyEvent.KEYCODE_BACK);
		assertEquals("page 0 of 20, controls: none", Start.Describe(activity));
		assertFalse(activity.isFinishing());
		
		Start.CreateSurface(activity);
		assertNull(ShadowToast.getTextOfLatestToast());
		AssertShown("page 0 of 20, controls: none");
		Touch();
		AssertShown("page 1 of 20, controls: exit prompt menus");
	}
	
	@Test
	@Config(shadows = FewPages.class)
	public void WithNoPagesShowsInvalidContentAndCloses()
	{
		// With an empty listing, setup already shows invalid_content and finishes.
		FewPages.count = 0;
		activity = Start.Launch();
		AssertToast(R.string.invalid_content);
		assertTrue(activity.isFinishing());
	}
	
	@Test
	@Config(shadows = FewPages.class)
	public void WithFewerPagesThanTheSectionsLoadsAndShowsOnlyThePagesThereAre() throws Exception
	{
		List<Throwable> errors = new CopyOnWriteArrayList<>();
		// Loader threads run off the test thread, so their uncaught exceptions are collected here
		// and checked to be none at the end.
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> errors.add(error));
		FewPages.count = 1;
		Show();
		Touch();
		AssertShown("page 0 of 1, controls: none");
		
		// With five pages, menu1 and menu2 leave the menu on page 1, while menu0 still opens page
		// 2 and page 4 becomes the last page, showing only home.
		FewPages.count = 5;
		Show();
		Touch();
		Click(R.id.menu1);
		Click(R.id.menu2);
		AssertShown("page 1 of 5, controls: exit prompt menus");
		Click(R.id.menu0);
		Click(R.id.nextPage);
		Click(R.id.nextPage);
		AssertShown("page 4 of 5, controls: home");
		// Joins every LoadIcons thread still alive, so late failures are collected before the
		// handler is removed.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof MainActivity.LoadIcons)
				thread.join();
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals(List.of(), errors);
	}
	
	@Test
	public void TouchLeadsFromTheCoverToTheFirstSectionAndClosesOnTheLastPage() throws Exception
	{
		Show();
		Touch();
		// Touch moves 0 to 1 to 2, does nothing on page 2, and closes the activity on the last
		// page.
		Touch();
		AssertShown("page 2 of 20, controls: home prePage nextPage");
		Touch();
		assertEquals(2, activity.currentIdx);
		
		Click(R.id.home);
		ToLastPage();
		Touch();
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void MenuPageOpensTheSectionsAndExits() throws Exception
	{
		Show();
		Touch();
		AssertShown("page 1 of 20, controls: exit prompt menus");
		// Section starts: menu0 opens page 2, menu1 opens page 7 and menu2 opens page 17; home
		// returns to page 1 each time.
		Click(R.id.menu0);
		AssertShown("page 2 of 20, controls: home prePage nextPage");
		Click(R.id.home);
		Click(R.id.menu1);
		AssertShown("page 7 of 20, controls: home prePage nextPage");
		Click(R.id.home);
		Click(R.id.menu2);
		AssertShown("page 17 of 20, controls: home prePage nextPage");
		Click(R.id.home);
		Click(R.id.exit);
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void PageButtonsSwitchPagesAndHomeReturnsToTheMenu() throws Exception
	{
		Show();
		Touch();
		Click(R.id.menu0);
		Click(R.id.nextPage);
		AssertShown("page 3 of 20, controls: home prePage nextPage");
		// prePage on the first section page (2) goes back past it to the menu page 1.
		Click(R.id.prePage);
		Click(R.id.prePage);
		AssertShown("page 1 of 20, controls: exit prompt menus");
		ToLastPage();
		AssertShown("page 19 of 20, controls: home");
		Click(R.id.home);
		AssertShown("page 1 of 20, controls: exit prompt menus");
	}
	
	@Test
	public void PageKeysSwitchPagesAndCloseAtTheEnds() throws Exception
	{
		Show();
		// From the cover, the first PAGE_DOWN yields the switch-page prompt and the second shows
		// page 2; PAGE_UP steps back to the menu and, pressed once more, closes.
		Key(KeyEvent.KEYCODE_PAGE_DOWN);
		AssertToast(R.string.prompt_switch_page);
		Key(KeyEvent.KEYCODE_PAGE_DOWN);
		AssertShown("page 2 of 20, controls: home prePage nextPage");
		Key(KeyEvent.KEYCODE_PAGE_UP);
		AssertShown("page 1 of 20, controls: exit prompt menus");
		Key(KeyEvent.KEYCODE_PAGE_UP);
		assertTrue(activity.isFinishing());
		
		// Each Show launches a fresh activity; PAGE_UP on the cover and PAGE_DOWN on the last page
		// both close it.
		Show();
		Key(KeyEvent.KEYCODE_PAGE_UP);
		assertTrue(activity.isFinishing());
		
		Show();
		Touch();
		ToLastPage();
		Key(KeyEvent.KEYCODE_PAGE_DOWN);
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void BackReturnsToTheMenuAndClosesFromTheMenuOrTheCover() throws Exception
	{
		Show();
		Touch();
		Click(R.id.menu1);
		// BACK from a section returns to the menu with prompt_exit and keeps running; a second
		// BACK closes.
		Key(KeyEvent.KEYCODE_BACK);
		AssertShown("page 1 of 20, controls: exit prompt menus");
		AssertToast(R.string.prompt_exit);
		assertFalse(activity.isFinishing());
		Key(KeyEvent.KEYCODE_BACK);
		assertTrue(activity.isFinishing());
		
		Show();
		Key(KeyEvent.KEYCODE_BACK);
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void ReturnFromTheBackgroundWelcomesBackOnTheSamePage() throws Exception
	{
		Show();
		Touch();
		Click(R.id.menu1);
		// Clearing posted shows that the second surfaceCreated itself redraws page 7, rather than
		// the check passing on an old frame.
		CanvasSurface.posted = null;
		Start.CreateSurface(activity);
		AssertToast(R.string.prompt_comeback);
		AssertShown("page 7 of 20, controls: home prePage nextPage");
	}
	
	@Test
	public void APageThatIsNotLoadedLeavesTheSurfaceCleared()
	{
		Show();
		((QuickImageView) activity.findViewById(R.id.surfaceView)).DrawDrawable(null);
		// A null page still posts a frame, painted black everywhere.
		assertEquals(Color.BLACK, CanvasSurface.posted.getPixel(2, 2));
	}
	
	@Test
	public void RequestsWithin400MsOfTheLastOneAreDropped() throws Exception
	{
		Show();
		Touch();
		Wait();
		// Two clicks with no wait between them: only the first, menu2, takes effect.
		activity.findViewById(R.id.menu2).performClick();
		activity.findViewById(R.id.menu0).performClick();
		Idle();
		AssertShown("page 17 of 20, controls: home prePage nextPage");
		
		Start.CreateSurface(activity);
		// A nextPage click straight after, without Wait, is dropped too, so the page stays 17.
		activity.findViewById(R.id.nextPage).performClick();
		Idle();
		assertEquals(17, activity.currentIdx);
	}
}
