/*
 * Shows a dialog of on/off switches for choosing which telegram registers to record under a memory
 * budget. Each register costs getSize units, and the dialog works on a copy of the setting's set,
 * recomputing the used memory from it after each change. A switch turned on is reverted if it
 * would push the total past memoryCapacity, or if maxRecords registers are already chosen. The
 * progress bar, label and battery warning compare the used memory with the capacity and with the
 * size of the constructor's set. OK stores the working set, and Reset restores the constructor's
 * set.
 */
package com.obronex.sonoapp.activity.configure.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.configure.module.ModuleSetting;
import com.obronex.sonoapp.util.ProgressBarWithLine;

import app.meter.log.TelegramRegister;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TelegramDialog {
    /**
     * These fields belong to this instance and refer to the dialog it most recently showed.
     */
    private ToggleAdapter adapter;
    private Resources resources;
    private ProgressBarWithLine progressBar;
    private TextView  memoryLabel;
    /**
     * Upper bound for the memory sum; it is also the progress bar maximum, and reaching it turns
     * the bar red.
     */
    private final int memoryCapacity;
    /**
     * Working copy of the chosen registers. It is replaced on each show and on Reset, changed by
     * the row switches, and read by the adapter and updateMemoryDisplay.
     */
    private HashSet<TelegramRegister> selected;
    /**
     * Memory size of the constructor's set. It is passed to setLinePosition, and the battery
     * warning shows once the selection uses more than this.
     */
    private final int initialMemory;

    private final int maxRecords;
    private TextView batteryWarning;
    /**
     * The set Reset returns to; it is not necessarily the setting value that show copies.
     */
    private Set<TelegramRegister> initialItems;

    public TelegramDialog(Set<TelegramRegister> set, int memoryCapacity, int maxRecords) {
        initialItems = set;
        this.maxRecords = maxRecords;
        initialMemory = totalSize(set);
        this.memoryCapacity = memoryCapacity;
    }

    private int totalSize(Set<TelegramRegister> set) {
        int size = 0;
        for (TelegramRegister register : set) {
            size += register.getSize();
        }
        return size;
    }

    private void updateMemoryDisplay() {
        int usedMemory = adapter.getUsedMemory();
        // At or above capacity the current drawable is tinted red. Below it, a fresh drawable is
        // loaded, which also drops any earlier red tint.
        if (usedMemory >= memoryCapacity) {
            int red = resources.getColor(R.color.progressbar_full);
            progressBar.getProgressDrawable().setColorFilter(red, PorterDuff.Mode.SRC_IN);
        } else {
            Drawable drawable = ResourcesCompat.getDrawable(resources, R.drawable.custom_progressbar, null);
            progressBar.setProgressDrawable(drawable);
        }
        progressBar.setProgress(usedMemory);
        memoryLabel.setText(String.format(resources.getString(R.string.activity_configure_module_setup_telegram_memory_used), usedMemory, memoryCapacity));

        // With initialMemory 40, a selection using 41 shows the warning and one using 40 hides it.
        // INVISIBLE, unlike GONE, keeps the warning's space in the layout.
        batteryWarning.setVisibility(usedMemory > initialMemory ? View.VISIBLE : View.INVISIBLE);
    }

    public void show(Context context, DialogInterface.OnDismissListener dismissListener, final ModuleSetting<HashSet<TelegramRegister>> telegramSetting, boolean isAdvanced) {
        selected = new HashSet<>(telegramSetting.getValue());
        resources = context.getResources();
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_telegram);

        batteryWarning = dialog.findViewById(R.id.reduced_battery_lifetime_warning);

        memoryLabel = dialog.findViewById(R.id.memory_used_label);
        progressBar = dialog.findViewById(R.id.progress_bar_memory);
        // The bar spans 0 to memoryCapacity; updateMemoryDisplay below sets the real progress.
        progressBar.setMax(memoryCapacity);
        progressBar.setLinePosition(initialMemory);
        progressBar.setProgress(0);

        ListView toggleList = dialog.findViewById(R.id.toggle_list);
        adapter = new ToggleAdapter();

        List<TelegramRegister> items = new ArrayList<>(Arrays.asList(TelegramRegister.values()));
        List<TelegramRegister> visible = new ArrayList<>();
        for (TelegramRegister item : items) {
            if (!item.isVisible()) {
                //Skip not visible
            } else if (!item.isExtendedRecord()) {
                //Add all standard records
                visible.add(item);
            } else {
                //Add extended records only in advanced mode and if they take memory
                if (isAdvanced && item.getSize() > 0) {
                    visible.add(item);
                }
            }
        }

        // The items are set before the adapter is attached because getCount reads the list.
        adapter.setItems(visible);
        adapter.notifyDataSetChanged();
        toggleList.setAdapter(adapter);

        updateMemoryDisplay();

        TextView okButton = dialog.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                telegramSetting.setValue(selected);
                dialog.dismiss();
            }
        });

        TextView resetButton = dialog.findViewById(R.id.reset_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh copy is taken so that later toggles do not change initialItems.
                selected = new HashSet<>(initialItems);
                adapter.notifyDataSetChanged();
                updateMemoryDisplay();
            }
        });

        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    private class ToggleAdapter extends BaseAdapter {
        private List<TelegramRegister> items;

        public int getUsedMemory() {
            return TelegramDialog.this.totalSize(TelegramDialog.this.selected);
        }

        public void setItems(List<TelegramRegister> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TelegramRegister telegram = items.get(position);
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.dialog_switch_list_item, null);
            }
            ((TextView)convertView.findViewById(R.id.telegram_item_name)).setText(telegram.getLocalization());
            ((TextView)convertView.findViewById(R.id.telegram_item_cost)).setText(String.valueOf(telegram.getSize()));
            final SwitchCompat switchView = convertView.findViewById(R.id.telegram_switch);
            // The listener is cleared before setChecked because a recycled row still carries the
            // listener for the register it showed before, which would otherwise fire for that
            // register.
            switchView.setOnCheckedChangeListener(null);
            switchView.setChecked(selected.contains(telegram));
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // This is counted before the change, so with maxRecords 5 and 5 registers
                    // chosen, turning on a sixth is refused.
                    boolean outOfRecords = selected.size() >= maxRecords;

                    // Example: capacity 100 with 90 used and a register of size 15 gives 105, so
                    // the switch is turned back off; only the record limit shows a toast.
                    if (isChecked && (getUsedMemory() + telegram.getSize() > memoryCapacity || outOfRecords)) {
                        // This setChecked calls the listener again with isChecked false, which
                        // runs the else branch: removing a register that is not in the set changes
                        // nothing, and the display is refreshed.
                        switchView.setChecked(false);

                        if (outOfRecords) {
                            Context context = buttonView.getContext();
                            Toast.makeText(context, String.format(context.getResources().getString(R.string.activity_configure_module_setup_telegram_max_records), maxRecords), Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        if (isChecked) {
                            selected.add(telegram);
                        } else {
                            selected.remove(telegram);
                        }
                        updateMemoryDisplay();
                    }
                }
            });
            return convertView;
        }
    }

}
