/*
 * Shows a sequence of full-screen pages loaded from PNG assets named icon0.png, icon1.png and so
 * on in the "icons" folder. The app counts the folder's entries at startup and loads pages 0 and 1
 * at once. Three threads load the remaining sections. Clicks, taps, keys and the back button all
 * request pages through ShowPage, which posts a SHOW_PAGE message. The handler draws the page and
 * then, 30 ms later, shows or hides the controls that suit that page.
 */
package com.brilelio.pkboxguide;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.InputStream;

public class MainActivity extends Activity implements SurfaceHolder.Callback 
{
	/**
	 * The page indices split the pages into a cover (0), a menu page (1) and three sections
	 * starting at 2, 7 and 17; the last section runs to the final page.
	 */
	final int SHOW_PAGE = 0, REFRESH_CONTROLS = 1,
    		  MENU_PAGE_IDX = 1, MENU_0_IDX = 2, MENU_1_IDX = 7, MENU_2_IDX = 17;
	final String folder = "icons";
	
    private QuickImageView surfaceView;
    private Drawable [] icons;
    /**
     * currentIdx is the page last accepted by ShowPage, and iconSum is the page count taken from
     * the asset folder.
     */
    int currentIdx = 0, iconSum = 0;
    /**
     * Stays 0 until the surface is first created, so touch and key input are ignored before the
     * first page has been drawn; afterwards it holds the time of the last accepted page change.
     */
    private long currentTime = 0;
    
    private ImageView imageView_home = null;
    private ImageView imageView_prePage = null;
    private ImageView imageView_nextPage = null;
    private ImageView imageView_exit = null;
    private ImageView imageView_menu0 = null;
    private ImageView imageView_menu1 = null;
    private ImageView imageView_menu2 = null;
    private ImageView imageView_prompt = null;
    
