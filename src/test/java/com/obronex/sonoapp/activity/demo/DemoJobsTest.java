/*
 * Walks the demo from the app's launcher screen: each of the six main menu buttons opens ShowDemo
 * under that button's title, and the test checks the pager's page count, the dots bar and the
 * first page's text, then logs out.
 */
package com.obronex.sonoapp.activity.demo;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.Screens;
import com.obronex.sonoapp.activity.LoggedIn;
import com.obronex.sonoapp.activity.login.OneTimeCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DemoJobsTest {
    @Test
    public void eachDemoShowsItsPages() {
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent the package manager reports for the app, so the test starts where a
        // user would.
        OneTimeCode launcher = Screens.start(OneTimeCode.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Demo demo = Screens.tapAndFollow(launcher, R.id.demo, Demo.class);
        int[] buttons = {R.string.activity_readout_main_title, R.string.activity_pairing_main_title,
                R.string.activity_display_main_title, R.string.activity_configure_main_title,
                R.string.activity_guides_main_title, R.string.activity_diagnostic_main_title};
        for (int title : buttons) {
            LoggedIn.tap(demo, title);
            ShowDemo shown = Screens.follow(demo, ShowDemo.class);
            assertEquals(demo.getString(title), ((TextView) shown.findViewById(R.id.header_title)).getText().toString());
            ViewPager pager = shown.findViewById(R.id.pager);
            // Only the diagnostic demo has several pages, four; every other demo has one.
            boolean diagnostic = title == R.string.activity_diagnostic_main_title;
            assertEquals(diagnostic ? 4 : 1, pager.getAdapter().getCount());
            // One page hides the dots bar; the diagnostic demo has a dot a page.
            assertEquals(diagnostic ? View.VISIBLE : View.GONE, shown.findViewById(R.id.bottomLayout).getVisibility());
            assertEquals(diagnostic ? 4 : 0, ((ViewGroup) shown.findViewById(R.id.dots)).getChildCount());
            // The pager's first child is its first page; its red text must not be empty.
            TextView red = pager.getChildAt(0).findViewById(R.id.content_red);
            assertEquals(true, red.getText().length() > 0);
        }
        // Logging out from the demo finishes it.
        LoggedIn.tap(demo, R.string.label_log_out);
        assertEquals(true, demo.isFinishing());
    }
}
