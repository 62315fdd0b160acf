/*
 * Shows a single-choice list dialog for one ModuleSetting whose possible values are the items
 * given to the constructor. A private adapter holds the index of the checked row. Tapping a row
 * moves that index and redraws the list with one radio image on. OK writes the item at the index
 * into the setting, and Cancel writes the setting's getOriginalValue back before closing.
 */
package com.obronex.sonoapp.activity.configure.dialog;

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

    private List<T> items;
    /**
     * A string resource id, passed to TextView.setText for the dialog title.
     */
    private final int headerRes;
    private ListView listView;
    private RadioAdapter adapter;

    public RadioListDialog(List<T> list, int header) {
        items = list;
        headerRes = header;
    }

    public void show(Context context, DialogInterface.OnDismissListener dismissListener, final ModuleSetting<T> setting) {
        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_radio_list);

        TextView header = (TextView) dialog.findViewById(R.id.radio_dialog_header);
        header.setText(headerRes);
        listView = (ListView) dialog.findViewById(R.id.radio_list);
        adapter = new RadioAdapter();
        listView.setAdapter(adapter);
        // indexOf matches with equals. If the current value is not in items the index is -1: no
        // row shows checked, and OK keeps the current value unless a row is tapped first.
        adapter.setSelected(items.indexOf(setting.getValue()));

        TextView okButton = (TextView) dialog.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter.selected >= 0) {
                    // The cast is needed because getSelected is typed as RadioItem, although every
                    // element of items is a T.
                    setting.setValue((T) adapter.getSelected());
                }
                dialog.dismiss();
            }
        });

        final TextView cancelButton = (TextView) dialog.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel does more than close: it writes getOriginalValue into the setting rather
                // than leaving the value the setting held when the dialog opened.
                setting.setValue(setting.getOriginalValue());
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    private class RadioAdapter extends BaseAdapter
    {
        /**
         * Index into items of the checked row. show replaces this initial 0 at once with the index
         * of the current value, which may be -1.
         */
        private int selected = 0;

        public RadioItem getSelected() {
            return items.get(selected);
        }

        public void setSelected(int selected) {
            this.selected = selected;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            RadioItem unitItem = items.get(position);
            // Rows are recycled, so the label, the radio image and the click listener for this
            // position are set again on every call.
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.dialog_radio_list_item, null);
            }
            ((TextView)convertView.findViewById(R.id.radio_label)).setText(unitItem.getLocalizedName());
            ImageView radioButton = (ImageView)convertView.findViewById(R.id.radio_button);
            radioButton.setImageResource(selected == position ? R.drawable.btn_radio_on : R.drawable.btn_radio_off);
            LinearLayout radioWrapper = convertView.findViewById(R.id.radio_wrapper);
            radioWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the index changes here; the setting is written when OK is pressed.
                    // notifyDataSetChanged redraws every row, so the previously checked radio
                    // image turns off.
                    selected = position;
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }

    /**
     * getLocalizedName returns a string resource id, since getView passes it to
     * TextView.setText(int).
     */
    public interface RadioItem {
        int getLocalizedName();

    }

}
