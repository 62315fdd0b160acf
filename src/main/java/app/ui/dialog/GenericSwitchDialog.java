/*
 * Lets the user switch any subset of a list of items on or off, one switch per row, and stores the
 * chosen set in a ModuleSetting. show() takes two copies of the setting's current set: the
 * switches edit one, and the other is kept untouched. OK writes the edited copy back to the
 * setting and cancel writes the untouched copy. Either button then dismisses the dialog, which
 * runs the caller's listener. Rows are drawn by the inner adapter, which reads and updates the
 * same edited set.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.configure.module.ModuleSetting;

import app.meter.log.TelegramRegister;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class GenericSwitchDialog<T extends GenericSwitchDialog.Switchable> {

    /**
     * This is the working set that the switches add to and remove from. Membership depends on the
     * items' equals and hashCode, as with any HashSet.
     */
    private HashSet<T> selected = new HashSet<>();
    private HashSet<T> original = new HashSet<>();
    private final List<T> items;
    private final int headerResId;

    /**
     * The returned int is passed to TextView.setText(int), so it is used as a string resource id.
     */
    public interface Switchable {
        int getLocalizedName();
    }

    public GenericSwitchDialog(List<T> items, int headerResId) {
        this.items = items;
        this.headerResId = headerResId;
    }

    public void show(Context context, DialogInterface.OnDismissListener dismissListener, final ModuleSetting<HashSet<T>> value) {
        // Both sets are fresh copies, so toggling a switch changes neither the setting's own set
        // nor the restore copy until a button is pressed.
        selected = new HashSet<>(value.getValue());
        original = new HashSet<>(value.getValue());

        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_generic_switch_list);
        TextView header = dialog.findViewById(R.id.switch_dialog_header);
        header.setText(headerResId);
        ListView listView = dialog.findViewById(R.id.switch_list);
        SwitchAdapter adapter = new SwitchAdapter();
        new ArrayList<>(Arrays.asList(TelegramRegister.values()));
        // setItems has to come before setAdapter, because the adapter's list is null until then
        // and getCount would fail when the ListView queries it.
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        listView.setAdapter(adapter);

        TextView okButton = dialog.findViewById(R.id.ok_button);
        TextView cancelButton = dialog.findViewById(R.id.cancel_button);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                value.setValue(selected);

                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel still calls setValue, passing the copy taken when show() began, so the
                // setting ends with its starting contents.
                value.setValue(original);
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    private class SwitchAdapter extends BaseAdapter {
        private List<T> items;

        public void setItems(List<T> items) {
            this.items = items;
        }

        @Override
        public int getCount() { return items.size(); }

        @Override
        public Object getItem(int position) { return items.get(position); }

        @Override
        public long getItemId(int position) { return 0; }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final T item = items.get(position);
            if (convertView == null)
                convertView = View.inflate(parent.getContext(), R.layout.dialog_generic_switch_list_item, null);

            final TextView label = convertView.findViewById(R.id.switch_item_name);
            label.setText(item.getLocalizedName());
            SwitchCompat switchCompat = convertView.findViewById(R.id.generic_switch);

            // The listener is cleared before setChecked because convertView may be a recycled row.
            // Its old listener would otherwise add or remove the previous row's item while the
            // switch state is being restored.
            switchCompat.setOnCheckedChangeListener(null);
            switchCompat.setChecked(selected.contains(item));
            switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked)
                        selected.add(item);
                    else
                        selected.remove(item);
                }
            });

            return convertView;
        }
    }
}
