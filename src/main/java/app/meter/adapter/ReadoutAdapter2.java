/*
 * Renders meter readings as list rows, one per MeterParameter, each showing a title, a formatted
 * value, a unit and loop icons. toItems wraps parameters as items, updateItems gives them
 * Resources, updateReadings fills in values, and getView draws rows through a cached view holder.
 * getView calls applyLayout to set which icons show and which are lit. The layout fixed at
 * construction (ONE or TWO) picks the icon group, while setFunction and setLoopMode drive the
 * heating and cooling icons. Icons stay untouched until both function and loop mode have been set.
 */
package app.meter.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obronex.sonoapp.R;

import app.director.bits.MeterParameter;

import java.util.ArrayList;
import java.util.List;

public class ReadoutAdapter2 extends BaseAdapter {
    private final LayoutInflater inflater;
    private final ReadoutLayout layout;
    /**
     * Both currentFunction and loopMode start null, and applyLayout skips all icon work while
     * either one is null.
     */
    private LoopFunction currentFunction = null;
    private LoopMode loopMode = null;
    /**
     * Replaced whole by updateItems. updateReadings changes the items inside it in place.
     */
    private List<ReadoutItem> items;

    /**
     * Calls updateItems so that every item has Resources before the first getView, because
     * getTitle and getUnit read them.
     */
    ReadoutAdapter2(Context context, List<ReadoutItem> items, ReadoutLayout layout) {
        this.layout = layout;
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        updateItems(context, items);
    }

