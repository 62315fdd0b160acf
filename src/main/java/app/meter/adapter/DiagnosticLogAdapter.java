package app.meter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obronex.sonoapp.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Rows with four corner texts, a title and a divider; entries are supplied through setItems.
 */
public class DiagnosticLogAdapter extends BaseAdapter
{
	private final LayoutInflater inflater;
	private final Context context;
	/**
	 * Starts empty so getCount works before setItems is called.
	 */
	private List<DiagnosticLogEntry> items = new ArrayList<>();

	/**
	 * DiagnosticLogAdapter
	 *
	 * @param context Context
	 */
	public DiagnosticLogAdapter (final Context context) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	/**
	 * Bind views with variables
	 */
	private void bindDiagnosticViews (DiagnosticViewHolder viewHolder, View v)
	{
		viewHolder.topLeft = v.findViewById(R.id.log_item_top_left);
		viewHolder.topRight = v.findViewById(R.id.log_item_top_right);
		viewHolder.title = v.findViewById(R.id.log_item_title);
		viewHolder.lowerLeft = v.findViewById(R.id.log_item_lower_left);
		viewHolder.lowerRight = v.findViewById(R.id.log_item_lower_right);
		viewHolder.divider = v.findViewById(R.id.log_item_divider);
	}

	/**
	 * Set items
	 *
	 * @param items List
	 */
	public void setItems (List<DiagnosticLogEntry> items) {
		// Keeps the caller's list without copying it and notifies no observers; the list must not
		// be null.
		this.items = items;
	}

	/**
	 * Return the number of items in the list
	 *
	 * @return int
	 */
	@Override
	public int getCount () {
		return items.size();
	}

	/**
	 * Return an item for position within the list
	 *
	 * @param position int
	 * @return Object
	 */
	@Override
	public Object getItem (final int position)
	{
		return items.get(position);
	}

	/**
	 * Return id for item at position in the list
	 *
	 * @param position int
	 * @return long
	 */
	@Override
	public long getItemId (final int position)
	{
		return position;
	}

	/**
	 * GetView, called for each item added to the list.
	 * With view holder sole purpose is improve speed and UI response
	 * for list element updates
	 */
	@Override
	public View getView (int position, View v, ViewGroup parent)
	{
		/* Load visual feedback for item */
		DiagnosticViewHolder viewHolder;
		// Only new rows are inflated and bound; reused rows read their holder back from the tag.
		if (v == null) {

			/* Get viewholder for use */
			viewHolder = new DiagnosticViewHolder();
			v = inflater.inflate(R.layout.diagnostic_log_list_item, parent, false);

			/* Update ListAdapter and Read ViewHolder */
			bindDiagnosticViews(viewHolder, v);
			v.setTag(viewHolder);

		} else {

			/* Update ViewHolder */
			viewHolder = (DiagnosticViewHolder) v.getTag();

		}

		/* Object */
		final DiagnosticLogEntry item = items.get(position);

		/* Show on screen */
		viewHolder.topLeft.setText(item.getTopLeftText());
		viewHolder.topRight.setText(item.getTopRightText());
		viewHolder.title.setText(item.getTitle());
		// A null lower text hides its view; an empty string still shows it.
		if (item.getLowerLeftText() != null) {
			viewHolder.lowerLeft.setText(item.getLowerLeftText());
			viewHolder.lowerLeft.setVisibility(View.VISIBLE);
		} else {
			viewHolder.lowerLeft.setVisibility(View.GONE);
		}
		if (item.getLowerRightText() != null) {
			viewHolder.lowerRight.setText(item.getLowerRightText());
			viewHolder.lowerRight.setVisibility(View.VISIBLE);
		} else {
			viewHolder.lowerRight.setVisibility(View.GONE);
		}

		/* Show highlighted items */
		if (item.isHighlighted()) {
			// Both branches set the color, so a reused row never keeps the previous row's
			// highlight.
			viewHolder.topLeft.setTextColor(context.getResources().getColor(R.color.primary_color_light));
			viewHolder.topRight.setTextColor(context.getResources().getColor(R.color.primary_color_light));
		} else {
			viewHolder.topLeft.setTextColor(context.getResources().getColor(R.color.list_log_dark));
			viewHolder.topRight.setTextColor(context.getResources().getColor(R.color.list_log_dark));
		}

		/* Hide divider on last item */
		viewHolder.divider.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);

		/* Return view */
		return v;
	}

	/**
	 * Raw Comparable: comparing with another type throws ClassCastException, and both timestamps
	 * must be non-null.
	 */
	public static class DiagnosticLogEntry implements Comparable
	{
		private final String topLeftText;
		private final String topRightText;
		private final String title;
		private final String lowerLeftText;
		private final String lowerRightText;
		private final Date timestamp;
		/**
		 * When set, the top texts use the highlight color.
		 */
		private boolean highlighted;

		/**
		 * DiagnosticLogEntry - Constructor
		 *
		 * @param topLeftText String
		 * @param topRightText String
		 * @param title String
		 * @param lowerLeftText String
		 * @param lowerRightText String
		 * @param timestamp Date
		 * @param highlighted boolean
		 */
		public DiagnosticLogEntry (final String topLeftText, final String topRightText, final String title, final String lowerLeftText, final String lowerRightText, final Date timestamp, final boolean highlighted) {
			this.topLeftText = topLeftText;
			this.topRightText = topRightText;
			this.title = title;
			this.lowerLeftText = lowerLeftText;
			this.lowerRightText = lowerRightText;
			this.timestamp = timestamp;
			this.highlighted = highlighted;
		}

		/**
		 * Get lower left text
		 *
		 * @return String
		 */
		public String getLowerLeftText () {
			return this.lowerLeftText;
		}

		/**
		 * Get lower right text
		 *
		 * @return String
		 */
		public String getLowerRightText () {
			return this.lowerRightText;
		}

		/**
		 * Compare to another object, newest timestamp first
		 *
		 * @param object Object
		 * @return int
		 */
		@Override
		public int compareTo (final Object object) {
			// Compares the argument against this, reversing natural Date order, so sorting puts
			// the newest entry first.
			return ((DiagnosticLogEntry) object).timestamp.compareTo(this.timestamp);
		}

		/**
		 * Get title
		 *
		 * @return String
		 */
		public String getTitle () {
			return this.title;
		}

		/**
		 * Get top left text
		 *
		 * @return String
		 */
		public String getTopLeftText () {
			return this.topLeftText;
		}

		/**
		 * Get top right text
		 *
		 * @return String
		 */
		public String getTopRightText () {
			return this.topRightText;
		}

		/**
		 * Return if row is highlighted
		 *
		 * @return boolean
		 */
		public boolean isHighlighted () {
			return this.highlighted;
		}
	}

	/**
	 * Cached row views, stored as the row tag.
	 */
	private class DiagnosticViewHolder
	{
		public TextView topLeft;
		public TextView topRight;
		public TextView title;
		public TextView lowerLeft;
		public TextView lowerRight;
		public ViewGroup divider;
	}
}
