/*
 * Checks the guides list and guide pages under Robolectric with a backend rule and a logged-in
 * menu. open clicks a list row and follows the ShowGuide screen it starts. page jumps the pager to
 * a page and returns the child laid out at the current scroll offset. The test covers the list, a
 * headline row that starts nothing, the pages of guide 1.1 with a full-screen image, and the text
 * and table pages of guide 4.2.
 */
package com.obronex.sonoapp.activity.guides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obronex.sonoapp.Backend;
import com.obronex.sonoapp.R;
import com.obronex.sonoapp.Screens;
import com.obronex.sonoapp.activity.LoggedIn;
import com.obronex.sonoapp.activity.MainMenu;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GuidesJobsTest {
    @Rule
    public Backend.Rule backend = new Backend.Rule();

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static ShowGuide open(GuidesActivity guides, int position) {
        ListView list = guides.findViewById(R.id.guides_list);
        // Clicks with a freshly built row view, passing the position as the id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The activity start from the click runs once the main looper idles.
        ShadowLooper.idleMainLooper();
        return Screens.follow(guides, ShowGuide.class);
    }

    private static View page(ShowGuide guide, int index) {
        ViewPager pager = guide.findViewById(R.id.pager);
        // Without smooth scrolling, the page is in place as soon as the looper idles.
        pager.setCurrentItem(index, false);
        ShadowLooper.idleMainLooper();
        // Pager children may not be in page order, so the page shown is the one whose left edge
        // equals the pager's scroll offset.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getScrollX()) {
                return child;
            }
        }
        throw new AssertionError("page " + index + " not shown");
    }

    @Test
    public void listPagesTablesAndAFullScreenImage() throws Exception {
        MainMenu menu = LoggedIn.menu();
        LoggedIn.tap(menu, R.string.activity_guides_main_title);
        GuidesActivity guides = Screens.follow(menu, GuidesActivity.class);
        ListView list = guides.findViewById(R.id.guides_list);
        // Twenty rows, headlines included.
        assertEquals(20, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("1.1", ((TextView) row.findViewById(R.id.number)).getText().toString());
        assertEquals("Using the display", ((TextView) row.findViewById(R.id.text)).getText().toString());
        // A headline opens nothing.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertNull(shadowOf(guides).getNextStartedActivity());

        // 1.1: five pages of image and text, one dot each; the image opens full screen.
        ShowGuide guide = open(guides, 1);
        assertEquals("1.1 Using the display", ((TextView) guide.findViewById(R.id.header_title)).getText().toString());
        // One dot for each page.
        assertEquals(5, ((ViewGroup) guide.findViewById(R.id.dots)).getChildCount());
        View first = page(guide, 0);
        assertEquals(guide.getString(R.string.activity_guides_main_1_1_headline), ((TextView) first.findViewById(R.id.headline)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.content).getVisibility());
        // A page with image and text shows its content and hides the table.
        assertEquals(View.GONE, first.findViewById(R.id.tableLayout).getVisibility());
        first.findViewById(R.id.image).performClick();
        FullScreenImageActivity image = Screens.follow(guide, FullScreenImageActivity.class);
        // The full-screen image must be the first picture of guide 1.1, compared by the resource
        // it was created from.
        assertEquals(R.drawable.guide_1_1_1, shadowOf(((ImageView) image.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
        assertEquals("1.1 Using the display", ((TextView) image.findViewById(R.id.header_title)).getText().toString());

        // 4.2: a text page, then an image with a table whose first row is bold, then a table alone.
        guide = open(guides, 11);
        // List row 11 is guide 4.2, and its title joins the number and the headline.
        assertEquals("4.2 " + guide.getString(R.string.activity_guides_main_4_2_headline),
                ((TextView) guide.findViewById(R.id.header_title)).getText().toString());
        assertEquals(View.GONE, page(guide, 0).findViewById(R.id.image).getVisibility());
        View table = page(guide, 1);
        ViewGroup rows = table.findViewById(R.id.tableRows);
        // The table has seven rows.
        assertEquals(7, rows.getChildCount());
        TextView head = rows.getChildAt(0).findViewById(R.id.description);
        assertEquals(guide.getString(R.string.activity_guides_main_4_2_2_table_row0_col1), head.getText().toString());
        // Masking with BOLD checks the bold bit whatever other style bits are set.
        assertEquals(Typeface.BOLD, head.getTypeface().getStyle() & Typeface.BOLD);
        // A page with a table hides the text content.
        assertEquals(View.GONE, table.findViewById(R.id.content).getVisibility());
        // The third page, a table alone, has no image.
        assertEquals(View.GONE, page(guide, 2).findViewById(R.id.image).getVisibility());
    }
}
