/*
 * Lists DeviceInfo rows and can highlight the newest arrivals. addDevice inserts at the front or
 * end and optionally sorts. With highlighting on, it also queues a TimeoutEntry for the new device
 * and schedules a DelayedAction. Every 5000 ms that action ages the entries and refreshes the list
 * on the UI thread until none remain. getView picks each row's background from its entry's age,
 * and removeDevice drops a device from both the list and the queue.
 */
package app.meter.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.util.DelayedAction;

import app.meter.log.DeviceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BravaRixAdapter extends BaseAdapter {

    private final List<DeviceInfo> devices = new ArrayList<>();
    private final Activity activity;
    private final Context context;
    private final boolean sortDevices;
    private boolean highlightEnabled;
    private final DelayedAction timeoutTimer;
    /**
     * A concurrent queue, because getView reads it while the timeout callback and addDevice change
     * it.
     */
    private final Queue<TimeoutEntry> timeoutQueue = new ConcurrentLinkedQueue<>();
    /**
     * Indices 0 to 4 are the fading colors by age. Index 5 is 0, a fully transparent ARGB value,
     * used for rows without an entry and for entries at their last age.
     */
    private int[] highlightColors = new int[6];

    public BravaRixAdapter(Activity activity, Context context, boolean sortDevices) {
        this.activity = activity;
        this.context = context;
        this.sortDevices = sortDevices;
        this.highlightEnabled = false;
        // The aging period is 5000 ms, so one highlight step lasts about five seconds.
        this.timeoutTimer = new DelayedAction(timeoutCallback, 5000);
        highlightColors[0] = ContextCompat.getColor(context, R.color.walk_by_found_item_color_1);
        highlightColors[1] = ContextCompat.getColor(context, R.color.walk_by_found_item_color_2);
        highlightColors[2] = ContextCompat.getColor(context, R.color.walk_by_found_item_color_3);
        highlightColors[3] = ContextCompat.getColor(context, R.color.walk_by_found_item_color_4);
        highlightColors[4] = ContextCompat.getColor(context, R.color.walk_by_found_item_color_5);
        highlightColors[5] = 0;
    }

    // Ages every highlighted entry by one step and drops the oldest once it has run out of colors
    private void removeExpired() {
        Iterator<TimeoutEntry> iterator = timeoutQueue.iterator();
        while (iterator.hasNext()) {
            // ticks is incremented in place before the test. A new entry starts at 0, is drawn
            // with colors 0 to 5, and is dropped on the sixth increment, when it reaches 6.
            if ((++iterator.next().ticks) >= highlightColors.length) {
                timeoutQueue.remove();
            }
        }
    }

    public void addDevice(DeviceInfo device, boolean first) {
        if (first) {
            devices.add(0, device);
        } else {
            devices.add(device);
        }

        if (sortDevices) {
            Collections.sort(devices);
        }

        if (highlightEnabled) {
            // Caps the queue before aging, so at most five devices are highlighted at once.
            if (timeoutQueue.size() == 5) {
                timeoutQueue.remove();
            }
            // Each arrival also ages every existing entry by one step, so older rows shift one
            // color further immediately.
            removeExpired();
            timeoutQueue.add(new TimeoutEntry(device));
            timeoutTimer.schedule();
        }

        this.notifyDataSetChanged();
    }

    public void setHighlightEnabled(boolean highlightEnabled) {
        this.highlightEnabled = highlightEnabled;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public DeviceInfo getItem(int i) {
        // An index past the end returns null instead of throwing.
        return i < devices.size() ? devices.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        BravaRixViewHolder holder;

        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_item_walk_by_status, viewGroup, false);
            holder = new BravaRixViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (BravaRixViewHolder) view.getTag();
        }

        DeviceInfo device = getItem(index);
        if (highlightEnabled) {
            int color = highlightColors[5];
            for (TimeoutEntry entry : timeoutQueue) {
                // Matching uses DeviceInfo.equals, and the first matching entry decides the color.
                if (entry.getDevice().equals(device)) {
                    color = highlightColors[entry.ticks];
                    break;
                }
            }
            holder.setRowColor(color);
        }

        holder.bind(device);
        return view;
    }

    /**
     * The scan keeps the last match, so with duplicate addresses the later one is removed. When
     * nothing matches, it returns null and changes nothing.
     */
    public DeviceInfo removeDevice(String secondaryAddress) {
        DeviceInfo deviceFound = null;
        for (DeviceInfo device : devices) {
            if (device.secondaryaddress.equals(secondaryAddress)) {
                deviceFound = device;
            }
        }

        if (deviceFound != null) {
            Iterator<TimeoutEntry> entries = timeoutQueue.iterator();
            while (entries.hasNext()) {
                if (deviceFound.equals(entries.next().getDevice())) {
                    entries.remove();
                }
            }
            devices.remove(deviceFound);
            notifyDataSetChanged();
        }

        return deviceFound;
    }

    private class BravaRixViewHolder {
        private final int activeColor;
        private final int inactiveColor;
        private LinearLayout container;
        private TextView streetView;
        private TextView cityView;

        public BravaRixViewHolder(View view) {
            this.container = (LinearLayout) view.findViewById(R.id.walk_by_status_item);
            this.streetView = (TextView) view.findViewById(R.id.walk_by_status_street);
            this.cityView = (TextView) view.findViewById(R.id.walk_by_status_city);
            this.activeColor = view.getResources().getColor(R.color.primary_color_light);
            this.inactiveColor = view.getContext().getResources().getColor(R.color.list_log_dark);
        }

        public void setRowColor(int color) {
            this.container.setBackgroundColor(color);
        }

        public void bind(DeviceInfo device) {
            DeviceInfo.DeviceStatus status = device.status;
            // AdHoc devices show their type and secondary address; all others show the street and
            // "zipcode city".
            if (status != null && status.equals(DeviceInfo.DeviceStatus.AdHoc)) {
                this.streetView.setText(device.deviceType);
                this.cityView.setText(device.secondaryaddress);
            } else {
                this.streetView.setText(device.street);
                this.cityView.setText(device.zipcode + " " + device.city);
            }

            // Devices with an error are drawn in the primary light color, and the others in the
            // dark log color.
            this.streetView.setTextColor(device.hasError ? activeColor : inactiveColor);
            this.cityView.setTextColor(device.hasError ? activeColor : inactiveColor);
        }
    }

    private class TimeoutEntry {
        DeviceInfo device;
        int ticks;

        TimeoutEntry(DeviceInfo device) {
            this.device = device;
            this.ticks = 0;
        }

        public DeviceInfo getDevice() {
            return device;
        }
    }

    private DelayedAction.Callback timeoutCallback = new DelayedAction.Callback() {
        @Override
        public void onElapsed() {

            // Ages the entries, refreshes on the UI thread, and reschedules only while entries
            // remain, so the timer stops once every highlight has expired.
            if (!timeoutQueue.isEmpty()) {
                removeExpired();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });

                if (!timeoutQueue.isEmpty()) {
                    timeoutTimer.schedule();
                }
            }
        }
    };
}
