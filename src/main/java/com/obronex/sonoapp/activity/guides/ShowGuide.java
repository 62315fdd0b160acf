/*
 * Shows one numbered guide as a set of swipeable pages, each built from an image, HTML text and a
 * table of rows. onCreate reads the guide number and title from the launching Intent, loadGuide
 * turns that number into a list of GuidePage objects, and a ViewPager adapter inflates each page
 * on demand through createPage. A row of dots under the pager marks the current page and is
 * rebuilt on every page change. Taps on a page image open FullScreenImageActivity with that image
 * and the combined title. The page list and headline are filled once in onCreate and only read
 * afterwards.
 */
package com.obronex.sonoapp.activity.guides;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.util.App;

import java.util.ArrayList;
import java.util.List;

public class ShowGuide extends Activity {
    /**
     * Raw "GUIDE_NUMBER" extra; it selects the guide content in loadGuide and forms the first half
     * of the full title.
     */
    private String guideNumber;
    private String guideTitle;
    /**
     * Set by loadGuide to the chosen guide's headline string and copied onto every page that has
     * text; it stays null when no guide matches.
     */
    private String headline;
    /**
     * Horizontal padding in pixels for each dot, computed from screen density in onCreate before
     * the first updateDots call, so dots built earlier would get 0.
     */
    private int padding = 0;
    /**
     * Filled by loadGuide; list order is swipe order, and its size is both the adapter's page
     * count and the number of dots.
     */
    private List<GuidePage> pages = new ArrayList<>();

