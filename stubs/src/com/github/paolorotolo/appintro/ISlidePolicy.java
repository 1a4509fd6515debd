/*
 * Stand-in for the AppIntro library's ISlidePolicy (AndroidX form), which is not served here.
 * A slide that implements it holds Next and Done until isPolicyRespected() returns true;
 * a refused request calls onUserIllegallyRequestedNextPage() instead.
 */
package com.github.paolorotolo.appintro;

public interface ISlidePolicy {
    boolean isPolicyRespected();

    void onUserIllegallyRequestedNextPage();
}
