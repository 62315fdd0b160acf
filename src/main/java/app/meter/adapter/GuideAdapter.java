/*
 * Shows numbered guide entries, each row holding a number and a text. Headline entries use a
 * separate layout from ordinary ones. The adapter keeps the caller's list. getView picks the
 * layout for each item and inflates a new row on every call, without using the passed view, then
 * fills the number and text.
 */
package app.meter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obronex.sonoapp.R;

import java.util.ArrayList;

public class GuideAdapter extends BaseAdapter {
    private final ArrayList<GuideItem> guides;
    private final LayoutInflater inflater;

    public GuideAdapter(Context context, ArrayList<GuideItem> guides) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Stores the caller's list directly, so changes to it appear the next time the list
        // redraws.
        this.guides = guides;
    }

    @Override
    public int getCount() {
        return guides.size();
    }

    @Override
    public Object getItem(int i) {
        return guides.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        GuideItem guideItem = guides.get(i);

        // A null entry gets no inflation or binding, and the view passed in is returned as it was.
        if (guideItem != null) {
            // Both layouts are expected to contain the ids number and text, since the same lookups
            // below serve either one.
            if (guideItem.isHeadline()) {
                view = inflater.inflate(R.layout.guides_item_headline, viewGroup, false);
            }
            else {
                view = inflater.inflate(R.layout.guides_item, viewGroup, false);
            }

            TextView number = view.findViewById(R.id.number);
            number.setText(guideItem.getNumber());

            TextView text = view.findViewById(R.id.text);
            text.setText(guideItem.getText());
        }

        return view;
    }

    /**
     * One guide entry. The number is kept as a string, and all three fields are set only by the
     * constructor.
     */
    public static class GuideItem {
        private boolean headline;
        private String number;
        private String text;

        public GuideItem(String number, String text, boolean headline) {
            this.number = number;
            this.text = text;
            this.headline = headline;
        }

        public String getNumber() {
            return number;
        }

        public String getText() {
            return text;
        }

        public boolean isHeadline() {
            return headline;
        }
    }
}
