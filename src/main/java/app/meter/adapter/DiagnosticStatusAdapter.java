/*
 * Lists status lines in two styles, headline rows and ordinary rows, each holding one title text.
 * The constructor copies the given items into the adapter's own list. getViewTypeCount and
 * getItemViewType tell the list which of the two kinds each position is. The list then hands
 * getView only a recycled view of the matching kind, which getView rebinds with the item's text.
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

public class DiagnosticStatusAdapter extends BaseAdapter
{
	/**
	 * The adapter's own copy of the items, so later changes to the list passed to the constructor
	 * are not seen.
	 */
	private final ArrayList<StatusItem> items;
	private final LayoutInflater inflater;

	static public class StatusItem
	{
		public String text;
		/**
		 * Picks the headline layout and view type 1; false picks the ordinary layout and type 0.
		 */
		public boolean headline;

		public StatusItem(String text, boolean headline)
		{
			this.text = text;
			this.headline = headline;
		}
	}

	static public class StatusViewHolder
	{
		public TextView title;
	}

	public DiagnosticStatusAdapter(Context context, ArrayList<StatusItem> items)
	{
		super();
		this.items = new ArrayList<>();
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.items.addAll(items);
	}

	@Override
	public StatusItem getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	/**
	 * For example, a headline item at position 3 reports type 1. The list then reuses only
	 * headline rows for it, which is why getView can trust the layout of a recycled view.
	 */
	@Override
	public int getItemViewType(int position)
	{
		return items.get(position).headline ? 1 : 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		StatusViewHolder holder;
		StatusItem item = items.get(position);

		if (view == null)
		{
			holder = new StatusViewHolder();

			// Both layouts use the id item_title, so the same holder works for either kind.
			if (item.headline)
			{
				view = inflater.inflate(R.layout.activity_diagnostic_show_status_headline, parent, false);
				holder.title = view.findViewById(R.id.item_title);
				view.setTag(holder);
			}
			else
			{
				view = inflater.inflate(R.layout.activity_diagnostic_show_status_item, parent, false);
				holder.title = view.findViewById(R.id.item_title);
				view.setTag(holder);
			}
		}
		else
		{
			holder = (StatusViewHolder) view.getTag();
		}

		holder.title.setText(item.text);

		return view;
	}
}
