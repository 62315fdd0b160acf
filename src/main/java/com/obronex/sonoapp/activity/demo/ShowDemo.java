/*
 * Displays one demo topic as a swipeable series of pages, each with black and red HTML text and an
 * optional tappable image. onCreate decodes the topic from the intent, fills the page list through
 * populatePages, sizes the dot padding from screen density, draws dots for page 0, and installs a
 * pager adapter that inflates and binds pages on demand. Selecting a page redraws the dots, and
 * tapping an image opens it full screen. populatePages must run before updateDots and the adapter,
 * because both read the list's size.
 */
package com.obronex.sonoapp.activity.demo;

import android.app.Activity;
import android.content.Intent;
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
import com.obronex.sonoapp.activity.demo.Demo.DemoType;
import com.obronex.sonoapp.activity.guides.FullScreenImageActivity;
import com.obronex.sonoapp.util.App;

import java.util.ArrayList;
import java.util.List;

public class ShowDemo extends Activity {

    /**
     * Key for the int extra that Demo writes; a missing extra reads as 0, which fromWireValue
     * turns into null.
     */
    public static String DEMO_TYPE_EXTRA = "DEMO_TYPE";
    /**
     * Horizontal padding in pixels for each dot; it is 0 until onCreate sets it, just before the
     * first updateDots call.
     */
    private int padding = 0;
    private DemoType demoType;
    /**
     * Filled once by populatePages; the adapter's count and the dot row both come from its size.
     */
    private List<DemoPage> pages = new ArrayList<>();

    /**
     * Immutable holder; a null imageResId means the page shows no image.
     */
    private class DemoPage {
        private final Integer imageResId;
        private final String blackText;
        private final String redText;

        public DemoPage(String blackText, String redText, Integer imageResId) {
            this.imageResId = imageResId;
            this.blackText = blackText;
            this.redText = redText;
        }

        public String getBlackText() {
            return blackText;
        }

        public String getRedText() {
            return redText;
        }

        public Integer getImageResId() {
            return imageResId;
        }
    }

