/*
 * Draws one page image over a whole SurfaceView: each call locks the holder's canvas, paints it
 * black, stretches the drawable to the view's current size and posts the frame.
 */
package com.brilelio.pkboxguide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The surface that shows the pages: each page is drawn over the whole view.
 */
public class QuickImageView extends SurfaceView 
{
	public QuickImageView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	/**
	 * Clears the surface and draws the page over it. A null page (one that failed or is not loaded
	 * yet) leaves the surface cleared, and nothing is drawn while the holder gives no canvas.
	 */
	public void DrawDrawable(Drawable drawable)
	{
		SurfaceHolder holder = getHolder();
		Canvas canvas = holder.lockCanvas();
		if (canvas == null)
			return;
		
		canvas.drawColor(Color.BLACK);
		if (drawable != null)
		{
			// Bounds are reset on every call, so a page still fills the view after a resize, at
			// the cost of the image's own aspect ratio.
			drawable.setBounds(0, 0, getWidth(), getHeight());
			drawable.draw(canvas);
		}
		holder.unlockCanvasAndPost(canvas);
	}
}