    /**
     * Created on the main thread, so both message kinds run there and can touch views.
     */
    private Handler myHandler = new Handler()
    {
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			
			switch (msg.what)
			{
				case SHOW_PAGE:
					// arg1 carries the page index that ShowPage chose.
					ShowContent(msg.arg1);
					break;
					
				case REFRESH_CONTROLS:
					RefreshControls(msg.arg1);
					break;
			}
		}
    };
    
    private View.OnClickListener MenusPageListener = new View.OnClickListener() 
	{
    	public void onClick(View v) 
		{
    		switch (v.getId())
    		{
    			case R.id.menu0:
    				ShowPage(MENU_0_IDX);
    				break;
    				
    			case R.id.menu1:
    				ShowPage(MENU_1_IDX);
    				break;
    				
    			case R.id.menu2:
    				ShowPage(MENU_2_IDX);
    				break;
    		}
		}
	};
    
    /**
     * Previous and next move one page from currentIdx. For example, next on page 6 requests page
     * 7, which is the start of the second section.
     */
    private View.OnClickListener SwitchPageButtonListener = new View.OnClickListener() 
	{
    	public void onClick(View v) 
		{
    		switch (v.getId())
    		{
    			case R.id.home:
    				ShowPage(MENU_PAGE_IDX);
    				break;
    				
    			case R.id.prePage:
    				ShowPage(currentIdx - 1);
    				break;
    				
    			case R.id.nextPage:
    				ShowPage(currentIdx + 1);
    				break;
    		}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Counts every entry the asset folder lists, and gives 0 if listing fails; with no pages
		// the activity shows a toast and closes.
		iconSum = GetPngSum(folder); 
    	
		if (iconSum > 0)
			Initilize();
		else
		{
			Toast.makeText(this, R.string.invalid_content, Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	private void ShowPage(int idx)
	{
		// currentTime is compared against this value, so a second request arriving 300 ms after
		// the last accepted one is dropped.
		long time = System.currentTimeMillis();//返回的是当前时间距离1970年1月1日00:00的毫秒
		// Requests for a page past the last one or within 400 ms of the last accepted one are
		// dropped, and currentIdx changes only when a request is accepted.
		if (idx < iconSum && time - currentTime > 400)
		{
			currentTime = time;
			currentIdx = idx;
			myHandler.sendMessage(myHandler.obtainMessage(SHOW_PAGE, idx, 0));
		}
	}
	
	/**
	 * Pages keep the Drawable once loaded, so revisiting a page does not reread the asset.
	 */
	private void ShowContent(int idx)
	{
		// A page that its loader thread has not filled yet loads here.
		if (icons[idx] == null)
			icons[idx] = GetDrawable(idx);
		surfaceView.DrawDrawable(icons[idx]);
		// The controls are changed after the draw message, not together with it.
		myHandler.sendMessageDelayed(myHandler.obtainMessage(REFRESH_CONTROLS, idx, 0), 30);
	}
	
	private void RefreshControls(int idx)
	{
		// Menu page: menus on, page buttons off. Section starts: menus off, page buttons on. Last
		// page: only home. Cover: nothing. Any other page: page buttons.
		switch (idx)
		{
			case MENU_PAGE_IDX:
				DisableSwitchPageButtons();
				EnableMenus();
		    	break;

			case MENU_0_IDX:
			case MENU_1_IDX:
			case MENU_2_IDX:
				DisableMenus();
				EnableSwitchPageButtons();
				break;
				
			default:
				if (idx == iconSum - 1)
				{
					DisableSwitchPageButtons();
					DisableMenus();
					imageView_home.setVisibility(View.VISIBLE);//显示功能控件以便其他界面用于返回菜单页面的home键
				}
				else
				{
					DisableMenus();
					if (idx == 0)
					{
						DisableSwitchPageButtons();
					}
					else
						EnableSwitchPageButtons();
				}
				break;
		}	
		
		FrameLayout layout = findViewById(R.id.layout);
		layout.requestLayout();//通知系统在下一次UI事件循环中重绘当前布局
	}
	
	private void EnableMenus()
	{
		LinearLayout layout = findViewById(R.id.menus);
		layout.setVisibility(View.VISIBLE);
		imageView_prompt.setVisibility(View.VISIBLE);
		imageView_exit.setVisibility(View.VISIBLE);
	}	
	
	private void DisableMenus()
	{
		LinearLayout layout = findViewById(R.id.menus);
		layout.setVisibility(View.GONE);
		imageView_prompt.setVisibility(View.GONE);
		imageView_exit.setVisibility(View.GONE);
	}
	
	private void EnableSwitchPageButtons()
	{
		imageView_home.setVisibility(View.VISIBLE);
		imageView_prePage.setVisibility(View.VISIBLE);
		imageView_nextPage.setVisibility(View.VISIBLE);
	}	
	
	private void DisableSwitchPageButtons()
	{
		imageView_home.setVisibility(View.GONE);
		imageView_prePage.setVisibility(View.GONE);
		imageView_nextPage.setVisibility(View.GONE);
	}
	
	private void Initilize()
	{
    	currentIdx = 0;
    	
    	surfaceView = findViewById(R.id.surfaceView);
		surfaceView.getHolder().addCallback(this);
		
		icons = new Drawable[iconSum];
		// The cover and the menu page load before any thread starts, so the first draw and the
		// first tap can use them.
		icons[0] = GetDrawable(0);
		if (iconSum > 1)
			icons[1] = GetDrawable(1);
		
		// Each section loads on its own thread.
		new LoadIcons(MENU_0_IDX, MENU_1_IDX - 1).start();
		new LoadIcons(MENU_1_IDX, MENU_2_IDX - 1).start();
		// If there are fewer pages than a section start, say iconSum is 5, the bound in LoadIcons
		// makes the later threads load nothing.
		new LoadIcons(MENU_2_IDX, iconSum -1).start();
		
		//home
		imageView_home = findViewById(R.id.home);
		imageView_home.setOnClickListener(SwitchPageButtonListener);
		imageView_prePage = findViewById(R.id.prePage);
		imageView_prePage.setOnClickListener(SwitchPageButtonListener);
		imageView_nextPage = findViewById(R.id.nextPage);
		imageView_nextPage.setOnClickListener(SwitchPageButtonListener);
		
		//exit
		imageView_exit = findViewById(R.id.exit);
		imageView_exit.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		//var menus
		imageView_menu0 = findViewById(R.id.menu0);
		imageView_menu0.setOnClickListener(MenusPageListener);
		imageView_menu1 = findViewById(R.id.menu1);
		imageView_menu1.setOnClickListener(MenusPageListener);
		imageView_menu2 = findViewById(R.id.menu2);
		imageView_menu2.setOnClickListener(MenusPageListener);
		
		imageView_prompt = findViewById(R.id.prompt);
	}
	
	/**
	 * Returns null when the asset cannot be opened or decoded, and the stack trace is printed.
	 */
	private Drawable GetDrawable(int idx)
	{
    	Drawable drawable = null;
    	String path = folder + "/icon" + idx + ".png";
    	
    	AssetManager am = getAssets();
    	try
    	{
    		InputStream is = am.open(path);
    		drawable = Drawable.createFromStream(is, null);
    		is.close();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	return drawable;
    }
    
    private int GetPngSum(String folder)
    {
    	int ret = 0;
    	
    	AssetManager am = getAssets(); 
        try
        {
			String[] pngs = am.list(folder);
			ret =  pngs.length;
		}
        catch (Exception e)
        {
		}
        
        return ret;
    }
    
	@Override
	public void onBackPressed() 
	{
		// On the menu page or the cover, back works as usual and closes the activity; on any other
		// page it returns to the menu and shows a prompt.
		if (currentIdx == MENU_PAGE_IDX || currentIdx <= 0)
		{
			super.onBackPressed();		
		}
		else
		{
			ShowPage(MENU_PAGE_IDX);
			Toast.makeText(MainActivity.this, R.string.prompt_exit, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		boolean ret = true;
		
		// Touches are handled only after the surface has drawn a page. A press on the cover opens
		// the menu page, a press on the menu page opens the first section, and a press on the last
		// page finishes the activity.
		if (currentTime != 0)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (currentIdx == 0)
				{
					ShowPage(currentIdx + 1);
					return ret;
				}
				else if (currentIdx == MENU_PAGE_IDX)
				{
					ShowPage(MENU_0_IDX);
					return ret;
				}
				else if (currentIdx == iconSum - 1)
					finish();
			}
			
			ret = super.onTouchEvent(event);
		}
		
		return ret;
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean ret = true;
		
		if (currentTime != 0)
		{
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_PAGE_UP:

					// Page up on the cover or the menu page closes the activity instead of going
					// back a page.
					if (currentIdx > MENU_PAGE_IDX)
						ShowPage(currentIdx - 1);
					else
						finish();
					break;
				
				case KeyEvent.KEYCODE_PAGE_DOWN:
					
					// Page down on the last page closes the activity; leaving the cover shows a
					// prompt about switching pages.
					if (currentIdx < iconSum - 1)
					{
						if (currentIdx == 0)
							Toast.makeText(MainActivity.this, R.string.prompt_switch_page, Toast.LENGTH_SHORT).show();
						
						ShowPage(currentIdx + 1);
					}
					else
						finish();
					break;
					
				default:
					ret = super.onKeyDown(keyCode, event);
			}
		}
		
		return ret;
    }
	
	/**
	 * Fills icons from startIdx to endIdx inclusive, stopping early at iconSum.
	 */
	class LoadIcons extends Thread
	{
		private int startIdx = 0;
		
		private int endIdx = 0;
		
		LoadIcons(int startIdx, int endIdx)
		{
			this.startIdx = startIdx;
			this.endIdx = endIdx;
		}
		
		@Override
		public void run() 
		{
			super.run();
			
			for (int i = startIdx; i <= endIdx && i < iconSum; i++)
    			icons[i] = GetDrawable(i);
		}
	}

	//自动窗口尺寸变化、返回时会再次进入该段代码
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) 
	{
	}

	//surface创建时执行，从后台返回时会再次执行
	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		// A non-zero time means a page was already shown, so this creation is a return to the app
		// and a toast is shown.
		if (currentTime > 0)
			Toast.makeText(MainActivity.this, R.string.prompt_comeback, Toast.LENGTH_SHORT).show();
		
		// Redraws the current page on every surface creation, then sets currentTime, which enables
		// touch and key handling.
		surfaceView.DrawDrawable(icons[currentIdx]);
		currentTime = System.currentTimeMillis();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
	}
}
