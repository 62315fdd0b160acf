/*
 * Shows live meter readings on two swipeable pages: loop one shows the accumulated values for the
 * meter's product type, and loop two shows the common power, flow and temperature values. onCreate
 * shows a loading dialog and sends a request for the meter's Configuration parameter. The reply to
 * it sets the product type and calls refreshRunnable. refreshRunnable sends one parameter-list
 * request, and each reading reply updates both adapters and then schedules the next request after
 * a delay. Polling is therefore a chain of request, reply and delayed reschedule. refreshTask
 * holds the one pending step, and pause, destroy and alert acknowledgement cancel or restart that
 * chain.
 */
package com.obronex.sonoapp.activity.display;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.SonoBaseActivity;
import com.obronex.sonoapp.activity.base.UnsyncedDataActivity;
import com.obronex.sonoapp.util.App;

import androidx.core.content.ContextCompat;

import app.meter.adapter.OneLoopAdapter;
import app.meter.adapter.ReadoutAdapter2;
import app.meter.adapter.TwoLoopAdapter;
import app.director.bits.Device;
import app.director.bits.Feature;
import app.director.bits.MeterParameter;
import app.director.bits.SonoDeviceConfiguration;
import app.meter.protocol.CommandCode;
import app.meter.protocol.PidDefinition;
import app.meter.protocol.Response2;
import app.meter.protocol.ByteUtils;
import app.reader.command.PidListCommand;
import app.reader.command.SingleCommand;
import app.reader.errors.ErrorCode;
import meter.reading.MeterValueReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Activity for real time readout of meter.
 */
public class DisplayActivity extends UnsyncedDataActivity {

    /**
     * Static, so one single worker thread is shared by every instance of this activity.
     * refreshRunnable runs on that thread, not on the main thread.
     */
    private final static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Loop-one parameters for a heating meter, also used in onReply to filter which readings reach
     * loopOneAdapter. HourCounterFactory appears in all three product lists.
     */
    private final static List<MeterParameter> heatingItems = Arrays.asList(MeterParameter.AccumulatedEnergy, MeterParameter.AccumulatedVolume, MeterParameter.HourCounterFactory);
    private final static List<MeterParameter> coolingItems = Arrays.asList(MeterParameter.AccumulatedEnergyCooling, MeterParameter.AccumulatedVolumeCooling, MeterParameter.HourCounterFactory);
    /**
     * Union of the heating and cooling accumulators plus the hour counter, for meters that do
     * both.
     */
    private final static List<MeterParameter> bifunctionalItems = Arrays.asList(MeterParameter.AccumulatedEnergy, MeterParameter.AccumulatedVolume, MeterParameter.AccumulatedEnergyCooling, MeterParameter.AccumulatedVolumeCooling, MeterParameter.HourCounterFactory);
    /**
     * Shown on loop two whatever the product type.
     */
    private final static List<MeterParameter> commonItems = Arrays.asList(
            MeterParameter.PowerFiltered,
            MeterParameter.FlowRateFiltered,
            MeterParameter.TemperatureSupply,
            MeterParameter.TemperatureReturn,
            MeterParameter.TemperatureDifference);
    /**
     * Delay counted from the end of handling one reply, so the real cadence is this delay plus the
     * request round trip.
     */
    private final static Integer refreshIntervalSeconds = 3;

    /**
     * Both adapters are created in onCreate; onReply and the pager depend on that having happened
     * first.
     */
    private OneLoopAdapter loopOneAdapter;
    private TwoLoopAdapter loopTwoAdapter;

    // Command definition
    private final SingleCommand configRequest = new SingleCommand() {
        // Expects only a GET_PID record in reply.
        @Override
        public CommandCode[] getRecords() {
            return new CommandCode[]{CommandCode.GET_PID};
        }

        // A tamper alert is refused here even if the superclass would accept it; any other error
        // must also pass super.acceptsError.
        @Override
        public boolean acceptsError(ErrorCode error) {
            // Tamper alerts are excluded
           return !error.equals(ErrorCode.ONGOING_TAMPER_ALERT)
                   && !error.equals(ErrorCode.TAMPER_ALERT)
                   && super.acceptsError(error);
        }

        @Override
        public byte[] buildRequest(Device device) {
            // Frame payload is the Configuration PID as resolved for this particular device.
            return ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PID, ByteUtils.pidToBytes(PidDefinition.fromKey(MeterParameter.Configuration, device)));
        }

