/*
 * Shows diagnostic RawDataItem rows, each with a title, manual, automatic and fingerprint text.
 * The constructor copies the given items into the adapter's own list, so later changes to the
 * caller's list are not shown. getView inflates a row once, caches its four TextViews in a
 * RawDataHolder stored as the view tag, and refills them for each position.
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

public class DiagnosticDataAdapter extends BaseAdapter {
	
	//---DATA---
	/* Sone Class Data */
	private final ArrayList<RawDataItem> items = new ArrayList<>();
	private final LayoutInflater inflater;
	
	//---CODE---
	public static class RawDataHolder {
		public TextView titleView;
		public TextView manualView;
		public TextView automaticView;
		public TextView fingerprintView;
	}
	
	public static class RawDataItem {
		public String title;
		public String manual;
		public String automatic;
		public String fingerprint;
		
		public RawDataItem(String title, String manual, String automatic, String fingerprint) {
			this.title = title;
			this.manual = manual;
			this.automatic = automatic;
			this.fingerprint = fingerprint;
		}
	}
	
	public DiagnosticDataAdapter(Context context, ArrayList<RawDataItem> items) {
		super();
		
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Copies the references into a new list; the adapter has no method that adds items later.
		this.items.addAll(items);
	}

	@Override
	public RawDataItem getItem(int i) {
		// Uses ArrayList.get directly, so an out-of-range index throws instead of returning null.
		return items.get(i);
	}
	
	@Override
	public long getItemId(int i) {
		// The position itself serves as the id.
		return i;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public View getView(int position, View view, ViewGroup group) {
		RawDataHolder holder;
		RawDataItem item = items.get(position);
		
		// Only a new view needs inflating and lookups; a recycled view gets its holder back from
		// the tag.
		if (view == null) {
			holder = new RawDataHolder();
			view = inflater.inflate(R.layout.activity_diagnostic_rawdata_item, group, false);
			holder.titleView = (TextView) view.findViewById(R.id.item_title);
			holder.manualView = (TextView) view.findViewById(R.id.item_manual);
			holder.automaticView = (TextView) view.findViewById(R.id.item_automatic);
			holder.fingerprintView = (TextView) view.findViewById(R.id.item_fingerprint);
			view.setTag(holder);
		} else {
			holder = (RawDataHolder) view.getTag();
		}
		
		holder.titleView.setText(item.title);
		holder.manualView.setText(item.manual);
		holder.automaticView.setText(item.automatic);
		holder.fingerprintView.setText(item.fingerprint);
		return view;
	}
}
