/*
 * Shows a list of strings, one per row, each in a single text view. setAddresses copies the given
 * strings into the adapter's own list. getCount, getItem and getView all read that same list.
 * getView inflates a row or reuses a recycled one, then sizes the text to one or two lines.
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
import java.util.List;

public class AddressAdapter extends BaseAdapter
{
	/**
	 * Read by getCount, getItem and getView. clear swaps in a new empty list, and setAddresses
	 * refills whichever list is current.
	 */
	private ArrayList<String> addresses;
	private final LayoutInflater inflater;

	/**
	 * Cached in the row's tag, so a recycled row skips the findViewById lookup.
	 */
	static public class AddressViewHolder
	{
		public TextView text;
	}

	public AddressAdapter(Context context)
	{
		super();
		this.addresses = new ArrayList<>();
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void clear()
	{
		this.addresses = new ArrayList<>();
	}

	@Override
	public String getItem(int position)
	{
		return this.addresses.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Copies the entries, so later changes to the caller's list do not reach the adapter.
	 */
	public void setAddresses(List<String> addresses) {
		this.addresses.clear();
		this.addresses.addAll(addresses);
	}

	@Override
	public int getCount()
	{
		return this.addresses.size();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		AddressViewHolder holder;
		String anAddress = this.addresses.get(position);
		if (view == null)
		{
			holder = new AddressViewHolder();

			view = inflater.inflate(R.layout.activity_pairing_select_address_item, parent, false);
			holder.text = view.findViewById(R.id.list_item_text);
			view.setTag(holder);
		}
		else
		{
			holder = (AddressViewHolder) view.getTag();
		}

		holder.text.setText(anAddress);
		// A string containing a newline gets two lines, for example "A\nB", and anything else gets
		// one. The count is set on every bind because a recycled row may still carry the previous
		// row's count.
		if (anAddress != null && anAddress.contains("\n")) {
			holder.text.setLines(2);
		} else {
			holder.text.setLines(1);
		}

		return view;
	}
}
