/*
 * Lists the help guides in groups and opens ShowGuide for the one tapped. buildGuides makes a
 * fixed, ordered list of string-resource items in which the first item of each group is a
 * headline. The same list instance is given to GuideAdapter and kept by the click listener, so a
 * clicked row's position indexes straight into it. Tapping a headline does nothing; tapping a
 * guide starts ShowGuide with that item's number and text as extras.
 */
package com.obronex.sonoapp.activity.guides;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.util.App;

import app.meter.adapter.GuideAdapter;

import java.util.ArrayList;

/**
 * Activity listing the available guides.
 */
public class GuidesActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.getInstance().getLogger().log(GuidesActivity.class.getSimpleName(), "onCreate this Activity.");

        // Inflates the layout that holds the guides_list ListView used below.
        super.setContentView(R.layout.activity_guides_main);

        final ListView listView = (ListView) findViewById(R.id.guides_list);
        // Kept in a final local so the click listener below reads the very list the adapter shows.
        final ArrayList<GuideAdapter.GuideItem> guides = buildGuides();
        listView.setAdapter(new GuideAdapter(this, guides));

        // Register an OnClickListener to handle click on list item
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {

                // Assumes the adapter shows one row per item, in list order, so that position
                // matches the list index.
                GuideAdapter.GuideItem guide = guides.get(position);

                // Only navigate if we have clicked a guide and not a headline
                if (!guide.isHeadline()) {
                    Intent intent = new Intent(GuidesActivity.this, ShowGuide.class);
                    // ShowGuide receives the item's number and text under the GUIDE_NUMBER and
                    // GUIDE_TITLE keys.
                    intent.putExtra("GUIDE_NUMBER", guide.getNumber());
                    intent.putExtra("GUIDE_TITLE", guide.getText());

                    // Starts ShowGuide with those two extras.
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Order is significant because list index is row position. Each group starts with one headline
     * item, flagged true, followed by its guides, flagged false. That gives six groups and 20
     * items in all: 6 headlines and 14 guides.
     */
    private ArrayList<GuideAdapter.GuideItem> buildGuides() {

        final ArrayList<GuideAdapter.GuideItem> res = new ArrayList<>();

        // Headline for group 1; the true flag marks it as a heading that the click handler
        // ignores.
        res.add(new GuideAdapter.GuideItem(getString(R.string.activity_guides_main_1_0), getString(R.string.activity_guides_main_1_0_headline), true));
        res.add(new GuideAdapter.GuideItem(getString(R.string.activity_guides_main_1_1), getString(R.string.activity_guides_main_1_1_headline), false));
        res.add(new GuideAdapter.GuideItem(getString(R.string.activity_guides_main_1_2), getString(R.string.activity_guides_main_1_2_headline), false));
        res.add(new GuideAdapter.GuideItem(getString(R.string.activity_guides_main_1_3), getString(R.string.activity_guides_main_1_3_headline), false));

        // Group 2: one headline and two guides.
        res.add(new GuideAdapter.GuideItem(getString(R.string.activity_guides_main_2_0), getString(R.string.activity_guides_main_2_0_headline), true));
        res.add(new GuideAdapter.GuideItem(getString(R.string.activity_guides_main_2_1), getString(R.string.activity_guides_main_2_1_headline), false));
        res.add(new GuideAdapter.GuideItem(getString(R.string.activity_guides_main_2_2), getString(R.string.activity_guides_main_2_2_headline), false));

        // Group 3: one headline and a single guide.
        res.add(new GuideAdapter.GuideItem(getString(R.string.activity_guides_main_3_0), getString(R.string.activity_guides_main_3_0_headline), true));
        res.add(new GuideAdapter.GuideItem(getString(R.string.activity_guides_main_3_1), getString(R.string.activity_guides_main_3_1_headline), false));

        // Group 4: one headline and four guides.
        res.add(new GuideAdapter.GuideItem(getString(R.string.activity_guides_main_4_0), getString(R.string.activity_guides_main_4_0_headline), true));
        res.add(new GuideAdapter.GuideItem(getString(R.string.activity_guides_main_4_1), getString(R.string.activity_guides_main_4_1_headline), false));
        res.add(new GuideAdapter.GuideItem(getString(R.string.activity_guides_main_4_2), getString(R.string.activity_guides_main_4_2_headline), false));
        res.add(new GuideAdapter.GuideItem(getString(R.string.activity_guides_main_4_3), getString(R.string.activity_guides_main_4_3_headline), false));
        res.add(new GuideAdapter.GuideItem(getString(R.string.activity_guides_main_4_4), getString(R.string.activity_guides_main_4_4_headline), false));

        // Group 5: one headline and three guides.
        res.add(new GuideAdapter.GuideItem(getString(R.string.activity_guides_main_5_0), getString(R.string.activity_guides_main_5_0_headline), true));
        res.add(new GuideAdapter.GuideItem(getString(R.string.activity_guides_main_5_1), getString(R.string.activity_guides_main_5_1_headline), false));
        res.add(new GuideAdapter.GuideItem(getString(R.string.activity_guides_main_5_2), getString(R.string.activity_guides_main_5_2_headline), false));
        res.add(new GuideAdapter.GuideItem(getString(R.string.activity_guides_main_5_3), getString(R.string.activity_guides_main_5_3_headline), false));

        // Group 6: one headline and a single guide.
        res.add(new GuideAdapter.GuideItem(getString(R.string.activity_guides_main_6_0), getString(R.string.activity_guides_main_6_0_headline), true));
        res.add(new GuideAdapter.GuideItem(getString(R.string.activity_guides_main_6_1), getString(R.string.activity_guides_main_6_1_headline), false));

        // Returns a new list on each call, so the activity and its listener share one instance
        // made in onCreate.
        return res;
    }
}
