/*
 * Feeds a list view with two kinds of rows: headline rows that show a text and reading rows that
 * show one ReadingRecord. getItemViewType maps HEADLINE to type 0 and every other type to 1, and
 * getView uses that number to choose the layout, the holder class kept in the view tag and the
 * binding path. Reading rows show cooling or heating energy and volume groups according to the
 * product type given at construction. They also show a maximum-values group gated by protocol
 * version and by a setup bit read from the app's meter device, and two pulse values divided by one
 * million.
 */
package app.meter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.util.MessageTextProvider;

import app.director.bits.EnergyUnit;
import app.director.bits.FlowRateUnit;
import app.director.bits.MbusLogBits.MbusRegister;
import app.director.bits.SonoDeviceConfiguration.ProductType;
import app.meter.protocol.ProtocolVersion;
import app.meter.protocol.ReadingRecord;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The list view recycles views per view type, so a view passed back to getView always came from a
 * row of the same type, which is why the tag casts in getView match.
 */
public class ReadoutAdapter extends BaseAdapter
{
	private final LayoutInflater inflater;
	private final ArrayList<ReadoutItem> items;
	/**
	 * Fixed for the adapter's life; getView fills cooling, heating or both groups for Cooling,
	 * Heating and Bifunctional, and leaves group texts and visibility as they were for any other
	 * value.
	 */
	private final ProductType mode;
	/**
	 * Only its getValue() is used, to fetch from MessageTextProvider one energy unit label shared
	 * by the heating and cooling groups.
	 */
	private final EnergyUnit energySource;
	/**
	 * Supplies the single flow unit label used for both maximum flow rows.
	 */
	private final FlowRateUnit flowSource;
	/**
	 * Formats the maximum-value event times, which getView converts from seconds by multiplying by
	 * 1000.
	 */
	private final DateFormat timestampFormat;
	/**
	 * Built from the device's date pattern so reading dates follow the user's date setting; unlike
	 * timestampFormat it keeps the default time zone.
	 */
	private DateFormat dateFormat;
	/**
	 * Used only for the pulse values.
	 */
	private NumberFormat numberFormat;

	/**
	 * ReadoutAdapter
	 *
	 * @param context Context
	 * @param items ArrayList
	 */
	public ReadoutAdapter (final Context context, final ProductType mode, final ArrayList<ReadoutItem> items, final EnergyUnit energySource, final FlowRateUnit flowSource) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mode = mode;
		this.items = items;
		this.energySource = energySource;
		this.flowSource = flowSource;