    /**
     * Shrinks everything from the first decimal point to the end down to 60% size. For example,
     * with "123.45" indexOf gives 3, so ".45" is drawn smaller. A string without a dot comes back
     * unstyled. getView calls this only when the item has a value.
     */
    private Spannable formatValue(String input) {
        Spannable spannable = new SpannableString(input);
        if (input.contains(".")) {
            int i = input.indexOf('.');
            spannable.setSpan(new RelativeSizeSpan(0.6f), i, input.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return spannable;
    }

    /**
     * Returns one item per parameter, in the same order, with no value or unit yet. An empty
     * parameter list gives an empty adapter.
     */
    public static List<ReadoutItem> toItems(List<MeterParameter> parameters) {
        ArrayList<ReadoutItem> items = new ArrayList<>();
        for (MeterParameter param : parameters) {
            items.add(new ReadoutItem(param));
        }
        return items;
    }

    /**
     * Runs once per inflated row. The loop0 ids are the heating and cooling icons, the loop1 ids
     * the three stage-one icons and the loop2 ids the five stage-two icons.
     */
    private void bindViews(ReadoutViewHolder holder, View view) {
        holder.title = view.findViewById(R.id.loop_title);
        holder.value = view.findViewById(R.id.loop_value);
        holder.unit = view.findViewById(R.id.loop_unit);

        holder.heatingIcon = view.findViewById(R.id.loop0_1);
        holder.coolingIcon = view.findViewById(R.id.loop0_2);

        holder.stage1Icon1 = view.findViewById(R.id.loop1_1);
        holder.stage1Icon2 = view.findViewById(R.id.loop1_2);
        holder.stage1Icon3 = view.findViewById(R.id.loop1_3);

        holder.stage2Icon1 = view.findViewById(R.id.loop2_1);
        holder.stage2Icon2 = view.findViewById(R.id.loop2_2);
        holder.stage2Icon3 = view.findViewById(R.id.loop2_3);
        holder.stage2Icon4 = view.findViewById(R.id.loop2_4);
        holder.stage2Icon5 = view.findViewById(R.id.loop2_5);
    }

    /**
     * Each call sets the visibility and image of every icon in the chosen group, so a recycled row
     * never keeps the previous row's highlight.
     */
    private void applyLayout(ReadoutLayout layout, MeterParameter type, ReadoutViewHolder holder) {
        // Ignore actual layout updates if current operating mode has not been set
        if ((currentFunction == null) || (loopMode == null)) {
            return;
        }

        switch (layout) {
            case ONE:
                holder.stage2Icon1.setVisibility(View.INVISIBLE);
                holder.stage2Icon2.setVisibility(View.INVISIBLE);
                holder.stage2Icon3.setVisibility(View.INVISIBLE);
                holder.stage2Icon4.setVisibility(View.INVISIBLE);
                holder.stage2Icon5.setVisibility(View.INVISIBLE);

                holder.stage1Icon1.setVisibility(View.VISIBLE);
                holder.stage1Icon2.setVisibility(View.VISIBLE);
                holder.stage1Icon3.setVisibility(View.VISIBLE);

                // All three stage-one icons are greyed first, and the type switch below lights at
                // most one of them. For example, AccumulatedVolume lights only stage1Icon2.
                holder.stage1Icon1.setImageResource(R.drawable.loop1_1_grey_icn);
                holder.stage1Icon2.setImageResource(R.drawable.loop1_2_grey_icn);
                holder.stage1Icon3.setImageResource(R.drawable.loop1_3_grey_icn);

                // The function only decides which of the heating and cooling icons is visible, and
                // Bifunctional shows both. Their images come from the row type below.
                switch (currentFunction) {
                    case Heating:
                        holder.heatingIcon.setVisibility(View.VISIBLE);
                        holder.coolingIcon.setVisibility(View.INVISIBLE);
                        break;

                    case Cooling:
                        holder.heatingIcon.setVisibility(View.INVISIBLE);
                        holder.coolingIcon.setVisibility(View.VISIBLE);
                        break;

                    case Bifunctional:
                        holder.heatingIcon.setVisibility(View.VISIBLE);
                        holder.coolingIcon.setVisibility(View.VISIBLE);
                        break;
                }

                // Heating energy and volume light the heating icon, and their cooling counterparts
                // light the cooling icon. The hour counter lights both. Any other type greys both.
                switch (type) {

                    case AccumulatedEnergy:
                    case AccumulatedVolume:
                        holder.heatingIcon.setImageResource(R.drawable.loop0_heating_icn);
                        holder.coolingIcon.setImageResource(R.drawable.loop0_cooling_grey_icn);
                        break;

                    case AccumulatedEnergyCooling:
                    case AccumulatedVolumeCooling:
                        holder.heatingIcon.setImageResource(R.drawable.loop0_heating_grey_icn);
                        holder.coolingIcon.setImageResource(R.drawable.loop0_cooling_icn);
                        break;

                    case HourCounterFactory:
                        holder.heatingIcon.setImageResource(R.drawable.loop0_heating_icn);
                        holder.coolingIcon.setImageResource(R.drawable.loop0_cooling_icn);
                        break;

                    default:
                        holder.heatingIcon.setImageResource(R.drawable.loop0_heating_grey_icn);
                        holder.coolingIcon.setImageResource(R.drawable.loop0_cooling_grey_icn);
                        break;
                }

                // Types not listed here leave all three stage-one icons grey.
                switch (type) {
                    case AccumulatedEnergy:
                    case AccumulatedEnergyCooling:
                        holder.stage1Icon1.setImageResource(R.drawable.loop1_1_icn);
                        break;

                    case AccumulatedVolume:
                    case AccumulatedVolumeCooling:
                        holder.stage1Icon2.setImageResource(R.drawable.loop1_2_icn);
                        break;

                    case HourCounterFactory:
                        holder.stage1Icon3.setImageResource(R.drawable.loop1_3_icn);
                        break;
                }
                break;

            // Shows the five stage-two icons and hides the stage-one group. The function does not
            // change visibility here.
            case TWO:
                holder.stage2Icon1.setVisibility(View.VISIBLE);
                holder.stage2Icon2.setVisibility(View.VISIBLE);
                holder.stage2Icon3.setVisibility(View.VISIBLE);
                holder.stage2Icon4.setVisibility(View.VISIBLE);
                holder.stage2Icon5.setVisibility(View.VISIBLE);

                holder.stage1Icon1.setVisibility(View.INVISIBLE);
                holder.stage1Icon2.setVisibility(View.INVISIBLE);
                holder.stage1Icon3.setVisibility(View.INVISIBLE);

                // Here the loop mode, not the row type, picks the heating and cooling images.
                // Heating lights the heating icon, Cooling the cooling icon, and Deadband both.
                if (loopMode == null) {
                    holder.heatingIcon.setImageResource(R.drawable.loop0_heating_grey_icn);
                    holder.coolingIcon.setImageResource(R.drawable.loop0_cooling_grey_icn);
                }
                else if (loopMode.equals(LoopMode.Heating)) {
                    holder.heatingIcon.setImageResource(R.drawable.loop0_heating_icn);
                    holder.coolingIcon.setImageResource(R.drawable.loop0_cooling_grey_icn);
                }
                else if (loopMode.equals(LoopMode.Cooling)) {
                    holder.heatingIcon.setImageResource(R.drawable.loop0_heating_grey_icn);
                    holder.coolingIcon.setImageResource(R.drawable.loop0_cooling_icn);
                }
                else if (loopMode.equals(LoopMode.Deadband)) {
                    holder.heatingIcon.setImageResource(R.drawable.loop0_heating_icn);
                    holder.coolingIcon.setImageResource(R.drawable.loop0_cooling_icn);
                }

                // All five stage-two icons are greyed, then at most one is lit by type. For
                // example, TemperatureReturn lights stage2Icon4, and types not listed stay all
                // grey.
                holder.stage2Icon1.setImageResource(R.drawable.loop2_1_grey_icn);
                holder.stage2Icon2.setImageResource(R.drawable.loop2_2_grey_icn);
                holder.stage2Icon3.setImageResource(R.drawable.loop2_3_grey_icn);
                holder.stage2Icon4.setImageResource(R.drawable.loop2_4_grey_icn);
                holder.stage2Icon5.setImageResource(R.drawable.loop2_5_grey_icn);

                switch (type) {
                    case PowerFiltered:
                        holder.stage2Icon1.setImageResource(R.drawable.loop2_1_icn);
                        break;

                    case FlowRateFiltered:
                        holder.stage2Icon2.setImageResource(R.drawable.loop2_2_icn);
                        break;

                    case TemperatureSupply:
                        holder.stage2Icon3.setImageResource(R.drawable.loop2_3_icn);
                        break;

                    case TemperatureReturn:
                        holder.stage2Icon4.setImageResource(R.drawable.loop2_4_icn);
                        break;

                    case TemperatureDifference:
                        holder.stage2Icon5.setImageResource(R.drawable.loop2_5_icn);
                        break;
                }
                break;
        }
    }

    /**
     * Swaps in the new list and gives every item the app Resources. Items must pass through here
     * before getView, since their title and unit lookups need them.
     */
    public void updateItems(Context context, List<ReadoutItem> items) {
        this.items = items;

        Resources resources = context.getResources();
        for (ReadoutItem item: this.items) {
            item.setResources(resources);
        }
    }

    /**
     * Takes effect on the next getView. Passing null stops icon updates until a mode is set again.
     */
    public void setLoopMode(LoopMode mode) {
        loopMode = mode;
    }

    /**
     * Bifunctional never sets a default mode, so with it the icons stay untouched until
     * setLoopMode is called. A mode that is already set is kept whatever the function.
     */
    public void setFunction(LoopFunction function) {
        currentFunction = function;

        // A default loop mode based on function, when current loop mode not set
        if ((loopMode == null) && (function == LoopFunction.Heating)) {
            loopMode = LoopMode.Heating;
        } else if ((loopMode == null) && (function == LoopFunction.Cooling)) {
            loopMode = LoopMode.Cooling;
        }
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

    /**
     * Reuses the row's cached holder when a view is recycled. applyLayout runs before the texts so
     * the icons are refreshed on every bind.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ReadoutViewHolder holder;
        ReadoutItem item = items.get(i);
        MeterParameter type = item.getType();

        if (view == null) {
            holder = new ReadoutViewHolder();
            view = inflater.inflate(R.layout.list_item_display, viewGroup, false);
            bindViews(holder, view);
            view.setTag(holder);
        } else {
            holder = (ReadoutViewHolder) view.getTag();
        }

        applyLayout(layout, type, holder);

        holder.title.setText(item.getTitle());
        holder.unit.setText(item.getUnit());
        // An item without a value shows empty text, so a recycled row does not keep an old
        // reading.
        if (item.hasValue()) {
            holder.value.setText(formatValue(item.getValue()));
        } else {
            holder.value.setText("");
        }

        return view;
    }

    /**
     * Updates only the first item whose type matches and stops there; with no match, nothing
     * changes. The stored unit takes effect only for energy and flow-rate types, because getUnit
     * ignores it for the others.
     */
    public void updateReadings(MeterParameter type, String readingValue, String unit) {
        for (ReadoutItem item: items) {
            if (item.getType().equals(type)) {
                item.setValue(readingValue);
                item.setUnit(unit);
                break;
            }
        }
    }

    /**
     * Each mode carries a numeric code. fromCode searches all values, so for example fromCode(2)
     * gives Deadband and an unknown code such as 7 gives null.
     */
    public enum LoopMode {
        Heating(0), Cooling(1), Deadband(2);
        final int code;

        LoopMode(int code) {
            this.code = code;
        }

        public static LoopMode fromCode(int code) {
            for (LoopMode val : values()) {
                if (val.code == code) {
                    return val;
                }
            }
            return null;
        }
    }

    public enum LoopFunction {
        Heating,
        Cooling,
        Bifunctional
    }

    /**
     * ONE drives the stage-one icon group and TWO the stage-two group.
     */
    enum ReadoutLayout {
        ONE, TWO
    }

    static private class ReadoutViewHolder {
        public TextView title;
        public TextView value;
        public TextView unit;

        public ImageView heatingIcon;
        public ImageView coolingIcon;

        public ImageView stage1Icon1;
        public ImageView stage1Icon2;
        public ImageView stage1Icon3;

        public ImageView stage2Icon1;
        public ImageView stage2Icon2;
        public ImageView stage2Icon3;
        public ImageView stage2Icon4;
        public ImageView stage2Icon5;
    }

    /**
     * Holds one parameter type with its latest value and unit. The resources must be set before
     * getTitle or getUnit is called.
     */
    static class ReadoutItem {
        private final MeterParameter type;
        private String value;
        private String unit;
        private Resources resources;

        ReadoutItem(MeterParameter type) {
            this.type = type;
        }

        public MeterParameter getType() {
            return type;
        }

        /**
         * Accumulated types join a heating or cooling label, a space and a title string. The
         * others use a single title string. Each result is used as a format pattern with the unit
         * as its argument, and types not listed return the enum name.
         */
        public String getTitle() {
            String title;

            switch (type) {
                case AccumulatedEnergy:
                    title = resources.getString(R.string.activity_readout_main_readings_label_heating)
                            + " " + resources.getString(R.string.activity_display_energy_title);
                    return String.format(title, getUnit());
                case AccumulatedVolume:
                    title = resources.getString(R.string.activity_readout_main_readings_label_heating)
                            + " " + resources.getString(R.string.activity_display_acc_volume_title);
                    return String.format(title, getUnit());
                case AccumulatedEnergyCooling:
                    title = resources.getString(R.string.activity_readout_main_readings_label_cooling)
                            + " " + resources.getString(R.string.activity_display_energy_title);
                    return String.format(title, getUnit());
                case AccumulatedVolumeCooling:
                    title = resources.getString(R.string.activity_readout_main_readings_label_cooling)
                            + " " + resources.getString(R.string.activity_display_acc_volume_title);
                    return String.format(title, getUnit());
                case HourCounterFactory:
                    title = resources.getString(R.string.activity_display_hours_title);
                    return String.format(title, getUnit());
                case PowerFiltered:
                    title = resources.getString(R.string.activity_display_power_title);
                    return String.format(title, getUnit());
                case FlowRateFiltered:
                    title = resources.getString(R.string.activity_display_flow_rate_title);
                    return String.format(title, getUnit());
                case TemperatureSupply:
                    title = resources.getString(R.string.activity_display_temp_supply_title);
                    return String.format(title, getUnit());
                case TemperatureReturn:
                    title = resources.getString(R.string.activity_display_temp_return_title);
                    return String.format(title, getUnit());
                case TemperatureDifference:
                    title = resources.getString(R.string.activity_display_temp_diff_title);
                    return String.format(title, getUnit());

                default:
                    return type.toString();
            }
        }

        /**
         * A stored unit is used only for the energy types and for flow rate, and only when it is
         * non-null; otherwise the resource default applies. Other listed types always use a fixed
         * resource, and unlisted types give an empty string.
         */
        public String getUnit() {
            switch (type) {
                case AccumulatedEnergy:
                case AccumulatedEnergyCooling: return unit == null ? resources.getString(R.string.unit_joule) : unit;

                case AccumulatedVolume:
                case AccumulatedVolumeCooling: return resources.getString(R.string.unit_cubic_meters);

                case HourCounterFactory: return resources.getString(R.string.unit_hour);

                case PowerFiltered: return resources.getString(R.string.unit_kilo_watt);

                case FlowRateFiltered: return unit == null ? resources.getString(R.string.unit_cubic_meters_second) : unit;

                case TemperatureSupply: return resources.getString(R.string.unit_celsius);

                case TemperatureReturn: return resources.getString(R.string.unit_celsius);

                case TemperatureDifference: return resources.getString(R.string.unit_kelvin);

                default:
                    return "";
            }
        }

        public String getValue() {
            return value;
        }

        /**
         * False until updateReadings gives this item's type a non-null value.
         */
        public boolean hasValue() {
            return value != null;
        }

        public void setResources(Resources resources) {
            this.resources = resources;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

}
