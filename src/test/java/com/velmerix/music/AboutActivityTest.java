/*
 * Checks that clicking the About screen's open-source row starts OssLicensesMenuActivity, and that
 * the started intent can launch that screen.
 */
package com.velmerix.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void openSourceRowOpensTheLicencesScreen() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        activity.findViewById(R.id.open_source).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OssLicensesMenuActivity.class.getName(), next.getComponent().getClassName());
        // Building and setting up the captured intent fails the test if the licences screen cannot
        // start.
        Robolectric.buildActivity(OssLicensesMenuActivity.class, next).setup();
    }
}