		// The platform's date format for the context is cast to SimpleDateFormat to read its
		// localized pattern; a format of another class would throw ClassCastException here.
		String pattern = ((SimpleDateFormat) android.text.format.DateFormat.getDateFormat(context)).toLocalizedPattern();
		this.dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
		this.timestampFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		// GMT keeps event times as stored instead of shifting them by the device's offset.
		this.timestampFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		this.numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
		this.numberFormat.setGroupingUsed(false);
		// Three fixed decimals, truncated toward zero and printed with a period: a range of
		// 1234567 gives 1.234567, which prints as 1.234.
		this.numberFormat.setRoundingMode(RoundingMode.DOWN);
		this.numberFormat.setMinimumFractionDigits(3);
		this.numberFormat.setMaximumFractionDigits(3);
	}

	/**
	 * Return the number of items in the list
	 *
	 * @return int
	 */
	@Override
	public int getCount ()
	{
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
		// The position serves as the id, so ids change when items move.
		return position;
	}

	/**
	 * Type 0: HEADER
	 * Type 1: READING RECORD
	 *
	 * @return int
	 */
	@Override
	public int getViewTypeCount ()
	{
		// Must equal the number of distinct values getItemViewType returns, 0 and 1, because the
		// list keeps a separate recycle pool for each type.
		return 2;
	}

	/**
	 * Get view type for position within the list
	 *
	 * @param position int
	 * @return int
	 */
	@Override
	public int getItemViewType (final int position)
	{
		final int type;

		// Only HEADLINE gives type 0, and ITEM falls to 1; the item's type must not be null, since
		// equals is called on it.
		if (items.get(position).type.equals(ReadoutItem.ItemType.HEADLINE)) {
			type = 0;
		} else {
			type = 1;
		}

		return type;
	}

	/**
	 * Bind headline views to item
	 */
	private void bindHeadlineViews (HeadlineViews viewHolder, View v)
	{
		viewHolder.text = v.findViewById(R.id.text);
	}

	/**
	 * Bind readout views to item
	 */
	private void bindReadoutViews (ReadoutViews viewHolder, View v)
	{
		// Only the views that getView fills through the holder are cached; the cooling, heating
		// and maximum-values group containers are looked up again on each getView call.
		viewHolder.dateText = v.findViewById(R.id.dateValue);
		viewHolder.heatingEnergyUnit = v.findViewById(R.id.readout_heating_energy_unit);
		viewHolder.heatingEnergyValue = v.findViewById(R.id.readout_heating_energy_value);
		viewHolder.heatingVolumeValue = v.findViewById(R.id.readout_heating_volume_value);
		viewHolder.coolingEnergyUnit = v.findViewById(R.id.readout_cooling_energy_unit);
		viewHolder.coolingEnergyValue = v.findViewById(R.id.readout_cooling_energy_value);
		viewHolder.coolingVolumeValue = v.findViewById(R.id.readout_cooling_volume_value);
		viewHolder.maxFlowCoolingValue = v.findViewById(R.id.readout_max_flow_cooling_value);
		viewHolder.maxFlowCoolingUnit = v.findViewById(R.id.readout_max_flow_cooling_unit);
		viewHolder.maxFlowCoolingTime = v.findViewById(R.id.readout_max_flow_cooling_time_value);
		viewHolder.maxFlowHeatingValue = v.findViewById(R.id.readout_max_flow_heating_value);
		viewHolder.maxFlowHeatingUnit = v.findViewById(R.id.readout_max_flow_heating_unit);
		viewHolder.maxFlowHeatingTime = v.findViewById(R.id.readout_max_flow_heating_time_value);
		viewHolder.maxPowerCoolingValue = v.findViewById(R.id.readout_max_power_cooling_value);
		viewHolder.maxPowerCoolingTime = v.findViewById(R.id.readout_max_power_cooling_time_value);
		viewHolder.maxPowerHeatingValue = v.findViewById(R.id.readout_max_power_heating_value);
		viewHolder.maxPowerHeatingTime = v.findViewById(R.id.readout_max_power_heating_time_value);
		viewHolder.pulseOneValue = v.findViewById(R.id.readout_pulse_one_value);
		viewHolder.pulseTwoValue = v.findViewById(R.id.readout_pulse_two_value);
	}

	/**
	 * GetView, called for each item added to the list.
	 * With view holder sole purpose is improve speed and UI response
	 * for list element updates
	 */
	@Override
	public View getView (int position, View v, ViewGroup parent)
	{
		// The item and its type are read once, before the view is chosen, so every branch below
		// uses the same classification.
		final ReadoutItem item = items.get(position);
		final int type = getItemViewType(position);

		/* Load visual feedback for item */
		HeadlineViews headlineViewHolder = null;
		// Only the holder for this row's type gets bound to views; the other stays null or
		// unbound, so each later use has to stay behind the same type test.
		ReadoutViews readoutViewHolder = null;
		if (v == null) {

			/* Get viewholders for use */
			headlineViewHolder = new HeadlineViews();
			readoutViewHolder = new ReadoutViews();

			/* Update ListAdapter and Read ViewHolder, depending on type of item */
			if (type == 0) {
				// With attachToRoot false the list view adds the row itself.
				v = inflater.inflate(R.layout.activity_readout_accountinglog_headline, parent, false);
				bindHeadlineViews(headlineViewHolder, v);
				v.setTag(headlineViewHolder);
			} else {
				v = inflater.inflate(R.layout.activity_readout_accountinglog_item, parent, false);
				bindReadoutViews(readoutViewHolder, v);
				v.setTag(readoutViewHolder);
			}

		} else {

			/* Update ViewHolder, depending on type of item */
			if (type == 0) {
				// A reused view comes from the same type's pool, so its tag holds the matching
				// holder class.
				headlineViewHolder = (HeadlineViews) v.getTag();
			} else {
				readoutViewHolder = (ReadoutViews) v.getTag();
			}

		}

		/* Show headline or item */
		if (type == 0) {
			// An item built with the measurement constructor has null text, so a headline should
			// use the text constructor.
			headlineViewHolder.text.setText(item.getText());
		} else {

			// Reading rows must have been built with the measurement constructor, since the
			// getters below are called on the record without a null check.
			final ReadingRecord reading = item.getMeasurement();

			/* Show date */
			readoutViewHolder.dateText.setText(dateFormat.format(reading.getDate()));

			/**
			 * Present values depending on product type
			 */

			if (this.mode == ProductType.Cooling) {
				// Cooling mode fills only the cooling texts and hides the heating group, whose
				// texts are left as they were.
				readoutViewHolder.coolingEnergyUnit.setText(MessageTextProvider.getEnergyUnit(energySource.getValue()));
				readoutViewHolder.coolingEnergyValue.setText(reading.getEnergyCooling().getFormatted());
				readoutViewHolder.coolingVolumeValue.setText(reading.getVolumeCooling().getFormatted());
				v.findViewById(R.id.readout_cooling_group).setVisibility(View.VISIBLE);
				v.findViewById(R.id.readout_heating_group).setVisibility(View.GONE);
			} else if (this.mode == ProductType.Heating) {
				readoutViewHolder.heatingEnergyUnit.setText(MessageTextProvider.getEnergyUnit(energySource.getValue()));
				// Heating values come from the total energy and volume getters.
				readoutViewHolder.heatingEnergyValue.setText(reading.getEnergyTotal().getFormatted());
				readoutViewHolder.heatingVolumeValue.setText(reading.getVolumeTotal().getFormatted());
				v.findViewById(R.id.readout_cooling_group).setVisibility(View.GONE);
				v.findViewById(R.id.readout_heating_group).setVisibility(View.VISIBLE);
			} else if (this.mode == ProductType.Bifunctional) {
				// Bifunctional fills both groups and shows them with the same energy unit label.
				readoutViewHolder.coolingEnergyUnit.setText(MessageTextProvider.getEnergyUnit(energySource.getValue()));
				readoutViewHolder.coolingEnergyValue.setText(reading.getEnergyCooling().getFormatted());
				readoutViewHolder.coolingVolumeValue.setText(reading.getVolumeCooling().getFormatted());
				readoutViewHolder.heatingEnergyUnit.setText(MessageTextProvider.getEnergyUnit(energySource.getValue()));
				readoutViewHolder.heatingEnergyValue.setText(reading.getEnergyTotal().getFormatted());
				readoutViewHolder.heatingVolumeValue.setText(reading.getVolumeTotal().getFormatted());
				v.findViewById(R.id.readout_cooling_group).setVisibility(View.VISIBLE);
				v.findViewById(R.id.readout_heating_group).setVisibility(View.VISIBLE);
			}

			/**
			 * Maximum values
			 */

			if (reading.getVersion().equals(ProtocolVersion.Version1) || reading.getVersion().equals(ProtocolVersion.Version2) || (reading.getVersion().equals(ProtocolVersion.Version3) && !App.getInstance().getMeterDevice().getApplicationSetupBitsInstallation().isSet(MbusRegister.MAX_VALUES_LOGGED))) {
				// The group is hidden for protocol versions 1 and 2, and for version 3 unless the
				// installation setup bits have MAX_VALUES_LOGGED set; any other version shows it.
				// The bit is read from the app-wide meter device each time a row is bound, not
				// from the record.
				v.findViewById(R.id.readout_max_values_group).setVisibility(View.GONE);
			} else {
				v.findViewById(R.id.readout_max_values_group).setVisibility(View.VISIBLE);
				// Cooling rows take the filtered flow rate and power B, and heating rows take the
				// plain flow rate and power A. Each time is the matching count in seconds times
				// 1000, so a count of 60 prints as 01/01/1970 00:01 in GMT.
				readoutViewHolder.maxFlowCoolingValue.setText(reading.getFlowRateFilteredText());
				readoutViewHolder.maxFlowCoolingUnit.setText(MessageTextProvider.getFlowUnit(flowSource.getValue()));
				readoutViewHolder.maxFlowCoolingTime.setText(timestampFormat.format(reading.getFlowRateFilteredCount() * 1000L));
				readoutViewHolder.maxFlowHeatingValue.setText(reading.getFlowRateText());
				readoutViewHolder.maxFlowHeatingUnit.setText(MessageTextProvider.getFlowUnit(flowSource.getValue()));
				readoutViewHolder.maxFlowHeatingTime.setText(timestampFormat.format(reading.getFlowRateCount() * 1000L));
				readoutViewHolder.maxPowerCoolingValue.setText(reading.getPowerBText());
				readoutViewHolder.maxPowerCoolingTime.setText(timestampFormat.format(reading.getPowerBCount() * 1000L));
				readoutViewHolder.maxPowerHeatingValue.setText(reading.getPowerAText());
				readoutViewHolder.maxPowerHeatingTime.setText(timestampFormat.format(reading.getPowerCount() * 1000L));
			}

			/**
			 * Pulse values
			 */

			final double ratioA = (reading.getRangeA() / 1000000d);
			// Both ranges are divided by one million before formatting: a rangeB of 2500000 gives
			// 2.5, which prints as 2.500.
			final double ratioB = (reading.getRangeB() / 1000000d);

			/* Show value for each pulse channel */
			readoutViewHolder.pulseOneValue.setText(String.valueOf(numberFormat.format(ratioA)));
			// Both pulse values are set on every reading row, whatever the product type.
			readoutViewHolder.pulseTwoValue.setText(String.valueOf(numberFormat.format(ratioB)));

		}

		/* Return view */
		return v;
	}

	/**
	 * Holder for headline rows, stored in the tag of views inflated from the headline layout.
	 */
	private static class HeadlineViews
	{
		public TextView text;
	}

	/**
	 * Holder for reading rows, filled by bindReadoutViews; its field types must match the layout's
	 * view classes, because findViewById takes its type from the field.
	 */
	private static class ReadoutViews
	{
		public TextView dateText;
		public TextView heatingEnergyUnit;
		public TextView heatingEnergyValue;
		public TextView heatingVolumeValue;
		public TextView coolingEnergyUnit;
		public TextView coolingEnergyValue;
		public TextView coolingVolumeValue;
		public TextView maxFlowHeatingValue;
		public TextView maxFlowHeatingUnit;
		public TextView maxFlowHeatingTime;
		public TextView maxFlowCoolingValue;
		public TextView maxFlowCoolingUnit;
		public TextView maxFlowCoolingTime;
		public TextView maxPowerHeatingValue;
		public TextView maxPowerHeatingTime;
		public TextView maxPowerCoolingValue;
		public TextView maxPowerCoolingTime;
		public TextView pulseOneValue;
		public TextView pulseTwoValue;
	}

	/**
	 * One constructor sets the text and the other sets the measurement, leaving the unused field
	 * null. The type decides which getView path reads the item, so it has to agree with the
	 * constructor used.
	 */
	public static class ReadoutItem
	{
		private final ItemType type;
		private ReadingRecord measurement;
		private String text;

		/**
		 * ReadoutItem
		 *
		 * @param type ItemType
		 * @param measurement ReadingRecord
		 */
		public ReadoutItem (final ItemType type, final ReadingRecord measurement) {
			this.type = type;
			this.measurement = measurement;
		}

		/**
		 * ReadoutItem
		 *
		 * @param type ItemType
		 * @param text String
		 */
		public ReadoutItem (final ItemType type, final String text) {
			this.type = type;
			this.text = text;
		}

		/**
		 * Get measurement
		 *
		 * @return ReadingRecord
		 */
		public ReadingRecord getMeasurement () {
			return this.measurement;
		}

		/**
		 * Get text
		 *
		 * @return String
		 */
		public String getText () {
			return this.text;
		}

		/**
		 * getItemViewType maps HEADLINE to view type 0 and ITEM to 1.
		 */
		public enum ItemType
		{
			HEADLINE,
			ITEM
		}
	}
}
