/*
 * Feeds a list view with one row per LogItem, showing the item's date and only those measurement
 * sections whose bit is set in the item's mask. getView inflates a row or reuses one, and
 * bindDailyLogViews caches that row's views in a DailyLogViews holder kept as the view tag and
 * hides every section. getView then turns sections back on one mask bit at a time and fills them.
 * All values go through one shared two-decimal, truncating number format, and all times go through
 * two GMT date formats, so row text does not depend on the device time zone.
 */
package app.meter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obronex.sonoapp.R;

import app.meter.log.LogFieldBit;
import app.meter.log.LogItem;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every row uses one layout, so BaseAdapter's default of a single view type applies and any
 * recycled view can serve any position.
 */
public class DailyLogAdapter extends BaseAdapter
{
	private final LayoutInflater inflater;
	/**
	 * The caller's list is kept by reference, so getCount and getItem read it live on each call;
	 * after changing it the caller notifies the adapter so the list view redraws.
	 */
	private final ArrayList<LogItem> logs;
	/**
	 * Formats the item's own timestamp, which is passed directly as milliseconds, as
	 * day/month/year with 24-hour time.
	 */
	private final DateFormat dateFormat;
	/**
	 * Formats the min/max event times, which the item holds in seconds and getView multiplies by
	 * 1000; only hour and minute are shown.
	 */
	private final DateFormat timeFormat;
	private final NumberFormat numberFormat;

