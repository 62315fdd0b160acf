/*
 * Checks the live display screen under Robolectric with a backend rule and a logged-in main menu.
 * rows and decimals inflate each list row afresh from the adapter and read its title, value and
 * unit views. The test waits for the first values, checks their units and decimals, watches for a
 * second poll about 3 s later, switches tabs and checks that a paused screen stops updating.
 */
package com.obronex.sonoapp.activity.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obronex.sonoapp.Backend;
import com.obronex.sonoapp.R;
import com.obronex.sonoapp.Screens;
import com.obronex.sonoapp.activity.LoggedIn;
import com.obronex.sonoapp.activity.MainMenu;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DisplayJobsTest {
    @Rule
    public Backend.Rule backend = new Backend.Rule();

    /** Each row of the loop's list as "title|value|unit". */
    static List<String> rows(DisplayActivity screen, int listId) {
        ListView list = screen.findViewById(listId);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView with no recycled view inflates the row anew, so every adapter row is read,
            // whether or not the list has laid it out.
            View row = adapter.getView(i, null, list);
            // An empty value gives "||" in the middle, which the test waits on.
            rows.add(((TextView) row.findViewById(R.id.loop_title)).getText() + "|" + ((TextView) row.findViewById(R.id.loop_value)).getText()
                    + "|" + ((TextView) row.findViewById(R.id.loop_unit)).getText());
        }
        return rows;
    }

    /** Digits after the point, and whether they are drawn smaller than the whole part. */
    static String decimals(DisplayActivity screen, int listId, int row) {
        ListView list = screen.findViewById(listId);
        CharSequence value = ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.loop_value)).getText();
        // A value without a point is a whole number, reported as "0".
        int point = value.toString().indexOf('.');
        if (point < 0) {
            return "0";
        }
        // For "12.34" with one size span starting at the point, the result is "2 small"; more
        // spans, or a single span starting elsewhere, give just the count.
        RelativeSizeSpan[] spans = ((Spanned) value).getSpans(point, value.length(), RelativeSizeSpan.class);
        return (value.length() - point - 1) + (spans.length == 1 && ((Spanned) value).getSpanStart(spans[0]) == point ? " small" : "");
    }

    @Test
    public void liveDisplayReadsTheConfigurationThenPollsBothLoopsEveryThreeSeconds() throws Exception {
        MainMenu menu = LoggedIn.menu();
        Screens.runStartedServices();
        LoggedIn.tap(menu, R.string.activity_display_main_title);
        ActivityController<DisplayActivity> display = LoggedIn.open(menu, null, DisplayActivity.class);
        DisplayActivity screen = display.get();
        // The first values have arrived once loop two's first row no longer has an empty value.
        Screens.waitFor(() -> !rows(screen, R.id.loop_two_list).get(0).contains("||"), 15000);
        // The moment of the first values, the base for both the poll interval and the stop check.
        long firstValues = System.currentTimeMillis();

        // The configuration names a heating meter: loop 1 holds its totals, loop 2 the live values,
        // each with the meter's unit.
        List<String> one = rows(screen, R.id.loop_one_list);
        assertEquals(3, one.size());
        assertTrue(one.get(0), one.get(0).startsWith("Heating Energy (MWh)|") && one.get(0).endsWith("|MWh"));
        assertTrue(one.get(1).startsWith("Heating Accumulated volume (m³)|") && one.get(1).endsWith("|m³"));
        assertTrue(one.get(2).startsWith("Operating hours (h)|") && one.get(2).endsWith("|h"));
        List<String> two = rows(screen, R.id.loop_two_list);
        String[] units = {"kW", "l/h", "°C", "°C", "K"};
        for (int i = 0; i < units.length; i++) {
            // Each title ends with its unit in parentheses, followed by the value and then the
            // unit alone.
            assertTrue(two.get(i), two.get(i).endsWith("(" + units[i] + ")|" + two.get(i).split("\\|")[1] + "|" + units[i]));
        }
        // Each value has the decimals the meter reports for it, the fraction drawn smaller.
        assertEquals("2 small", decimals(screen, R.id.loop_one_list, 0));
        assertEquals("4 small", decimals(screen, R.id.loop_one_list, 1));
        assertEquals("0", decimals(screen, R.id.loop_one_list, 2));
        String[] places = {"2 small", "4 small", "2 small", "2 small", "2 small"};
        for (int i = 0; i < places.length; i++) {
            assertEquals(two.get(i), places[i], decimals(screen, R.id.loop_two_list, i));
        }

        // The next poll comes about 3 s later.
        Screens.waitFor(() -> !rows(screen, R.id.loop_two_list).equals(two), 10000);
        // 2900 ms leaves 100 ms of slack under the 3 s interval.
        assertTrue(System.currentTimeMillis() - firstValues >= 2900);

        // Two tabs; the second shows loop 2.
        ViewPager pager = screen.findViewById(R.id.pager);
        LoggedIn.tap(screen, R.string.activity_display_main_loop_two);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(screen.getString(R.string.activity_display_main_loop_two), pager.getAdapter().getPageTitle(1));

        // Leaving the screen stops the polling.
        display.pause();
        // The pause lets a poll already under way land before the snapshot.
        Thread.sleep(500);
        List<String> left = rows(screen, R.id.loop_two_list);
        // Twelve seconds after the first values would span several 3 s polls had the polling gone
        // on.
        Screens.waitFor(() -> System.currentTimeMillis() - firstValues > 12000, 15000);
        assertEquals(left, rows(screen, R.id.loop_two_list));
        display.stop().destroy();
    }
}
