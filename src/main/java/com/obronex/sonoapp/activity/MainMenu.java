/*
 * Shows a two-page swipeable main menu with dot indicators, opens a different screen for each menu
 * tap, and asks for fine location access when created. onCreate builds the page fragments and
 * hands them to the pager, and a page-change listener keeps the dots in step with the visible
 * page. The permission request goes through the inherited requestPermission; if access is denied,
 * an alert is shown, and dismissing it runs the same path as logout. Taps on the version text are
 * counted in the shared tapCount, and a 400 ms delayed check opens the server info screen after
 * two or more taps.
 */
package com.obronex.sonoapp.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.configure.ConfigureActivity;
import com.obronex.sonoapp.activity.diagnostic.DiagnosticActivity;
import com.obronex.sonoapp.activity.display.DisplayActivity;
import com.obronex.sonoapp.activity.guides.GuidesActivity;
import com.obronex.sonoapp.activity.login.Login;
import com.obronex.sonoapp.activity.pairing.PairingActivity;
import com.obronex.sonoapp.activity.pairing.SelectFile;
import com.obronex.sonoapp.activity.readout.ReadoutActivity;
import com.obronex.sonoapp.activity.serverinfo.ServerInfoActivity;
import com.obronex.sonoapp.activity.bravarix.BravaRixMainActivity;
import com.obronex.sonoapp.service.PairingChoicesStore;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.util.DialogHelper;

import app.meter.adapter.FragmentListPagerAdapter;
import app.ui.fragment.PageOneFragment;
import app.ui.fragment.PageTwoFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Main Menu Activity
 */
public class MainMenu extends RuntimePermissionActivity {


    // Request code used for starting activities for result
    private static final int REQ_CODE_DIAG = 0;
    // The pager adapter, which gives pages to the view pager

    private FragmentListPagerAdapter pagerAdapter;
    /**
     * Counts version-text taps since the last delayed check reset it; versionTextTapped increments
     * it and its posted runnable reads it and sets it back to zero.
     */
    private int tapCount = 0;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("HHmm");
    /* The pager widget, which handles animation and allows swiping horizontally to access previous and next wizard steps. */

    private ViewPager viewPager;
    /* Indicator of pages on main menu*/

    private ImageView pageDot1, pageDot2;

    /**
     * createFragments
     *
     * @return Page fragments
     */
    private List<Fragment> createFragments() {
        // Add Fragments to list
        final List<Fragment> fragments = new ArrayList<>();
        // List order sets each page's index: PageOneFragment is page 0 and PageTwoFragment is page
        // 1, matching the two cases in updatePageIndicator.
        fragments.add(Fragment.instantiate(this, PageOneFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, PageTwoFragment.class.getName()));
        return fragments;
    }

    /**
     * Update page indicators on main menu
     *
     * @param selectedPage index of selected page
     */
    private void updatePageIndicator(int selectedPage) {
        // Only indexes 0 and 1 have dots; any other index leaves both images as they were.
        switch (selectedPage) {
            case 0:
                pageDot1.setImageResource(R.drawable.page_indicator_active_dot);
                pageDot2.setImageResource(R.drawable.page_indicator_inactive_dot);
                break;
            case 1:
                pageDot1.setImageResource(R.drawable.page_indicator_inactive_dot);
                pageDot2.setImageResource(R.drawable.page_indicator_active_dot);
                break;
            default:
                break;
        }
    }

    /**
     * configureTapped
     *
     * @param view view
     */
    public void configureTapped(View view) {
        startActivity(new Intent(this, ConfigureActivity.class));
    }

    /**
     * diagnosticTapped
     *
     * @param view view
     */
    public void diagnosticTapped(View view) {
        startActivity(new Intent(this, DiagnosticActivity.class));
    }

    /**
     * displayTapped
     *
     * @param view view
     */
    public void displayTapped(View view) {
        // Display, readout and BravaRix are all started with the same request code 0, so the code
        // alone cannot tell which of them returned a result.
        startActivityForResult(new Intent(this, DisplayActivity.class), REQ_CODE_DIAG);
    }

    /**
     * guidesTapped
     *
     * @param view view
     */
    public void guidesTapped(View view) {
        startActivity(new Intent(this, GuidesActivity.class));
    }


