/*
 * Lays out a main view and a cart panel side by side and slides between them: child 0 fills the
 * width and child 1 is measured at nine tenths of it. open and closeMenuOrCart run a Timer that
 * moves the shared offset m_currentDX by a tenth of m_slidedDX every 16 ms. Each tick asks for a
 * new layout on the UI thread, and onLayout places both children from that offset. The listener,
 * given only through the first constructor, hears when a slide ends.
 */
package com.valberen.android.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.Timer;
import java.util.TimerTask;

public class SlidingCartLayout extends ViewGroup{

	
	protected boolean isMenu;
	private SlidingListener mListener;

	/**
	 * Callbacks run on the timer thread, not the UI thread, so view work inside them must be
	 * posted to the UI thread.
	 */
	public interface SlidingListener{
		public void onOpen();
		public void onClose();
	}

	public SlidingCartLayout(Context context, SlidingListener listener) {
		super(context);
		mListener = listener;
		init();
	}
	
	public SlidingCartLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public SlidingCartLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	
	// STATE
    private boolean m_open = false;
    
    // MEASURES
    protected int m_currentDX = 0;
    /**
     * Full slide distance, set on each measure; until the first measure it is 0, so an open
     * finishes on its first tick.
     */
    protected int m_slidedDX = 0;
    
    // ANIMATION
    private Timer m_timer;

    public boolean isOpen() {
    	return m_open;
    }
    
    public void openCart(){
    	open(false);
    }

    /**
     * m_open flips at once while the slide is still running, and the offset restarts at 0, so an
     * open that interrupts a closing slide starts from fully closed.
     */
    protected void open(boolean menu){
    	if (m_open) return;
    	isMenu = menu;
    	
    	m_currentDX = 0;
    	
    	// A close still running is stopped; each task stops only its own timer.
    	if (m_timer != null) m_timer.cancel();
    	final Timer timer = m_timer = new Timer(); 
	    timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Example: for a width of 1080 the distance is 972 and the step 97, so ten ticks
				// reach 970 and the eleventh is clamped to 972, about 176 ms in all.
				m_currentDX += m_slidedDX / 10;
				if (m_currentDX >= m_slidedDX) {
					m_currentDX = m_slidedDX;
					timer.cancel();
					
					if(mListener != null)
						mListener.onOpen();
				}
				((Activity)getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						requestLayout();
					}
				});
			}
		}, 16, 16);
    	m_open = true;
    }

    public void closeMenuOrCart(){
    	if (!m_open) return;
    	
    	// An open still running is stopped, as in open.
    	if (m_timer != null) m_timer.cancel();
	    final Timer timer = m_timer = new Timer(); 
	    timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Counting down from 972 in steps of 97 leaves 2 after ten ticks, and the eleventh
				// goes below zero and is clamped to 0.
				m_currentDX -= m_slidedDX / 10;
				if (m_currentDX <= 0) {
					m_currentDX = 0;
					timer.cancel();
					
					if(mListener != null)
						mListener.onClose();
				}
				((Activity)getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						requestLayout();
					}
				});
			}
		}, 16, 16);
    	m_open = false;
    }

    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Sizes are taken as given whatever the measure mode; only the first two children are
      // measured, and any further child gets no size.
      final int w = MeasureSpec.getSize(widthMeasureSpec);
      final int h = MeasureSpec.getSize(heightMeasureSpec);

      // The cart panel slides in over nine tenths of the width
      m_slidedDX = w * 9 / 10;
    
      super.setMeasuredDimension(w, h);
      
      int count = getChildCount();
      for (int i = 0; i < count; i++) {
	      View child = this.getChildAt(i);
	      if (i == 0) {
	        this.measureChild(child, MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
	      }
	      else if (i == 1) {
	        this.measureChild(child, MeasureSpec.makeMeasureSpec(m_slidedDX, MeasureSpec.EXACTLY), heightMeasureSpec);
	      }
      }

    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
      int width = r - l;
      int height = b - t;
      
      int count = getChildCount();
      for (int i = 0; i < count; i++) {
	      View child = this.getChildAt(i);
	      if (i == 0) {
	        // Child 0 moves left by the offset while child 1 keeps its right edge at the parent's
	        // edge, so its visible width equals the offset, from 0 when closed to m_slidedDX when
	        // open.
	        child.layout(-m_currentDX, 0, width - m_currentDX, height);
	      }
	      else if (i == 1) {
	        child.layout(width - m_currentDX, 0, width, height);
	      }
      }
    }
    
    private void init() {
    	// With custom drawing order off, children draw in index order, so the panel (child 1)
    	// draws over the main view.
    	setChildrenDrawingOrderEnabled(false);
    }

	
}