	/**
	 * DailyLogAdapter
	 *
	 * @param context Context
	 * @param logs ArrayList
	 */
	public DailyLogAdapter (final Context context, final ArrayList<LogItem> logs) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.logs = logs;
		this.dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		// GMT makes the shown clock time equal the stored value; with the default zone a device at
		// GMT+1 would show every row one hour later.
		this.dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		this.timeFormat = new SimpleDateFormat("HH:mm");
		this.timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Locale.ENGLISH fixes the decimal separator as a period whatever the device language, and
		// grouping is off, so 1234.5 prints as 1234.50 and not 1,234.50.
		this.numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
		this.numberFormat.setGroupingUsed(false);
		// DOWN truncates toward zero instead of rounding, and the fixed width of two below pads
		// short values: 12.349 prints as 12.34, -1.239 as -1.23 and 5 as 5.00.
		this.numberFormat.setRoundingMode(RoundingMode.DOWN);
		this.numberFormat.setMinimumFractionDigits(2);
		this.numberFormat.setMaximumFractionDigits(2);
	}

	/**
	 * Return the number of items in the list
	 *
	 * @return int
	 */
	@Override
	public int getCount ()
	{
		return logs.size();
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
		return logs.get(position);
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
		// The id is just the position, so ids do not stay with an item when the list is reordered
		// or items are removed.
		return position;
	}

	/**
	 * Bind view with variables
	 */
	private void bindDailyLogViews (DailyLogViews viewHolder, View v)
	{
		/* Views */
		viewHolder.dateText = v.findViewById(R.id.dateValue);
		viewHolder.energyValue = v.findViewById(R.id.daily_log_energy_value);
		viewHolder.volumeValue = v.findViewById(R.id.daily_log_volume_value);
		viewHolder.flowValue = v.findViewById(R.id.daily_log_flow_value);
		viewHolder.powerValue = v.findViewById(R.id.daily_log_power_value);
		viewHolder.returnTempValue = v.findViewById(R.id.daily_log_return_temp_value);
		viewHolder.supplyTempValue = v.findViewById(R.id.daily_log_supply_temp_value);
		viewHolder.minDiffTempValue = v.findViewById(R.id.daily_log_min_diff_temp_value);
		viewHolder.minDiffTempTime = v.findViewById(R.id.daily_log_min_diff_temp_time_value);
		viewHolder.maxDiffTempValue = v.findViewById(R.id.daily_log_max_diff_temp_value);
		viewHolder.maxDiffTempTime = v.findViewById(R.id.daily_log_max_diff_temp_time_value);
		viewHolder.minFlowValue = v.findViewById(R.id.daily_log_min_flow_value);
		viewHolder.minFlowTime = v.findViewById(R.id.daily_log_min_flow_time_value);
		viewHolder.maxFlowValue = v.findViewById(R.id.daily_log_max_flow_value);
		viewHolder.maxFlowTime = v.findViewById(R.id.daily_log_max_flow_time_value);
		viewHolder.minPowerValue = v.findViewById(R.id.daily_log_min_power_value);
		viewHolder.minPowerTime = v.findViewById(R.id.daily_log_min_power_time_value);
		viewHolder.maxPowerValue = v.findViewById(R.id.daily_log_max_power_value);
		viewHolder.maxPowerTime = v.findViewById(R.id.daily_log_max_power_time_value);
		viewHolder.errorCodesValue = v.findViewById(R.id.daily_log_error_codes_value);
		viewHolder.energySection = v.findViewById(R.id.daily_log_energy_section);
		viewHolder.volumeSection = v.findViewById(R.id.daily_log_volume_section);
		viewHolder.flowSection = v.findViewById(R.id.daily_log_flow_section);
		viewHolder.powerSection = v.findViewById(R.id.daily_log_power_section);
		viewHolder.returnTempSection = v.findViewById(R.id.daily_log_return_temp_section);
		viewHolder.supplyTempSection = v.findViewById(R.id.daily_log_supply_temp_section);
		viewHolder.minDiffTempSection = v.findViewById(R.id.daily_log_min_diff_temp_section);
		viewHolder.maxDiffTempSection = v.findViewById(R.id.daily_log_max_diff_temp_section);
		viewHolder.minFlowSection = v.findViewById(R.id.daily_log_min_flow_section);
		viewHolder.maxFlowSection = v.findViewById(R.id.daily_log_max_flow_section);
		viewHolder.minPowerSection = v.findViewById(R.id.daily_log_min_power_section);
		viewHolder.maxPowerSection = v.findViewById(R.id.daily_log_max_power_section);
		viewHolder.errorCodesSection = v.findViewById(R.id.daily_log_error_codes_section);

		/* Defaults */
		viewHolder.energySection.setVisibility(View.GONE);
		// getView has no branch that hides a section, so this block is the only place a section
		// goes back to GONE.
		viewHolder.volumeSection.setVisibility(View.GONE);
		viewHolder.flowSection.setVisibility(View.GONE);
		viewHolder.powerSection.setVisibility(View.GONE);
		viewHolder.returnTempSection.setVisibility(View.GONE);
		viewHolder.supplyTempSection.setVisibility(View.GONE);
		viewHolder.minDiffTempSection.setVisibility(View.GONE);
		viewHolder.maxDiffTempSection.setVisibility(View.GONE);
		viewHolder.minFlowSection.setVisibility(View.GONE);
		viewHolder.maxFlowSection.setVisibility(View.GONE);
		viewHolder.minPowerSection.setVisibility(View.GONE);
		viewHolder.maxPowerSection.setVisibility(View.GONE);
		viewHolder.errorCodesSection.setVisibility(View.GONE);
	}

	/**
	 * GetView, called for each item added to the list.
	 * With view holder sole purpose is improve speed and UI response
	 * for list element updates
	 */
	@Override
	public View getView (final int position, View v, final ViewGroup parent)
	{
		// The position must lie within 0 to getCount() - 1, or the list throws
		// IndexOutOfBoundsException.
		final LogItem log = logs.get(position);

		/* Load visual feedback for item */
		DailyLogViews viewHolder;
		// Only new rows are inflated; reused rows read their holder back from the tag and are bound
		// again so their sections start hidden.
		if (v == null) {

			/* Get viewholder for use */
			viewHolder = new DailyLogViews();
			// With attachToRoot false the inflated row itself is returned, using the parent's
			// layout params, and the list view adds it.
			v = inflater.inflate(R.layout.activity_readout_daily_log_result_item, parent, false);

			/* Update ListAdapter and Read ViewHolder */
			bindDailyLogViews(viewHolder, v);
			// The else branch below casts the tag straight back to DailyLogViews, so it relies on
			// every row this adapter inflates being tagged here.
			v.setTag(viewHolder);

		} else {

			/* Update ViewHolder */
			viewHolder = (DailyLogViews) v.getTag();
			bindDailyLogViews(viewHolder, v);
		}

		/* Log timestamp */
		if (log.getLogTimestamp() > 0L) {
			// Only positive timestamps are written; otherwise the date shows "-", as in a new row.
			viewHolder.dateText.setText(dateFormat.format(log.getLogTimestamp()));
		} else {
			viewHolder.dateText.setText("-");
		}

		/* Energy */
		if (((log.getMask() >> LogFieldBit.ENERGY.getBit()) & 0x1) == 1) {
			// The mask test shifts the field's bit down to position 0 and keeps only it: with mask
			// 0b101 and a bit of 2, (0b101 >> 2) & 1 is 1 and the section shows; with a bit of 1
			// the result is 0 and the section stays hidden from the bind.
			viewHolder.energySection.setVisibility(View.VISIBLE);
			viewHolder.energyValue.setText(String.valueOf(this.numberFormat.format(log.getEnergy())));
		}

		/* Volume */
		if (((log.getMask() >> LogFieldBit.VOLUME.getBit()) & 0x1) == 1) {
			viewHolder.volumeSection.setVisibility(View.VISIBLE);
			viewHolder.volumeValue.setText(String.valueOf(this.numberFormat.format(log.getVolume())));
		}

		/* Flow */
		if (((log.getMask() >> LogFieldBit.FLOW.getBit()) & 0x1) == 1) {
			viewHolder.flowSection.setVisibility(View.VISIBLE);
			viewHolder.flowValue.setText(String.valueOf(this.numberFormat.format(log.getFlowRate())));
		}

		/* Power */
		if (((log.getMask() >> LogFieldBit.POWER.getBit()) & 0x1) == 1) {
			viewHolder.powerSection.setVisibility(View.VISIBLE);
			viewHolder.powerValue.setText(String.valueOf(this.numberFormat.format(log.getPower())));
		}

		/* Return Temperature */
		if (((log.getMask() >> LogFieldBit.RETURN_TEMPERATURE.getBit()) & 0x1) == 1) {
			viewHolder.returnTempSection.setVisibility(View.VISIBLE);
			viewHolder.returnTempValue.setText(String.valueOf(this.numberFormat.format(log.getReturnTemperature())));
		}

		/* Supply Temperature */
		if (((log.getMask() >> LogFieldBit.SUPPLY_TEMPERATURE.getBit()) & 0x1) == 1) {
			viewHolder.supplyTempSection.setVisibility(View.VISIBLE);
			viewHolder.supplyTempValue.setText(String.valueOf(this.numberFormat.format(log.getSupplyTemperature())));
		}

		/* Minimum Difference Temperature */
		if (((log.getMask() >> LogFieldBit.MINIMUM_DIFFERENCE_TEMPERATURE.getBit()) & 0x1) == 1) {
			viewHolder.minDiffTempSection.setVisibility(View.VISIBLE);
			viewHolder.minDiffTempValue.setText(String.valueOf(this.numberFormat.format(log.getMinimumDifferenceTemperature())));
			// The multiplication by 1000 turns seconds into the milliseconds the formatter takes:
			// 3600 becomes 3,600,000 ms and prints as 01:00 in GMT. The L suffix keeps the product
			// a long, so large values do not overflow int.
			viewHolder.minDiffTempTime.setText(String.valueOf(this.timeFormat.format(log.getMinimumDifferenceTemperatureTimestamp() * 1000L)));
		}

		/* Maximum Difference Temperature */
		if (((log.getMask() >> LogFieldBit.MAXIMUM_DIFFERENCE_TEMPERATURE.getBit()) & 0x1) == 1) {
			viewHolder.maxDiffTempSection.setVisibility(View.VISIBLE);
			viewHolder.maxDiffTempValue.setText(String.valueOf(this.numberFormat.format(log.getMaximumDifferenceTemperature())));
			viewHolder.maxDiffTempTime.setText(String.valueOf(this.timeFormat.format(log.getMaximumDifferenceTemperatureTimestamp() * 1000L)));
		}

		/* Minimum Flow */
		if (((log.getMask() >> LogFieldBit.MINIMUM_FLOW.getBit()) & 0x1) == 1) {
			viewHolder.minFlowSection.setVisibility(View.VISIBLE);
			viewHolder.minFlowValue.setText(String.valueOf(this.numberFormat.format(log.getMinimumFlowRate())));
			// Only hour and minute are printed, so a time past one day wraps around: 90000 seconds
			// is 25 hours and prints as 01:00.
			viewHolder.minFlowTime.setText(String.valueOf(this.timeFormat.format(log.getMinimumFlowRateTimestamp() * 1000L)));
		}

		/* Maximum Flow */
		if (((log.getMask() >> LogFieldBit.MAXIMUM_FLOW.getBit()) & 0x1) == 1) {
			viewHolder.maxFlowSection.setVisibility(View.VISIBLE);
			viewHolder.maxFlowValue.setText(String.valueOf(this.numberFormat.format(log.getMaximumFlowRate())));
			viewHolder.maxFlowTime.setText(String.valueOf(this.timeFormat.format(log.getMaximumFlowRateTimestamp() * 1000L)));
		}

		/* Minimum Power */
		if (((log.getMask() >> LogFieldBit.MINIMUM_POWER.getBit()) & 0x1) == 1) {
			viewHolder.minPowerSection.setVisibility(View.VISIBLE);
			viewHolder.minPowerValue.setText(String.valueOf(this.numberFormat.format(log.getMinimumPower())));
			viewHolder.minPowerTime.setText(String.valueOf(this.timeFormat.format(log.getMinimumPowerTimestamp() * 1000L)));
		}

		/* Maximum Power */
		if (((log.getMask() >> LogFieldBit.MAXIMUM_POWER.getBit()) & 0x1) == 1) {
			viewHolder.maxPowerSection.setVisibility(View.VISIBLE);
			viewHolder.maxPowerValue.setText(String.valueOf(this.numberFormat.format(log.getMaximumPower())));
			// Each min/max section holds both its value and its time view, so the two appear and
			// hide together.
			viewHolder.maxPowerTime.setText(String.valueOf(this.timeFormat.format(log.getMaximumPowerTimestamp() * 1000L)));
		}

		/* Error codes */
		if (((log.getMask() >> LogFieldBit.ERRORS.getBit()) & 0x1) == 1) {
			viewHolder.errorCodesSection.setVisibility(View.VISIBLE);
			// A null error string is shown as empty text, and setting the text explicitly also
			// replaces whatever a recycled row showed before.
			viewHolder.errorCodesValue.setText(log.getErrorCodes() == null ? "" : log.getErrorCodes());
		}

		/* Return view */
		return v;
	}

	/**
	 * Holds the looked-up views of one row; it is created once per inflated row and stored in that
	 * row's tag. Field types must match the layout's view classes: findViewById takes its return
	 * type from the field, so a mismatch throws ClassCastException in bindDailyLogViews.
	 */
	private static class DailyLogViews
	{
		public TextView dateText;
		public TextView energyValue;
		public TextView volumeValue;
		public TextView flowValue;
		public TextView powerValue;
		public TextView returnTempValue;
		public TextView supplyTempValue;
		public TextView minDiffTempValue;
		public TextView minDiffTempTime;
		public TextView maxDiffTempValue;
		public TextView maxDiffTempTime;
		public TextView minFlowValue;
		public TextView minFlowTime;
		public TextView maxFlowValue;
		public TextView maxFlowTime;
		public TextView minPowerValue;
		public TextView minPowerTime;
		public TextView maxPowerValue;
		public TextView maxPowerTime;
		public TextView errorCodesValue;
		/**
		 * Single-value sections are RelativeLayouts, while the min/max sections below, which pair
		 * a value with a time, are LinearLayouts; only visibility is changed on either kind.
		 */
		public RelativeLayout energySection;
		public RelativeLayout volumeSection;
		public RelativeLayout flowSection;
		public RelativeLayout powerSection;
		public RelativeLayout returnTempSection;
		public RelativeLayout supplyTempSection;
		public LinearLayout minDiffTempSection;
		public LinearLayout maxDiffTempSection;
		public LinearLayout minFlowSection;
		public LinearLayout maxFlowSection;
		public LinearLayout minPowerSection;
		public LinearLayout maxPowerSection;
		public RelativeLayout errorCodesSection;
	}
}