        @Override
        public MeterParameter[] getFields() {
            // Declares no fields; onReply reads Configuration straight from the reply through
            // MeterValueReader.
            return new MeterParameter[]{};
        }
    };
    /**
     * Pending next refresh, or null when none is scheduled.
     */
    private ScheduledFuture<?> refreshTask = null;
    /**
     * Stays true until the first reading reply, not the configuration reply, arrives. It decides
     * when the loading dialog is dismissed and whether onResume restarts polling.
     */
    private boolean firstLoad = true;
    /**
     * Null until the configuration reply is parsed; every reader of it treats null as Heating.
     */
    private SonoDeviceConfiguration productInfo = null;


    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Unit and decimal settings are requested on every cycle. onReply does not pass them
            // to either adapter, because none of them is in the loop lists.
            final List<MeterParameter> fixedItems = Arrays.asList(MeterParameter.EnergyUnit, MeterParameter.EnergyDecimals,
                    MeterParameter.VolumeDecimals, MeterParameter.PowerDecimals,
                    MeterParameter.FlowRateUnit, MeterParameter.FlowRateDecimals,
                    MeterParameter.TemperatureDecimals, MeterParameter.DifferenceTemperatureDecimals);

            final ArrayList<MeterParameter> items = new ArrayList<>();


            items.addAll(fixedItems);

            // Null falls back to Heating, which matches the heating list loopOneAdapter starts
            // with.
            SonoDeviceConfiguration.ProductType productType =
                    productInfo == null
                    ? SonoDeviceConfiguration.ProductType.Heating
                    : productInfo.getProductType();

            // An unrecognised product type adds no loop-one parameters.
            if (productType.equals(SonoDeviceConfiguration.ProductType.Heating)) {
                items.addAll(heatingItems);
            } else if (productType.equals(SonoDeviceConfiguration.ProductType.Cooling)) {
                items.addAll(coolingItems);
            } else if (productType.equals(SonoDeviceConfiguration.ProductType.Bifunctional)) {
                items.addAll(bifunctionalItems);
            }

            items.addAll(commonItems);

            // EnergyMeterMode is only asked for when the connected device reports the matching
            // feature.
            final Device device = App.getInstance().getMeterDevice();

            if (device.hasFeature(Feature.EnergyMeterMode)) {
                items.add(MeterParameter.EnergyMeterMode);
            }

            // Request size example: Heating without the feature gives 8 + 3 + 5 = 16 parameters;
            // Bifunctional with the feature gives 8 + 5 + 5 + 1 = 19.
            sendRequest(new PidListCommand(items.toArray(new MeterParameter[items.size()])), "DisplayActivity(getRequest)");
        }
    };

    /**
     * cancel(true) may interrupt a run already in progress. Clearing the field lets later callers
     * see that nothing is pending.
     */
    private void cancelRefresh() {
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }
    }

    public DisplayActivity() {
        // Passes the JUST_SHOW_ALERT mode to the base activity.
        super(SonoBaseActivity.AlertMode.JUST_SHOW_ALERT);
    }

    @Override
    public void onReply(final Response2 result) {
        // Handles three kinds of reply in order: the configuration reply, a reply reporting a
        // changed product type, and an ordinary reading reply.
        MeterValueReader reader = MeterValueReader.forDevice(result);

        // The first request asks for the configuration
        // Handle response of this
        if (CommandCode.GET_PID_REPLY.equals(result.getCommandType()) && reader.readValue(MeterParameter.Configuration) != null) {
            // Parses the formatted Configuration value into the product type and switches loop one
            // to that type's list. It then requests readings at once on the calling thread instead
            // of waiting for the delay, and returns without touching readings or the schedule.
            productInfo = new SonoDeviceConfiguration(reader.readValue(MeterParameter.Configuration).getFormatted());
            SonoDeviceConfiguration.ProductType productType = productInfo.getProductType();

            if (productType.equals(SonoDeviceConfiguration.ProductType.Heating)) {
                loopOneAdapter.updateItems(DisplayActivity.this, ReadoutAdapter2.toItems(heatingItems));
            } else  if (productType.equals(SonoDeviceConfiguration.ProductType.Cooling)) {
                loopOneAdapter.updateItems(DisplayActivity.this, ReadoutAdapter2.toItems(coolingItems));
            } else  if (productType.equals(SonoDeviceConfiguration.ProductType.Bifunctional)) {
                loopOneAdapter.updateItems(DisplayActivity.this, ReadoutAdapter2.toItems(bifunctionalItems));
            }

            refreshRunnable.run();
            return;
        }

        // Actually performing readouts - restart if the product type changed
        if (firstLoad) {
            // Only the first reading reply closes the dialog opened in onCreate.
            dismissLoadingDialog();
        }
        firstLoad = false;

        // Only acts once the configuration is known; before that, getChannel is ignored. On a
        // change it adopts the channel's configuration, resets loop one and requests again at
        // once. The values in this reply are dropped, because they were requested for the old
        // type.
        if ((result.getChannel() != null) && (productInfo != null) && (!productInfo.getProductType().equals(result.getChannel().getProductType()))) {
            productInfo = result.getChannel();

            SonoDeviceConfiguration.ProductType productType = productInfo == null
                    ? SonoDeviceConfiguration.ProductType.Heating
                    : productInfo.getProductType();

            if (productType.equals(SonoDeviceConfiguration.ProductType.Heating)) {
                loopOneAdapter.updateItems(DisplayActivity.this, ReadoutAdapter2.toItems(heatingItems));
            } else  if (productType.equals(SonoDeviceConfiguration.ProductType.Cooling)) {
                loopOneAdapter.updateItems(DisplayActivity.this, ReadoutAdapter2.toItems(coolingItems));
            } else  if (productType.equals(SonoDeviceConfiguration.ProductType.Bifunctional)) {
                loopOneAdapter.updateItems(DisplayActivity.this, ReadoutAdapter2.toItems(bifunctionalItems));
            }

            refreshRunnable.run();
            return;
        }

        // Each parameter id in the reply is routed separately, and the unit is worked out again
        // for each one.
        for(MeterParameter mp : result.getParamIds()) {
            String accumulatedUnit = null;
            // Both heating and cooling energy totals use the reply's energy unit; any unit not
            // listed falls back to joule.
            if (MeterParameter.AccumulatedEnergy.equals(mp) || MeterParameter.AccumulatedEnergyCooling.equals(mp)) {
                switch (result.getExtension().getEnergyUnit()) {
                    case KWH:
                        accumulatedUnit = getString(R.string.unit_kilo_watt_hours);
                        break;
                    case GJ:
                        accumulatedUnit = getString(R.string.unit_giga_joule);
                        break;
                    case MWH:
                        accumulatedUnit = getString(R.string.unit_mega_watt_hours);
                        break;
                    case GCAL:
                        accumulatedUnit = getString(R.string.unit_giga_calorie);
                        break;
                    default:
                        accumulatedUnit = getString(R.string.unit_joule);
                        break;
                }
            }

            // Only the filtered flow rate gets a flow unit; any unlisted flow unit falls back to
            // cubic metres per second.
            String poweredFlowrateUnit = null;
            if (MeterParameter.FlowRateFiltered.equals(mp)) {
                switch (result.getExtension().getFlowRateUnit()) {
                    case CUBIC_METRES_PER_HOUR:
                        poweredFlowrateUnit = getString(R.string.unit_cubic_meters_hour);
                        break;
                    case LITRE_PER_HOURS:
                        poweredFlowrateUnit = getString(R.string.unit_liters_hour);
                        break;
                    default:
                        poweredFlowrateUnit = getString(R.string.unit_cubic_meters_second);
                        break;
                }
            }

            // Whichever unit was set is passed to the adapters. Examples: AccumulatedEnergy with
            // GJ gives the giga-joule string, FlowRateFiltered with LITRE_PER_HOURS gives litres
            // per hour, and a temperature gives null.
            final String flowrateUnit = accumulatedUnit != null ? accumulatedUnit : poweredFlowrateUnit;

            // Heating loop
            final SonoDeviceConfiguration.ProductType productType =
                    productInfo == null
                    ? SonoDeviceConfiguration.ProductType.Heating
                    : productInfo.getProductType();

            // A parameter outside the current type's list never reaches loop one. For example, a
            // heating meter's reply containing AccumulatedEnergyCooling is skipped here.
            if (productType.equals(SonoDeviceConfiguration.ProductType.Heating)){
                if (heatingItems.contains(mp)) {
                    loopOneAdapter.updateReadings(mp, reader.readValue(mp).getFormatted(), flowrateUnit);
                }
            } else if (productType.equals(SonoDeviceConfiguration.ProductType.Cooling)) {

                if (coolingItems.contains(mp)) {
                    loopOneAdapter.updateReadings(mp, reader.readValue(mp).getFormatted(), flowrateUnit);
                }
            } else if (productType.equals(SonoDeviceConfiguration.ProductType.Bifunctional)) {

                if (bifunctionalItems.contains(mp)) {
                    loopOneAdapter.updateReadings(mp, reader.readValue(mp).getFormatted(), flowrateUnit);
                }
            }

            // Common loop
            if (commonItems.contains(mp)) {
                // Loop two receives only the common parameters, with the unit worked out above.
                loopTwoAdapter.updateReadings(mp, reader.readValue(mp).getFormatted(), flowrateUnit);
            }

            // Check if we have an reading for the EnergyMeterMode
                if (mp.equals(MeterParameter.EnergyMeterMode)) {
                    // The mode arrives as formatted text and is parsed as an integer code. Text
                    // that is not a number is ignored through the catch, a code that fromCode maps
                    // to null leaves both adapters unchanged, and a valid code is given to both
                    // adapters.
                    try {
                        final ReadoutAdapter2.LoopMode loopMode = ReadoutAdapter2.LoopMode.fromCode(Integer.parseInt(reader.readValue(mp).getFormatted()));
                        if (loopMode != null) {
                            loopOneAdapter.setLoopMode(loopMode);
                            loopTwoAdapter.setLoopMode(loopMode);
                        }
                    } catch (NumberFormatException ignore) {}
                }
            }

        // Check if we know the heating / cooling mode
        // and pass it on to both adapters
        if (productInfo != null && productInfo.getProductType() != null) {

            // Heating maps to Heating and Cooling to Cooling; any other non-null type, not only
            // Bifunctional, becomes Bifunctional.
            final ReadoutAdapter2.LoopFunction function = productInfo.getProductType() == SonoDeviceConfiguration.ProductType.Heating
                    ? ReadoutAdapter2.LoopFunction.Heating
                    : productInfo.getProductType() == SonoDeviceConfiguration.ProductType.Cooling
                        ? ReadoutAdapter2.LoopFunction.Cooling
                        : ReadoutAdapter2.LoopFunction.Bifunctional;
            loopOneAdapter.setFunction(function);
            loopTwoAdapter.setFunction(function);
        }

        // Lists are refreshed once per reply, after every parameter has been applied.
        loopOneAdapter.notifyDataSetChanged();
        loopTwoAdapter.notifyDataSetChanged();

        // Schedule a new iteration
        cancelRefresh();
        // Cancelling first keeps at most one pending refresh, even if replies overlap.
        refreshTask = scheduler.schedule(refreshRunnable, refreshIntervalSeconds, TimeUnit.SECONDS);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Calls the base activity's onCreate first.
        super.onCreate(savedInstanceState);

        App.getInstance().getLogger().log(DisplayActivity.class.getSimpleName(), "onCreate this Activity.");

        setContentView(R.layout.activity_display_main);

        // Build the adapters, each adapter is responsible for one loop
        loopOneAdapter = new OneLoopAdapter(this, heatingItems);
        // Loop one starts with the heating list and is replaced once the configuration reply names
        // the product type.
        loopTwoAdapter = new TwoLoopAdapter(this, commonItems);

        // Build the loop pager
        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // Page 0 shows loop one and page 1 shows loop two; see LoopPagerAdapter.
        viewPager.setAdapter(new LoopPagerAdapter(this));

        final PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setBackgroundColor(ContextCompat.getColor(this, R.color.tab_background));
        // The tab strip takes its labels from LoopPagerAdapter.getPageTitle.
        tabs.setViewPager(viewPager);

        // Get the first part of information to Display up front
        showLoadingDialog();
        // The configuration request must come first: readout polling only starts from its reply.
        sendRequest(configRequest, "DisplayActivity(setRequest)");
    }

    @Override
    protected void onDestroy() {
        // Stops the pending refresh so that the static scheduler does not run it after the
        // activity is gone.
        cancelRefresh();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pausing stops the scheduled polling.
        cancelRefresh();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before the first reading reply, polling is still driven by the configuration reply
        // chain, so nothing is scheduled here.
        if (!firstLoad) {
            cancelRefresh();
            refreshTask = scheduler.schedule(refreshRunnable, refreshIntervalSeconds, TimeUnit.SECONDS);
        }
    }

    @Override
    public void onAlertAcknowledged(ErrorCode result) {
        cancelRefresh();
        // After the user acknowledges an alert, the next request is retried after 1 second instead
        // of the normal interval.
        refreshTask = scheduler.schedule(refreshRunnable, 1, TimeUnit.SECONDS);
    }

    /**
     * Pager adapter with one page per loop.
     */
    public class LoopPagerAdapter extends PagerAdapter {

        /**
         * Used only to inflate the page layouts.
         */
        private final Context context;

        public LoopPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Fixed at two pages: position 0 is loop one and position 1 is loop two.
            return 2;
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            // instantiateItem returns the inflated layout itself as the page key, so an identity
            // check is enough.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            // Any position other than 0 gets the loop-two title.
            if (position == 0)
                return getString(R.string.activity_display_main_loop_one);
            return getString(R.string.activity_display_main_loop_two);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final ViewGroup layout;
            // Each page binds its ListView to the activity's shared adapter, so readings pushed in
            // onReply appear on whichever page is visible.
            if (position == 0) {
                layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.activity_display_loop_one, container, false);
                final ListView loopList = (ListView) layout.findViewById(R.id.loop_one_list);
                loopList.setAdapter(loopOneAdapter);
                container.addView(layout);
            } else {
                layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.activity_display_loop_two, container, false);
                final ListView loopList = (ListView) layout.findViewById(R.id.loop_two_list);
                loopList.setAdapter(loopTwoAdapter);
                container.addView(layout);
            }
            // The layout doubles as the key that isViewFromObject and destroyItem receive.
            return layout;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            // The key is the page layout itself, so it can be removed directly.
            container.removeView((View) object);
        }
    }
}