    /**
     * With exactly one page the whole bottom bar is hidden. Otherwise the dot row is rebuilt from
     * scratch on every call, with one ImageView per page and the selected drawable at position;
     * for example, position 2 of 4 gives unselected, unselected, selected, unselected. With zero
     * pages the else branch runs and leaves the row empty.
     */
    private void updateDots(int position) {
        if (pages.size() == 1) {
            findViewById(R.id.bottomLayout).setVisibility(View.GONE);
        } else {
            ViewGroup dots = (ViewGroup) findViewById(R.id.dots);
            dots.removeAllViewsInLayout();
            for (int i = 0; i < pages.size(); i++) {
                int drawableId = (position == i) ? (R.drawable.dot_selected) : (R.drawable.dot_unselected);
                ImageView pageDot = new ImageView(this);
                pageDot.setImageResource(drawableId);
                pageDot.setPadding(padding, 0, padding, 0);
                dots.addView(pageDot, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }


    /**
     * Sets both text views from HTML. When an image id exists, the image is shown and a click
     * opens FullScreenImageActivity with that id under "EXTRA_IMAGE_RESOURCE_ID". When it does
     * not, the image view is set to GONE so it takes no space. The page index is final so the
     * click listener can capture it.
     */
    private void bindPage(View pageView, final int page) {
        ((TextView) pageView.findViewById(R.id.content)).setText(Html.fromHtml(pages.get(page).getBlackText()));
        ((TextView) pageView.findViewById(R.id.content_red)).setText(Html.fromHtml(pages.get(page).getRedText()));
        if (pages.get(page).getImageResId() != null) {
            ImageView imageView = (ImageView) pageView.findViewById(R.id.image);
            imageView.setImageDrawable(getResources().getDrawable(pages.get(page).getImageResId()));
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ShowDemo.this, FullScreenImageActivity.class);
                    intent.putExtra("EXTRA_IMAGE_RESOURCE_ID", pages.get(page).getImageResId());
                    startActivity(intent);
                }
            });
        } else {
            pageView.findViewById(R.id.image).setVisibility(View.GONE);
        }
    }

    /**
     * A null topic leaves the list empty and the header untouched. Each case sets the header title
     * and appends its pages; only DIAGNOSTIC adds more than one (four), so it is the only topic
     * that shows dots. Pages are appended rather than replaced, so a second call would list them
     * twice.
     */
    public void populatePages(DemoType demoType) {
        if (demoType == null) return;

        switch (demoType) {
            case READOUT:
                ((TextView) findViewById(R.id.header_title)).setText(getString(R.string.activity_readout_main_title));

                pages.add(new DemoPage(getString(R.string.activity_demo_readout_text_black),
                        getString(R.string.activity_demo_readout_text_red),
                        R.drawable.demo_readout));
                break;
            case PAIRING:
                ((TextView) findViewById(R.id.header_title)).setText(getString(R.string.activity_pairing_main_title));

                pages.add(new DemoPage(getString(R.string.activity_demo_pairing_text_black),
                        getString(R.string.activity_demo_pairing_text_red),
                        R.drawable.demo_pairing));
                break;
            case DISPLAY:
                ((TextView) findViewById(R.id.header_title)).setText(getString(R.string.activity_display_main_title));

                pages.add(new DemoPage(getString(R.string.activity_demo_display_text_black),
                        getString(R.string.activity_demo_display_text_red),
                        R.drawable.demo_display));
                break;
            case CONFIGURE:
                ((TextView) findViewById(R.id.header_title)).setText(getString(R.string.activity_configure_main_title));

                pages.add(new DemoPage(getString(R.string.activity_demo_configure_text_black),
                        getString(R.string.activity_demo_configure_text_red),
                        R.drawable.demo_configure));
                break;
            case GUIDES:
                ((TextView) findViewById(R.id.header_title)).setText(getString(R.string.activity_guides_main_title));

                pages.add(new DemoPage(getString(R.string.activity_demo_guides_text_black),
                        getString(R.string.activity_demo_guides_text_red),
                        R.drawable.demo_guides));
                break;
            case DIAGNOSTIC:
                ((TextView) findViewById(R.id.header_title)).setText(getString(R.string.activity_diagnostic_main_title));

                pages.add(new DemoPage(getString(R.string.activity_demo_diagnostic_text_black_1),
                        getString(R.string.activity_demo_diagnostic_text_red_1),
                        R.drawable.demo_diagnostic1));
                pages.add(new DemoPage(getString(R.string.activity_demo_diagnostic_text_black_2),
                        getString(R.string.activity_demo_diagnostic_text_red_2),
                        R.drawable.demo_diagnostic2));
                pages.add(new DemoPage(getString(R.string.activity_demo_diagnostic_text_black_3),
                        getString(R.string.activity_demo_diagnostic_text_red_3),
                        R.drawable.demo_diagnostic3));
                pages.add(new DemoPage(getString(R.string.activity_demo_diagnostic_text_black_4),
                        getString(R.string.activity_demo_diagnostic_text_red_4),
                        R.drawable.demo_diagnostic4));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().getLogger().info("Show", "onCreate this Activity.");
        super.setContentView(R.layout.activity_demo_show);

        Intent intent = getIntent();
        // A missing or unknown value becomes null, which populatePages handles by adding nothing.
        demoType = DemoType.fromWireValue(intent.getIntExtra(DEMO_TYPE_EXTRA, 0));

        populatePages(demoType);

        float density = getResources().getDisplayMetrics().density;
        // Converts 4dp to pixels, adding 0.5 before truncation to round to the nearest pixel. For
        // example, density 2.625 gives 10.5 + 0.5 = 11, and density 1.5 gives 6 + 0.5 = 6.5,
        // truncated to 6.
        padding = (int) (4 * density + 0.5f);

        // The pager starts on page 0, so the dots are drawn for it before any page-change event
        // arrives.
        updateDots(0);

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                // Each page's key object is its own View, exactly as instantiateItem returns it.
                return view == o;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                // Inflates without attaching, binds the content, then adds the view to the
                // container itself; destroyItem later removes that same view.
                View pageView = getLayoutInflater().inflate(R.layout.page_item_demo_show, container, false);
                bindPage(pageView, position);
                container.addView(pageView);
                return pageView;
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                App.getInstance().getLogger().debug("Show", "Changed page");
                // Only selection drives the dots; the scroll callbacks are left empty.
                updateDots(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }
}
