/*
 * Stand-in for the AppIntro library's pager (AndroidX form), which is not served here: the frame
 * that holds the slides of an AppIntro2, one shown at a time.
 */
package com.github.paolorotolo.appintro;

import android.content.Context;
import android.widget.FrameLayout;

public class AppIntroViewPager extends FrameLayout {
    private final AppIntro2 intro;
    private int currentItem = 0;

    AppIntroViewPager(Context context, AppIntro2 intro) {
        super(context);
        this.intro = intro;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Shows the next slide; on the last slide it stays put.
     */
    public void goToNextSlide() {
        if (currentItem + 1 < intro.getSlideCount()) {
            currentItem++;
            intro.showSlide(currentItem);
        }
    }
}
