/*
 * Shows a single-choice list in a titleless dialog and writes the chosen item into a
 * ModuleSetting. The inner adapter keeps the chosen row as an index into the item list, with -1
 * for none. Tapping a row moves the index and redraws every row, so only that row shows the on
 * radio image. OK stores the item at the index and cancel stores the setting's original value.
 * Either button then dismisses the dialog, which runs the caller's listener.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.configure.module.ModuleSetting;

import java.util.List;

public class RadioListDialog<T extends RadioListDialog.RadioItem> {

    public interface RadioItem {
        String getName();
    }

    private final List<T> items;
    private final int headerResId;
    private RadioAdapter adapter;
    private ListView listView;

    public RadioListDialog(List<T> items, int headerResId) {
        this.items = items;
        this.headerResId = headerResId;
    }

    public void show(Context context, DialogInterface.OnDismissListener dismissListener, final ModuleSetting<T> value) {

        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_radio_list);
        TextView header = dialog.findViewById(R.id.radio_dialog_header);
        header.setText(headerResId);
        listView = dialog.findViewById(R.id.radio_list);
        adapter = new RadioAdapter();
        listView.setAdapter(adapter);

        // The row is preselected by equality with the setting's current value. If that value is
        // not in the list, indexOf gives -1 and no row is checked.
        adapter.setSelectedIndex(items.indexOf(value.getValue()));

        TextView okButton = dialog.findViewById(R.id.ok_button);
        TextView cancelButton = dialog.findViewById(R.id.cancel_button);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no row is chosen, getSelectedItem returns null, so OK then sets the setting
                // to null.
                value.setValue(adapter.getSelectedItem());
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel still calls setValue, passing getOriginalValue() rather than the value
                // this dialog preselected.
                value.setValue(value.getOriginalValue());
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    private class RadioAdapter extends BaseAdapter {
        /**
         * This is the index of the checked row in items. -1 means no row is checked, and it is
         * also what indexOf yields for a value that is missing from the list.
         */
        private int selectedIndex = -1;

        public T getSelectedItem() {
            if (selectedIndex == -1)
                return null;

            return items.get(selectedIndex);
        }

        public void setSelectedIndex(int index) {
            selectedIndex = index;
            // notifyDataSetChanged makes the ListView call getView again, so the radio images
            // follow the new index.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() { return items.size(); }

        @Override
        public Object getItem(int position) { return items.get(position); }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            RadioItem item = items.get(position);
            if (convertView == null)
                convertView = View.inflate(parent.getContext(), R.layout.dialog_radio_list_item, null);

            final TextView label = convertView.findViewById(R.id.radio_label);
            ImageView imageView = convertView.findViewById(R.id.radio_button);
            label.setText(item.getName());
            // Each row's image is recomputed from selectedIndex on every getView, so a recycled
            // convertView never keeps a stale on image.
            imageView.setImageResource(this.selectedIndex==position ? R.drawable.btn_radio_on : R.drawable.btn_radio_off);

            LinearLayout wrapper = convertView.findViewById(R.id.radio_wrapper);
            // The listener is set on the whole row wrapper and replaced on each bind, capturing
            // this row's position. For example, tapping position 2 sets selectedIndex to 2, and
            // the redraw turns the previous row's image off.
            wrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedIndex = position;
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }
    }
}
