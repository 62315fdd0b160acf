/*
 * Shows the active route's devices in three tabbed lists, missing, found and ad hoc, each with a
 * count label. onCreate creates one adapter per list and fills the lists from the data manager's
 * not-found, found and ad-hoc items. It then attaches a pager whose pages bind their ListViews to
 * those adapters. Afterwards onItemFound moves a device from missing to found, and
 * onAdHocItemAdded appends devices not already in the ad hoc list. Each change to the lists and
 * counts runs on the UI thread.
 */
package com.obronex.sonoapp.activity.bravarix;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.obronex.sonoapp.R;
import com.obronex.sonoapp.util.App;

import app.meter.adapter.BravaRixAdapter;
import app.meter.log.DeviceInfo;

import java.util.List;

public class BravaRixStatusActivity extends AbstractBravaRixActivity {

    /**
     * The three adapters are shared with the pages that the pager adapter inflates; onCreate
     * creates them before the pager is attached.
     */
    private BravaRixAdapter missingList;
    private BravaRixAdapter foundList;
    private BravaRixAdapter adHocList;
    private TextView missingCountView;
    private TextView foundCountView;
    private TextView adHocCountView;

    /* Constructor */
    public BravaRixStatusActivity() {
        super();
        this.activity = this;
        this.context = this;
        // Unlike the main screen, finishOnLost is false here.
        this.finishOnLost = false;
    }

    // Walk-by Status Pager Adapter
    public class BravaRixStatusPagerAdapter extends PagerAdapter {
        private final Context context;

        public BravaRixStatusPagerAdapter( Context context ) {
            this.context = context;
        }

        @Override
        public void destroyItem( ViewGroup container, int position, Object object) {
            container.removeView( (View) object );
        }

        @Override
        public CharSequence getPageTitle( int position ) {
            if( position == 0 ) {
                return getString( R.string.activity_walk_by_page_title_missing );
            } else if( position == 1 ) {
                return getString( R.string.activity_walk_by_page_title_found );
            } else if( position == 2 ) {
                return getString( R.string.activity_walk_by_page_title_ad_hoc );
            } else {
                // Not reached while getCount returns 3.
                return "";
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewGroup layout = null;

            if( position == 0 ) {
                layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.fragment_walk_by_status_missing, container, false);

                ListView list = (ListView) layout.findViewById( R.id.walk_by_status_missing_list );
                list.setAdapter( missingList );

                container.addView(layout);
            } else if( position == 1 ) {
                layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.fragment_walk_by_status_found, container, false);

                ListView list = (ListView) layout.findViewById( R.id.walk_by_status_found_list );
                list.setAdapter( foundList );

                container.addView(layout);
            } else if( position == 2 ) {
                layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.fragment_walk_by_status_ad_hoc, container, false);

                ListView list = (ListView) layout.findViewById( R.id.walk_by_status_ad_hoc_list );
                list.setAdapter( adHocList );

                container.addView(layout);
            }

            return layout;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Page keys are the page views themselves, so identity comparison is enough.
            return view == object;
        }
    }

    @Override
    public void onItemFound( final String macAddress, final boolean wasDroppedConnection ) {
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                DeviceInfo info = missingList.removeDevice( macAddress );

                if( info != null ) {
                    // The dropped-connection flag is kept as hasError on the moved entry.
                    info.hasError = wasDroppedConnection;
                    info.status = DeviceInfo.DeviceStatus.Found;

                    foundList.addDevice( info, false );
                }

                missingCountView.setText( Integer.toString( missingList.getCount() ) );
                foundCountView.setText( Integer.toString( foundList.getCount() ) );
            }
        } );
    }

    @Override
    public void onAdHocItemAdded(final String macAddress, final String deviceName, final boolean wasDroppedConnection ) {
        // The duplicate check runs on the calling thread before anything is posted; a device whose
        // secondaryaddress already matches the address is ignored.
        boolean exists = false;

        for( int count = 0; count < adHocList.getCount() && !exists; count++ ) {
            if( adHocList.getItem( count ).secondaryaddress.equals( macAddress ) ) {
                exists = true;
            }
        }

        if( exists ) {
            return;
        }

        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // Ad hoc entries carry only the address, the device name and the AdHoc status; the
                // other text fields are left empty.
                DeviceInfo info = new DeviceInfo( macAddress, "", "", "", deviceName, DeviceInfo.DeviceStatus.AdHoc );
                info.hasError = wasDroppedConnection;
                adHocList.addDevice( info, true );

                adHocCountView.setText( Integer.toString( adHocList.getCount() ) );
            }
        } );
    }

    /* Overridden methods */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_walk_by_status_main );

        contentLayout       = (LinearLayout) findViewById( R.id.sono_read_low_battery_warning_label );
        missingCountView    = (TextView) findViewById( R.id.walk_by_status_missing_value );
        foundCountView      = (TextView) findViewById( R.id.walk_by_status_found_value );
        adHocCountView      = (TextView) findViewById( R.id.walk_by_status_ad_hoc_value );

        // Adapters are created before the pager adapter, so pages never bind to a null list.
        missingList = new BravaRixAdapter( this, this, false  );
        foundList   = new BravaRixAdapter( this, this, true   );
        adHocList   = new BravaRixAdapter( this, this, false  );

        ViewPager pager = (ViewPager) findViewById( R.id.walk_by_status_pager );

        // Without a pager or tab strip in the layout, the screen closes right away.
        if( pager == null ) {
            finish();
            return;
        }

        BravaRixStatusPagerAdapter pagerAdapter = new BravaRixStatusPagerAdapter( this );

        pager.setAdapter( pagerAdapter );

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById( R.id.walk_by_status_tabs );

        if( tabs == null ) {
            finish();
            return;
        }

        tabs.setBackgroundColor( ContextCompat.getColor( this, R.color.tab_background ) );
        tabs.setViewPager( pager );

        // Add all current devices to the lists
        List<DeviceInfo> devices = App.getInstance().getDataManager().getNotFoundItems();

        int index = 0;
        for( index = 0; index < devices.size(); index++ ) {
            missingList.addDevice( devices.get( index ), false );
        }

        devices = App.getInstance().getDataManager().getFoundItems();
        for( index = 0; index < devices.size(); index++ ) {
            foundList.addDevice( devices.get( index ), false );
        }
        // Highlighting is switched on only after the preloaded found items have been added.
        foundList.setHighlightEnabled( true );

        devices = App.getInstance().getDataManager().getAdHocItems();
        for( index = 0; index < devices.size(); index++ ) {
            adHocList.addDevice( devices.get( index ), true );
        }

        // Counts are set once after filling; the callbacks update them from then on.
        missingCountView.setText( Integer.toString( missingList.getCount() ) );
        foundCountView.setText( Integer.toString( foundList.getCount() ) );
        adHocCountView.setText( Integer.toString( adHocList.getCount() ) );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