    /**
     * Event handler for when user taps logout text.
     * <p>
     */
    public void logoutTapped(View view) {
        final Intent intent = new Intent(this, Login.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing Login instance in the task has the activities
        // above it cleared and receives this intent rather than a new Login being created; finish
        // then removes this menu as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.getInstance().getLogger().log("MainMenu", "onCreate this Activity.");
        setContentView(R.layout.activity_main_menu);
        ((TextView) findViewById(R.id.version_label)).setText("v.1.21.1");

        final List<Fragment> fragments = createFragments();
        /** add the fragments to the Adapter and Display */
        pagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragments);

        viewPager = findViewById(R.id.viewpager);
        pageDot1 = findViewById(R.id.imageViewPage1);
        pageDot2 = findViewById(R.id.imageViewPage2);
        // This runs before the adapter is set, when getCurrentItem is 0, so the first dot starts
        // as active.
        updatePageIndicator(viewPager.getCurrentItem());
        viewPager.setAdapter(pagerAdapter);
        // Only onPageSelected does anything, so the dots change when a page settles, not while it
        // is being dragged.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(final int state) {

            }

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int selectedPage) {
                updatePageIndicator(selectedPage);
            }
        });

        // This runs on every onCreate. If the permission is already held, the base class calls
        // onPermissionsGranted at once. Otherwise it may show a rationale dialog first, then the
        // system request under code 42. Nothing happens on grant.
        requestPermission(
                Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.bluetooth_location_permission_request),
                new PermissionActivity.PermissionCallback() {

                    @Override
                    public void onPermissionsGranted() {
                    }

                    @Override
                    public void onPermissionsDenied(List<String> deniedPermissions) {
                        // Dismissing this alert calls logoutTapped with a null view, which that
                        // method never reads, so a denial sends the user back to Login.
                        DialogHelper.showAlertWithCancelable(MainMenu.this, null, getString(R.string.bluetooth_location_permission_denied),
                                new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(final DialogInterface dialog) {
                                        logoutTapped(null);
                                    }
                                }, false);
                    }
                });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * pairingTapped
     *
     * @param view view
     */
    public void pairingTapped(View view) {
        App app = App.getInstance();
        PairingChoicesStore pairingChoices = app.getServicePreferences();

        // Pairing opens only when both the project title and uuid are chosen. Otherwise
        // the user is sent to choose a file first.
        if (pairingChoices.getProjectTitle() != null && pairingChoices.getProjectUuid() != null) {
            startActivity(new Intent(this, PairingActivity.class));
        } else {
            startActivity(new Intent(this, SelectFile.class));
        }
    }

    /**
     * readoutTapped
     *
     * @param view view
     */
    public void readoutTapped(View view) {
        startActivityForResult(new Intent(this, ReadoutActivity.class), REQ_CODE_DIAG);
    }

    /**
     * serverInfoTapped
     *
     * @param view view
     */
    public void serverInfoTapped(View view) {
        startActivity(new Intent(this, ServerInfoActivity.class));
    }

    /**
     * Event handler for when user taps text under the logo.
     * <p>
     */
    public void versionTextTapped(View view) {
        final MainMenu menu = this;
        // Each tap raises the count and schedules its own check 400 ms later. Example: two taps
        // 100 ms apart; the first check at 400 ms sees 2, opens server info and resets; the second
        // check at 500 ms sees 0 and does nothing. A single tap gives a check that sees 1 and only
        // resets.
        tapCount++;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (tapCount >= 2) {
                    // The Handler uses the looper of the thread that created it, here the main
                    // thread that delivers clicks, so this block is already on the UI thread and
                    // runOnUiThread runs it at once.
                    menu.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(menu, ServerInfoActivity.class);
                            startActivity(intent);
                        }
                    });
                }
                // The count is reset after every check, whether or not a launch happened, so later
                // checks from the same burst of taps find zero and cannot open a second screen.
                tapCount = 0;
            }
        }, 400);
    }

    /**
     * bravaRix
     *
     * @param view view
     */
    public void bravaRixTapped(View view) {
        // Started for a result with the same shared code 0 as display and readout.
        startActivityForResult(new Intent(this, BravaRixMainActivity.class), REQ_CODE_DIAG);
    }


}
