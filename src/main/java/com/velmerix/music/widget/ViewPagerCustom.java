/*
 * A ViewPager whose swiping can be switched off: while paging is disabled it neither intercepts
 * nor handles touches, so drags never turn the page and events stay with the children.
 */
package com.velmerix.music.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerCustom extends androidx.viewpager.widget.ViewPager {

    private boolean pagingEnabled = true;

    public ViewPagerCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Short-circuiting skips the superclass entirely, so its drag tracking sees no events
        // while paging is disabled.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }
}