    /**
     * Inflates the view for one pager position and fills its three optional parts, text, image and
     * table, hiding each part whose data is absent so a page shows only what its GuidePage holds.
     */
    private View createPage(ViewGroup parent, final int position) {
        final GuidePage page = pages.get(position);

        int layoutResourceId = R.layout.page_item_guides_show;
        // Only the anonymous GuidePage built for guide 1.2 overrides isStaticImage to true; every
        // other page uses the default layout.
        if (page.isStaticImage()) {
            layoutResourceId = R.layout.page_item_guides_show_static_image;
        }

        // Not attached here because the pager adapter's instantiateItem adds the returned view to
        // the container itself; attaching twice would fail.
        View v = getLayoutInflater().inflate(layoutResourceId, parent, false);

        TextView headline = (TextView) v.findViewById(R.id.headline);
        headline.setText(this.headline);

        // TEXT...
        String pageText = page.getText();
        // A null text hides both the content and the headline, so table-only and image-only pages
        // show no headline; note that content is looked up again here rather than reused.
        if (pageText != null) {
            TextView content = (TextView) v.findViewById(R.id.content);
            content.setText(Html.fromHtml(pageText));
        } else {
            v.findViewById(R.id.content).setVisibility(View.GONE);
            v.findViewById(R.id.headline).setVisibility(View.GONE);
        }

        // IMAGE...
        if (page.getImageResId() != null) {
            // The image id is an Integer, and null means the page has no image; the page object is
            // final so the click listener can read its id later.
            ImageView image = (ImageView) v.findViewById(R.id.image);
            image.setImageResource(page.getImageResId());
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The full-screen screen gets the same image id and the "number title" string
                    // built by buildFullTitle, the same text as the header.
                    Intent i = new Intent(ShowGuide.this, FullScreenImageActivity.class);
                    i.putExtra("EXTRA_IMAGE_RESOURCE_ID", page.getImageResId());
					i.putExtra("EXTRA_TITLE", buildFullTitle());
                    startActivity(i);
                }
            });
        } else {
            // Without an image id the ImageView is hidden so it takes no space in the layout.
            v.findViewById(R.id.image).setVisibility(View.GONE);
        }

        // TABLE...
        TableData table = page.getTable();
        // A page without a table hides the whole table layout rather than leaving an empty table
        // area.
        if (table != null) {
            ViewGroup tableRows = (ViewGroup) v.findViewById(R.id.tableRows);
            // Clears any child views already inside the row container before the rows of this page
            // are added, so only this table's rows remain.
            tableRows.removeAllViews();

            List<TableRow> rows = table.getRows();
            for (TableRow row : rows) {
                // Each row chooses its own layout, so rows in one table can differ: the default
                // layout, the value-left layout or the image-left layout.
                View tr = getLayoutInflater().inflate(row.getLayoutResId(), tableRows, false);

                TextView description = (TextView) tr.findViewById(R.id.description);
                description.setText(row.getDescription());

                View value = tr.findViewById(R.id.value);
                // The kind of the value view depends on which row layout was inflated; the
                // image-left layout is handled as an image, all others as text.
                if (value instanceof ImageView) {
                    ((ImageView)value).setImageResource(row.getImageResId());
                } else {
                    // For text rows, the value may be an empty string, as with the header rows
                    // built in loadGuide, which leaves the value column blank.
                    TextView valueTextView = (TextView) value;
                    valueTextView.setText(row.getValue());
                    if (row.isBold()) {
                        valueTextView.setTypeface(valueTextView.getTypeface(), Typeface.BOLD);
                    }
                }

                // Bold applies to the description in every layout, while the value is made bold
                // only in the text branch above, so image rows never bold an image.
                if (row.isBold()) {
                    description.setTypeface(description.getTypeface(), Typeface.BOLD);
                }
                tableRows.addView(tr);
            }
        } else {
            v.findViewById(R.id.tableLayout).setVisibility(View.GONE);
        }

        return v;
    }

	/**
	 * Joins number and title with one space, for example number "2.1" and title "Setup" give "2.1
	 * Setup"; used for both the header and the full-screen image title.
	 */
	private String buildFullTitle() {
		return guideNumber +  " " + guideTitle;
	}

    /**
     * Rebuilds the whole dot row from scratch for the given selected position rather than toggling
     * one dot, so it also works for the very first call with position 0.
     */
    private void updateDots(int pos) {
        // With exactly one page the whole bottom area, dots included, is hidden since there is
        // nothing to swipe to; an empty page list falls through and builds no dots.
        if (pages.size() == 1) {
            findViewById(R.id.bottomLayout).setVisibility(View.GONE);
        } else {
            ViewGroup vg = (ViewGroup) findViewById(R.id.dots);
            // Drops the dots of the previous call so repeated page changes do not pile up extra
            // dots.
            vg.removeAllViewsInLayout();

            // One dot per page; for example five pages with pos 2 give unselected, unselected,
            // selected, unselected, unselected.
            for (int i = 0; i < pages.size(); i++) {
                int resId = R.drawable.dot_unselected;
                if (pos == i) {
                    resId = R.drawable.dot_selected;
                }

                ImageView iv = new ImageView(this);
                iv.setImageResource(resId);
                // Left and right padding only, so neighbouring dots are separated by twice this
                // value.
                iv.setPadding(padding, 0, padding, 0);
                vg.addView(iv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * Appends the pages of the guide whose localized guide-number string equals the argument and
     * sets headline; it does not clear pages first, so it is meant to run once per activity. The
     * argument is compared with equals and must be non-null.
     */
    public void loadGuide(String guide) {
        // The keys are read from string resources, so matching follows the current locale's
        // strings and the caller must pass exactly the same text.
        String guide_1_1 = getString(R.string.activity_guides_main_1_1);
        String guide_1_2 = getString(R.string.activity_guides_main_1_2);
        String guide_1_3 = getString(R.string.activity_guides_main_1_3);

        String guide_2_1 = getString(R.string.activity_guides_main_2_1);
        String guide_2_2 = getString(R.string.activity_guides_main_2_2);

        String guide_3_1 = getString(R.string.activity_guides_main_3_1);

        String guide_4_1 = getString(R.string.activity_guides_main_4_1);
        String guide_4_2 = getString(R.string.activity_guides_main_4_2);
        String guide_4_3 = getString(R.string.activity_guides_main_4_3);
        String guide_4_4 = getString(R.string.activity_guides_main_4_4);

        String guide_5_1 = getString(R.string.activity_guides_main_5_1);
        String guide_5_2 = getString(R.string.activity_guides_main_5_2);
        String guide_5_3 = getString(R.string.activity_guides_main_5_3);

        String guide_6_1 = getString(R.string.activity_guides_main_6_1);

        // The branches are mutually exclusive; if none matches, pages stays empty and headline
        // null, giving a pager with no pages and no dots.
        if (guide.equals(guide_1_1)) {
            // GUIDE 1.1
            headline = getString(R.string.activity_guides_main_1_1_headline);
            pages.add(new GuidePage(R.drawable.guide_1_1_1, getString(R.string.activity_guides_main_1_1_text_1)));
            pages.add(new GuidePage(R.drawable.guide_1_1_2, getString(R.string.activity_guides_main_1_1_text_2)));
            pages.add(new GuidePage(R.drawable.guide_1_1_3, getString(R.string.activity_guides_main_1_1_text_3)));
            pages.add(new GuidePage(R.drawable.guide_1_1_4, getString(R.string.activity_guides_main_1_1_text_4)));
            pages.add(new GuidePage(R.drawable.guide_1_1_5, getString(R.string.activity_guides_main_1_1_text_5)));
        } else if (guide.equals(guide_1_2)) {
            // GUIDE 1.2
            headline = getString(R.string.activity_guides_main_1_2_headline);

            // Each row pairs a description string with an icon, using the image-left row layout
            // through the two-argument icon constructor.
            List<TableRow> rows = new ArrayList<>();
            rows.add(new TableRow(getString(R.string.activity_guides_main_1_2_row_1), R.drawable.ic_working_symbol));
            rows.add(new TableRow(getString(R.string.activity_guides_main_1_2_row_2), R.drawable.ic_accumulated_energy));
            rows.add(new TableRow(getString(R.string.activity_guides_main_1_2_row_3), R.drawable.ic_accumulated_flow));
            rows.add(new TableRow(getString(R.string.activity_guides_main_1_2_row_4), R.drawable.ic_total_hours));
            rows.add(new TableRow(getString(R.string.activity_guides_main_1_2_row_5), R.drawable.ic_instant_power));
            rows.add(new TableRow(getString(R.string.activity_guides_main_1_2_row_6), R.drawable.ic_supply_return));
            rows.add(new TableRow(getString(R.string.activity_guides_main_1_2_row_7), R.drawable.ic_alarm));
            rows.add(new TableRow(getString(R.string.activity_guides_main_1_2_row_8), R.drawable.ic_service));
            rows.add(new TableRow(getString(R.string.activity_guides_main_1_2_row_9), R.drawable.ic_battery));
            rows.add(new TableRow(getString(R.string.activity_guides_main_1_2_row_10), R.drawable.ic_wired_communication));
            rows.add(new TableRow(getString(R.string.activity_guides_main_1_2_row_11), R.drawable.ic_wireless_communication));
            rows.add(new TableRow(getString(R.string.activity_guides_main_1_2_row_12), R.drawable.ic_pulse));
            rows.add(new TableRow(getString(R.string.activity_guides_main_1_2_row_13), R.drawable.ic_decimal_emphasizer));
            rows.add(new TableRow(getString(R.string.activity_guides_main_1_2_row_14), R.drawable.ic_units_field));

            TableData table = new TableData(rows);
            // Anonymous subclass so this single page uses the static-image page layout; the page
            // has an image and table but no text, so its headline and content are hidden.
            pages.add(new GuidePage(R.drawable.guide_1_2_1, table, null) {
                @Override
                public boolean isStaticImage() {
                    return true;
                }
            });
        } else if (guide.equals(guide_1_3)) {
            // GUIDE 1.3
            headline = getString(R.string.activity_guides_main_1_3_headline);

            List<TableRow> rows = new ArrayList<>();
            // With the value-left layout the first argument is still the description and the
            // second the value; the layout decides on which side the value appears.
            rows.add(new TableRow(getString(R.string.activity_guides_main_1_3_table_row1_col2), getString(R.string.activity_guides_main_1_3_table_row1_col1), R.layout.page_item_guides_table_row_value_left));
            rows.add(new TableRow(getString(R.string.activity_guides_main_1_3_table_row2_col2), getString(R.string.activity_guides_main_1_3_table_row2_col1), R.layout.page_item_guides_table_row_value_left));
            rows.add(new TableRow(getString(R.string.activity_guides_main_1_3_table_row3_col2), getString(R.string.activity_guides_main_1_3_table_row3_col1), R.layout.page_item_guides_table_row_value_left));
            rows.add(new TableRow(getString(R.string.activity_guides_main_1_3_table_row4_col2), getString(R.string.activity_guides_main_1_3_table_row4_col1), R.layout.page_item_guides_table_row_value_left));
            rows.add(new TableRow(getString(R.string.activity_guides_main_1_3_table_row5_col2), getString(R.string.activity_guides_main_1_3_table_row5_col1), R.layout.page_item_guides_table_row_value_left));
            rows.add(new TableRow(getString(R.string.activity_guides_main_1_3_table_row6_col2), getString(R.string.activity_guides_main_1_3_table_row6_col1), R.layout.page_item_guides_table_row_value_left));
            rows.add(new TableRow(getString(R.string.activity_guides_main_1_3_table_row7_col2), getString(R.string.activity_guides_main_1_3_table_row7_col1), R.layout.page_item_guides_table_row_value_left));
            rows.add(new TableRow(getString(R.string.activity_guides_main_1_3_table_row8_col2), getString(R.string.activity_guides_main_1_3_table_row8_col1), R.layout.page_item_guides_table_row_value_left));
            rows.add(new TableRow(getString(R.string.activity_guides_main_1_3_table_row9_col2), getString(R.string.activity_guides_main_1_3_table_row9_col1), R.layout.page_item_guides_table_row_value_left));
            rows.add(new TableRow(getString(R.string.activity_guides_main_1_3_table_row10_col2), getString(R.string.activity_guides_main_1_3_table_row10_col1), R.layout.page_item_guides_table_row_value_left));
            rows.add(new TableRow(getString(R.string.activity_guides_main_1_3_table_row11_col2), getString(R.string.activity_guides_main_1_3_table_row11_col1), R.layout.page_item_guides_table_row_value_left));
            rows.add(new TableRow(getString(R.string.activity_guides_main_1_3_table_row12_col2), getString(R.string.activity_guides_main_1_3_table_row12_col1), R.layout.page_item_guides_table_row_value_left));
            rows.add(new TableRow(getString(R.string.activity_guides_main_1_3_table_row13_col2), getString(R.string.activity_guides_main_1_3_table_row13_col1), R.layout.page_item_guides_table_row_value_left));
            rows.add(new TableRow(getString(R.string.activity_guides_main_1_3_table_row14_col2), getString(R.string.activity_guides_main_1_3_table_row14_col1), R.layout.page_item_guides_table_row_value_left));
            rows.add(new TableRow(getString(R.string.activity_guides_main_1_3_table_row15_col2), getString(R.string.activity_guides_main_1_3_table_row15_col1), R.layout.page_item_guides_table_row_value_left));
            rows.add(new TableRow(getString(R.string.activity_guides_main_1_3_table_row16_col2), getString(R.string.activity_guides_main_1_3_table_row16_col1), R.layout.page_item_guides_table_row_value_left));
            rows.add(new TableRow(getString(R.string.activity_guides_main_1_3_table_row17_col2), getString(R.string.activity_guides_main_1_3_table_row17_col1), R.layout.page_item_guides_table_row_value_left));
            rows.add(new TableRow(getString(R.string.activity_guides_main_1_3_table_row18_col2), getString(R.string.activity_guides_main_1_3_table_row18_col1), R.layout.page_item_guides_table_row_value_left));

            TableData table = new TableData(rows);
            // Table-only page: image id and text are null, so createPage hides both image and text
            // parts.
            pages.add(new GuidePage(table, null));
        } else if (guide.equals(guide_2_1)) {
            // GUIDE 2.1
            headline = getString(R.string.activity_guides_main_2_1_headline);
            pages.add(new GuidePage(R.drawable.guide_2_1_1, getString(R.string.activity_guides_main_2_1_text_1)));
            pages.add(new GuidePage(R.drawable.guide_2_1_2, getString(R.string.activity_guides_main_2_1_text_2)));
            pages.add(new GuidePage(R.drawable.guide_2_1_3, getString(R.string.activity_guides_main_2_1_text_3)));
            pages.add(new GuidePage(R.drawable.guide_2_1_4, getString(R.string.activity_guides_main_2_1_text_4)));
            pages.add(new GuidePage(R.drawable.guide_2_1_5, getString(R.string.activity_guides_main_2_1_text_5)));
        } else if (guide.equals(guide_2_2)) {
            // GUIDE 2.2
            headline = getString(R.string.activity_guides_main_2_2_headline);
            pages.add(new GuidePage(R.drawable.guide_2_2_1, getString(R.string.activity_guides_main_2_2_text_1)));
            pages.add(new GuidePage(R.drawable.guide_2_2_2, getString(R.string.activity_guides_main_2_2_text_2)));
            pages.add(new GuidePage(R.drawable.guide_2_2_3, getString(R.string.activity_guides_main_2_2_text_3)));
            pages.add(new GuidePage(R.drawable.guide_2_2_4, getString(R.string.activity_guides_main_2_2_text_4)));
        } else if (guide.equals(guide_3_1)) {
            // GUIDE 3.1
            headline = getString(R.string.activity_guides_main_3_1_headline);
            pages.add(new GuidePage(R.drawable.guide_3_1_1, getString(R.string.activity_guides_main_3_1_text_1)));
            pages.add(new GuidePage(R.drawable.guide_3_1_2, getString(R.string.activity_guides_main_3_1_text_2)));
            pages.add(new GuidePage(R.drawable.guide_3_1_3, getString(R.string.activity_guides_main_3_1_text_3)));
            pages.add(new GuidePage(R.drawable.guide_3_1_4, getString(R.string.activity_guides_main_3_1_text_4)));
            pages.add(new GuidePage(R.drawable.guide_3_1_5, getString(R.string.activity_guides_main_3_1_text_5)));
            pages.add(new GuidePage(R.drawable.guide_3_1_6, getString(R.string.activity_guides_main_3_1_text_6)));
            pages.add(new GuidePage(R.drawable.guide_3_1_7, getString(R.string.activity_guides_main_3_1_text_7)));
            pages.add(new GuidePage(R.drawable.guide_3_1_8, getString(R.string.activity_guides_main_3_1_text_8)));
        } else if (guide.equals(guide_4_1)) {
            // GUIDE 4.1
            headline = getString(R.string.activity_guides_main_4_1_headline);
            pages.add(new GuidePage(R.drawable.guide_4_3_1, getString(R.string.activity_guides_main_4_1_text_1)));
            pages.add(new GuidePage(R.drawable.guide_4_3_2, getString(R.string.activity_guides_main_4_1_text_2)));
            pages.add(new GuidePage(R.drawable.guide_4_3_3, getString(R.string.activity_guides_main_4_1_text_3)));
            pages.add(new GuidePage(R.drawable.guide_4_3_4, getString(R.string.activity_guides_main_4_1_text_4)));
            pages.add(new GuidePage(R.drawable.guide_4_3_5, getString(R.string.activity_guides_main_4_1_text_5)));
            pages.add(new GuidePage(R.drawable.guide_4_3_6, getString(R.string.activity_guides_main_4_1_text_6)));
        } else if (guide.equals(guide_4_2)) {
            // GUIDE 4.2: 1), 2) + 3)
            headline = getString(R.string.activity_guides_main_4_2_headline);
            // This guide has three pages: text only, then an image with a table, then a table
            // alone.
            pages.add(new GuidePage(getString(R.string.activity_guides_main_4_2_text_1)));

            List<TableRow> rows = new ArrayList<>();
            // The third argument true marks this first row bold in both columns, making it read as
            // a table header.
            rows.add(new TableRow(getString(R.string.activity_guides_main_4_2_2_table_row0_col1), getString(R.string.activity_guides_main_4_2_2_table_row0_col2), true));
            rows.add(new TableRow(getString(R.string.activity_guides_main_4_2_2_table_row1_col1), getString(R.string.activity_guides_main_4_2_2_table_row1_col2)));
            rows.add(new TableRow(getString(R.string.activity_guides_main_4_2_2_table_row2_col1), getString(R.string.activity_guides_main_4_2_2_table_row2_col2)));
            rows.add(new TableRow(getString(R.string.activity_guides_main_4_2_2_table_row3_col1), getString(R.string.activity_guides_main_4_2_2_table_row3_col2)));
            rows.add(new TableRow(getString(R.string.activity_guides_main_4_2_2_table_row4_col1), getString(R.string.activity_guides_main_4_2_2_table_row4_col2)));
            rows.add(new TableRow(getString(R.string.activity_guides_main_4_2_2_table_row5_col1), getString(R.string.activity_guides_main_4_2_2_table_row5_col2)));
            rows.add(new TableRow(getString(R.string.activity_guides_main_4_2_2_table_row6_col1), getString(R.string.activity_guides_main_4_2_2_table_row6_col2)));
            TableData table = new TableData(rows);
            pages.add(new GuidePage(R.drawable.guide_4_2_2, table, null));

            rows = new ArrayList<>();
            // Header row with an empty value so only the bold description text shows in that row.
            rows.add(new TableRow(getString(R.string.activity_guides_main_4_2_4_table_headline), "", true));
            rows.add(new TableRow(getString(R.string.activity_guides_main_4_2_4_table_row1_col1), getString(R.string.activity_guides_main_4_2_4_table_row1_col2)));
            rows.add(new TableRow(getString(R.string.activity_guides_main_4_2_4_table_row2_col1), getString(R.string.activity_guides_main_4_2_4_table_row2_col2)));
            rows.add(new TableRow(getString(R.string.activity_guides_main_4_2_4_table_row3_col1), getString(R.string.activity_guides_main_4_2_4_table_row3_col2)));
            table = new TableData(rows);
            pages.add(new GuidePage(table, null));
        } else if (guide.equals(guide_4_3)) {
            // GUIDE 4.3: 1), 2) + 3)
            headline = getString(R.string.activity_guides_main_4_3_headline);
            pages.add(new GuidePage(getString(R.string.activity_guides_main_4_3_text_1)));

            List<TableRow> rows = new ArrayList<>();
            rows.add(new TableRow(getString(R.string.activity_guides_main_4_3_2_table_row0_col1), getString(R.string.activity_guides_main_4_3_2_table_row0_col2), true));
            rows.add(new TableRow(getString(R.string.activity_guides_main_4_3_2_table_row1_col1), getString(R.string.activity_guides_main_4_3_2_table_row1_col2)));
            rows.add(new TableRow(getString(R.string.activity_guides_main_4_3_2_table_row2_col1), getString(R.string.activity_guides_main_4_3_2_table_row2_col2)));
            rows.add(new TableRow(getString(R.string.activity_guides_main_4_3_2_table_row3_col1), getString(R.string.activity_guides_main_4_3_2_table_row3_col2)));
            rows.add(new TableRow(getString(R.string.activity_guides_main_4_3_2_table_row4_col1), getString(R.string.activity_guides_main_4_3_2_table_row4_col2)));
            TableData table = new TableData(rows);
            pages.add(new GuidePage(R.drawable.guide_4_3_2, table, null));

            rows = new ArrayList<>();
            rows.add(new TableRow(getString(R.string.activity_guides_main_4_3_3_table_row1_col1), "", true));
            rows.add(new TableRow(getString(R.string.activity_guides_main_4_3_3_table_row1_col1), getString(R.string.activity_guides_main_4_3_3_table_row1_col2)));
            rows.add(new TableRow(getString(R.string.activity_guides_main_4_3_3_table_row2_col1), getString(R.string.activity_guides_main_4_3_3_table_row2_col2)));
            rows.add(new TableRow(getString(R.string.activity_guides_main_4_3_3_table_row3_col1), getString(R.string.activity_guides_main_4_3_3_table_row3_col2)));
            table = new TableData(rows);
            pages.add(new GuidePage(table, null));
        } else if (guide.equals(guide_4_4)) {
            // GUIDE 4.4: 1) + 2)
            headline = getString(R.string.activity_guides_main_4_4_headline);

            List<TableRow> rows = new ArrayList<>();
            rows.add(new TableRow(getString(R.string.activity_guides_main_4_4_1_table_row0_col1), getString(R.string.activity_guides_main_4_4_1_table_row0_col2), true));
            rows.add(new TableRow(getString(R.string.activity_guides_main_4_4_1_table_row1_col1), getString(R.string.activity_guides_main_4_4_1_table_row1_col2)));
            rows.add(new TableRow(getString(R.string.activity_guides_main_4_4_1_table_row2_col1), getString(R.string.activity_guides_main_4_4_1_table_row2_col2)));
            rows.add(new TableRow(getString(R.string.activity_guides_main_4_4_1_table_row3_col1), getString(R.string.activity_guides_main_4_4_1_table_row3_col2)));
            rows.add(new TableRow(getString(R.string.activity_guides_main_4_4_1_table_row4_col1), getString(R.string.activity_guides_main_4_4_1_table_row4_col2)));
            TableData table = new TableData(rows);
            pages.add(new GuidePage(R.drawable.guide_4_3_2, table, null));

            rows = new ArrayList<>();
            rows.add(new TableRow(getString(R.string.activity_guides_main_4_4_2_table_row1_col1), "", true));
            rows.add(new TableRow(getString(R.string.activity_guides_main_4_4_2_table_row1_col1), getString(R.string.activity_guides_main_4_4_2_table_row1_col2)));
            rows.add(new TableRow(getString(R.string.activity_guides_main_4_4_2_table_row2_col1), getString(R.string.activity_guides_main_4_4_2_table_row2_col2)));
            rows.add(new TableRow(getString(R.string.activity_guides_main_4_4_2_table_row3_col1), getString(R.string.activity_guides_main_4_4_2_table_row3_col2)));
            table = new TableData(rows);
            pages.add(new GuidePage(table, null));
        } else if (guide.equals(guide_5_1)) {
            // GUIDE 5.1
            headline = getString(R.string.activity_guides_main_5_1_headline);

            List<TableRow> rows = new ArrayList<>();
            rows.add(new TableRow(getString(R.string.activity_guides_main_5_1_table_row0_col1), getString(R.string.activity_guides_main_5_1_table_row0_col2), true));
            rows.add(new TableRow(getString(R.string.activity_guides_main_5_1_table_row1_col2), getString(R.string.activity_guides_main_5_1_table_row1_col1), R.layout.page_item_guides_table_row_value_left));
            rows.add(new TableRow(getString(R.string.activity_guides_main_5_1_table_row2_col2), getString(R.string.activity_guides_main_5_1_table_row2_col1), R.layout.page_item_guides_table_row_value_left));
            rows.add(new TableRow(getString(R.string.activity_guides_main_5_1_table_row3_col2), getString(R.string.activity_guides_main_5_1_table_row3_col1), R.layout.page_item_guides_table_row_value_left));
            rows.add(new TableRow(getString(R.string.activity_guides_main_5_1_table_row4_col2), getString(R.string.activity_guides_main_5_1_table_row4_col1), R.layout.page_item_guides_table_row_value_left));

            TableData table = new TableData(rows);
            pages.add(new GuidePage(table, null));
        } else if (guide.equals(guide_5_2)) {
            // GUIDE 5.2
            headline = getString(R.string.activity_guides_main_5_2_headline);
            pages.add(new GuidePage(R.drawable.guide_5_2_2, getString(R.string.activity_guides_main_5_2_text_1)));
            pages.add(new GuidePage(R.drawable.guide_5_2_3, getString(R.string.activity_guides_main_5_2_text_2)));
        } else if (guide.equals(guide_5_3)) {
            // GUIDE 5.3
            headline = getString(R.string.activity_guides_main_5_3_headline);
            pages.add(new GuidePage(R.drawable.guide_5_3_1, getString(R.string.activity_guides_main_5_3_text_1)));
            pages.add(new GuidePage(R.drawable.guide_5_3_2, getString(R.string.activity_guides_main_5_3_text_2)));
            pages.add(new GuidePage(R.drawable.guide_5_3_3, getString(R.string.activity_guides_main_5_3_text_3)));
            pages.add(new GuidePage(R.drawable.guide_5_3_4, getString(R.string.activity_guides_main_5_3_text_4)));
        } else if (guide.equals(guide_6_1)) {
            // GUIDE 6.1
            headline = getString(R.string.activity_guides_main_6_1_headline);
            pages.add(new GuidePage(R.drawable.guide_6_1_1, getString(R.string.activity_guides_main_6_1_text_1)));
            pages.add(new GuidePage(R.drawable.guide_6_1_2, getString(R.string.activity_guides_main_6_1_text_2)));
            pages.add(new GuidePage(R.drawable.guide_6_1_3, getString(R.string.activity_guides_main_6_1_text_3)));
            pages.add(new GuidePage(R.drawable.guide_6_1_4, getString(R.string.activity_guides_main_6_1_text_4)));
            pages.add(new GuidePage(R.drawable.guide_6_1_5, getString(R.string.activity_guides_main_6_1_text_5)));
            pages.add(new GuidePage(R.drawable.guide_6_1_6, getString(R.string.activity_guides_main_6_1_text_6)));
            pages.add(new GuidePage(R.drawable.guide_6_1_7, getString(R.string.activity_guides_main_6_1_text_7)));
        }
    }

    /**
     * Setup order matters: content view first so findViewById works, then intent extras, pages,
     * padding and dots, and only then the pager adapter, which reads the filled pages list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().getLogger().debug("Show", "onCreate this Activity.");
        super.setContentView(R.layout.activity_guides_show);

        // Both extras may be missing from the Intent, in which case getStringExtra returns null.
        guideNumber = getIntent().getStringExtra("GUIDE_NUMBER");
		guideTitle = getIntent().getStringExtra("GUIDE_TITLE");

        // Setting title...
		TextView headerTitle = (TextView) findViewById(R.id.header_title);
		headerTitle.setText(buildFullTitle());

		// Must run before updateDots and setAdapter, since both read pages.size().
		loadGuide(guideNumber);

        final float scale = getResources().getDisplayMetrics().density;
        // Converts 4 dp to pixels with rounding; for example density 2.625 gives 10.5 + 0.5 =
        // 11.0, so 11 px, and density 1.5 gives 6.5, which truncates to 6 px.
        padding = (int) (4 * scale + 0.5f);

        // Draws the dots for the first page, since the page change listener is not called for the
        // initial position.
        updateDots(0);

        ViewPager vp = (ViewPager) findViewById(R.id.pager);
        // Simple view-based adapter: each page view serves as its own key object, and pages are
        // inflated and removed as the pager moves, so createPage can run several times for the
        // same position.
        vp.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Matches because instantiateItem returns the view itself as the key object.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The view is built unattached and added here, which is why createPage inflates
                // with attachToRoot false.
                View v = createPage(container, position);
                container.addView(v);
                return v;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the view that was added for this position; the key object is that same
                // view, so the cast holds.
                container.removeView((View) object);
            }
        });

        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int pos) {
                App.getInstance().getLogger().info("Show", "Changed page");
                // Only selection changes matter for the dots; scroll progress and scroll state are
                // ignored.
                updateDots(pos);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Holds the ordered rows of one page's table; it keeps the given list reference as it is.
     */
    private class TableData {
        private final List<TableRow> rows;

        public TableData(List<TableRow> rows) {
            this.rows = rows;
        }

        public List<TableRow> getRows() {
            return rows;
        }
    }

    /**
     * One table row: a description plus either a text value or an icon, the row layout to inflate
     * and a bold flag; the constructors chain down to the four-argument one.
     */
    private class TableRow {
        String description;
        String value;
        /**
         * Set only by the icon constructor; text rows keep the default 0 and never read it,
         * because their layouts have a text value view.
         */
        int imageResId;
        /**
         * Row layout resource that createPage inflates, deciding whether the value view is text or
         * an image.
         */
        int layoutResId;
        boolean bold = false;

        public TableRow(String description, String value) {
            this(description, value, false);
        }

        /**
         * Uses the default two-column row layout; callers pass true for header rows.
         */
        public TableRow(String description, String value, boolean bold) {
            this(description, value, R.layout.page_item_guides_table_row, bold);
        }

        /**
         * Lets callers choose the row layout, such as the value-left layout, with bold off.
         */
        public TableRow(String description, String value, int layoutResId) {
            this(description, value, layoutResId, false);
        }

        /**
         * Icon rows have a null text value and use the image-left layout, whose value view is an
         * ImageView, so createPage never reads the null value.
         */
        public TableRow(String description, int imageResId) {
            this(description, null, R.layout.page_item_guides_table_row_image_left, false);
            // Assigned after the chained call because the four-argument constructor has no image
            // parameter.
            this.imageResId = imageResId;
        }

        public TableRow(String description, String value, int layoutResId, boolean bold) {
            this.description = description;
            this.value = value;
            this.layoutResId = layoutResId;
            this.bold = bold;
        }

        public String getDescription() {
            return description;
        }

        public String getValue() {
            return value;
        }

        public int getImageResId() {
            return imageResId;
        }

        public int getLayoutResId() {
            return layoutResId;
        }

        public boolean isBold() {
            return bold;
        }
    }

    /**
     * Content of one pager page; any of text, image id and table may be null, and createPage hides
     * the matching part of the page.
     */
    private class GuidePage {
        private final String text;
        /**
         * Boxed so that null can mean "no image"; createPage tests it against null before using
         * it.
         */
        private final Integer imageResId;
        private final TableData table;

        public GuidePage(String text) {
            imageResId = null;
            this.text = text;
            table = null;
        }

        /**
         * Lets a page carry both an image and a table; the loaded guides pass null text, so these
         * pages show no headline.
         */
        public GuidePage(Integer imageResId, TableData table, String text) {
            this.imageResId = imageResId;
            this.text = text;
            this.table = table;
        }

        public GuidePage(Integer imageResId, String text) {
            this.imageResId = imageResId;
            this.text = text;
            this.table = null;
        }

        public GuidePage(TableData table, String text) {
            this.table = table;
            this.text = text;
            this.imageResId = null;
        }

        public String getText() {
            return text;
        }

        public Integer getImageResId() {
            return imageResId;
        }

        public TableData getTable() {
            return table;
        }

        /**
         * Chooses the static-image page layout in createPage; subclasses override it to return
         * true.
         */
        public boolean isStaticImage() {
            return false;
        }
    }
}
