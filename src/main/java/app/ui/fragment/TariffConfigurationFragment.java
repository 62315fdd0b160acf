/*
 * Edits a two-tariff limit configuration held in twelve ModuleSetting values, six per tariff:
 * accumulated value type, limit source type, upper and lower enable flags, and upper and lower
 * limits as text. initView inflates the layout, wires the tabs and pager, binds the text views and
 * attaches the menu handlers, and loadConfiguration then fills the settings from a LimitSource and
 * redraws. Each handler opens a dialog on its settings, and the shared dismiss listener then
 * refreshes the texts, the save button and the limit icon. getTariffConfiguration turns the
 * settings back into a new LimitSource. initView must run before loadConfiguration, and
 * loadConfiguration before any menu tap, since the views and the settings are null until then.
 */
package app.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.configure.dialog.RadioListDialog;
import com.obronex.sonoapp.activity.configure.dialog.TariffLimitDialog;
import com.obronex.sonoapp.activity.configure.module.ModuleSetting;
import com.obronex.sonoapp.view.BigButton;

import app.meter.adapter.TariffPagerAdapter;
import app.meter.log.LimitSource;

import java.util.Arrays;

public class TariffConfigurationFragment extends Fragment {

    /**
     * updateLimitIcon pairs the settings named One with pager position 0 and those named Two with
     * position 1.
     */
    private ModuleSetting<LimitSource.AccumulatedValueType> accumulatedValueOne;
    private ModuleSetting<LimitSource.AccumulatedValueType> accumulatedValueTwo;
    private ModuleSetting<LimitSource.LimitSourceType> limitSourceOne;
    private ModuleSetting<LimitSource.LimitSourceType> limitSourceTwo;
    private ModuleSetting<Boolean> upperLimitOneEnabled;
    private ModuleSetting<Boolean> upperLimitTwoEnabled;
    private ModuleSetting<Boolean> lowerLimitOneEnabled;
    private ModuleSetting<Boolean> lowerLimitTwoEnabled;
    /**
     * Limits are held as strings: loadConfiguration formats the floats with String.valueOf, and
     * getTariffConfiguration parses them back with Float.valueOf.
     */
    private ModuleSetting<String> upperLimitOne;
    private ModuleSetting<String> upperLimitTwo;
    private ModuleSetting<String> lowerLimitOne;
    private ModuleSetting<String> lowerLimitTwo;

    /**
     * This is the index of the selected pager page. initView sets it to 0 and the tab listener
     * updates it, and it decides which tariff's flags updateLimitIcon reads.
     */
    private int pagerPosition;
    protected Context context;

    private ImageView limitIcon;
    private TextView accumulatedValueOneText;
    private TextView limitSourceOneText;
    private TextView upperLimitOneText;
    private TextView lowerLimitOneText;
    private TextView accumulatedValueTwoText;
    private TextView limitSourceTwoText;
    private TextView upperLimitTwoText;
    private TextView lowerLimitTwoText;
    private BigButton saveButton;

    /**
     * Every dialog this fragment opens shares this listener, which runs after either OK or cancel.
     * It refreshes the texts first, which also re-evaluates the save button, and then the icon.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            updateTexts();
            updateLimitIcon();
        }
    };

    /**
     * Each handler reads the setting fields when it is tapped, not when it is attached, so it gets
     * the objects that loadConfiguration or resetConfiguration stored last. A new dialog instance
     * is built on every tap.
     */
    private void setupMenuListeners(View parent) {
        parent.findViewById(R.id.menu_accumulated_value_one).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The radio dialog lists all AccumulatedValueType constants and edits
                // accumulatedValueOne in place. It preselects the constant equal to the current
                // value.
                RadioListDialog radioListDialog = new RadioListDialog<>(Arrays.asList(LimitSource.AccumulatedValueType.values()), R.string.activity_configure_tariff_register_accumulated_value);
                radioListDialog.show(context, dismissListener, accumulatedValueOne);
            }
        });

        parent.findViewById(R.id.menu_limit_type_one).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioListDialog radioListDialog = new RadioListDialog<>(Arrays.asList(LimitSource.LimitSourceType.values()), R.string.activity_configure_tariff_register_limit_source);
                radioListDialog.show(context, dismissListener, limitSourceOne);
            }
        });

        parent.findViewById(R.id.menu_upper_limit_one).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TariffLimitDialog limitDialog = new TariffLimitDialog();
                // The limit dialog receives the tariff's enable flag, its limit source and the
                // limit text. The upper and lower dialogs of one tariff share the same
                // limitSourceOne setting.
                limitDialog.show(context, dismissListener, upperLimitOneEnabled, limitSourceOne, upperLimitOne);
            }
        });

        parent.findViewById(R.id.menu_lower_limit_one).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TariffLimitDialog limitDialog = new TariffLimitDialog();
                limitDialog.show(context, dismissListener, lowerLimitOneEnabled, limitSourceOne, lowerLimitOne);
            }
        });

        // The tariff-two handlers mirror the ones above and differ only in the view ids and the
        // settings they pass.
        parent.findViewById(R.id.menu_accumulated_value_two).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioListDialog radioListDialog = new RadioListDialog<>(Arrays.asList(LimitSource.AccumulatedValueType.values()), R.string.activity_configure_tariff_register_accumulated_value);
                radioListDialog.show(context, dismissListener, accumulatedValueTwo);
            }
        });

        parent.findViewById(R.id.menu_limit_type_two).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioListDialog radioListDialog = new RadioListDialog<>(Arrays.asList(LimitSource.LimitSourceType.values()), R.string.activity_configure_tariff_register_limit_source);
                radioListDialog.show(context, dismissListener, limitSourceTwo);
            }
        });

        parent.findViewById(R.id.menu_upper_limit_two).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TariffLimitDialog limitDialog = new TariffLimitDialog();
                limitDialog.show(context, dismissListener, upperLimitTwoEnabled, limitSourceTwo, upperLimitTwo);
            }
        });

        parent.findViewById(R.id.menu_lower_limit_two).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TariffLimitDialog limitDialog = new TariffLimitDialog();
                limitDialog.show(context, dismissListener, lowerLimitTwoEnabled, limitSourceTwo, lowerLimitTwo);
            }
        });
    }

    /**
     * The text views are looked up in the inflated container. updateTexts writes to them, so this
     * binding has to happen before the first updateTexts call.
     */
    private void bindViews(View parent) {
        accumulatedValueOneText = parent.findViewById(R.id.txt_accumulated_value_one);
        limitSourceOneText = parent.findViewById(R.id.txt_limit_source_one);
        upperLimitOneText = parent.findViewById(R.id.txt_upper_limit_one);
        lowerLimitOneText = parent.findViewById(R.id.txt_lower_limit_one);
        accumulatedValueTwoText = parent.findViewById(R.id.txt_accumulated_value_two);
        limitSourceTwoText = parent.findViewById(R.id.txt_limit_source_two);
        upperLimitTwoText = parent.findViewById(R.id.txt_upper_limit_two);
        lowerLimitTwoText = parent.findViewById(R.id.txt_lower_limit_two);
    }

    private void setPagerHeight(ViewPager pager) {
        ViewGroup.LayoutParams lp = pager.getLayoutParams();
        // LayoutParams.height is in pixels, so the pager is 700 px tall whatever the screen
        // density.
        lp.height = 700;
        pager.setLayoutParams(lp);
    }

    private void updateSaveButton() {
        // Saving is enabled as soon as any one of the twelve settings reports a change, and
        // disabled again when none of them do.
        boolean changed =
                    accumulatedValueOne.isChanged() ||
                    accumulatedValueTwo.isChanged() ||
                    limitSourceOne.isChanged() ||
                    limitSourceTwo.isChanged() ||
                    upperLimitOneEnabled.isChanged() ||
                    upperLimitTwoEnabled.isChanged() ||
                    lowerLimitOneEnabled.isChanged() ||
                    lowerLimitTwoEnabled.isChanged() ||
                    upperLimitOne.isChanged() ||
                    upperLimitTwo.isChanged() ||
                    lowerLimitOne.isChanged() ||
                    lowerLimitTwo.isChanged();

        saveButton.setEnabled(changed);
    }

    private void updateLimitIcon() {
        // -1 means that no case matched. For a pager position other than 0 or 1, the icon keeps
        // its current image and tag.
        int image = -1;

        switch (pagerPosition) {
            case 0:
                // The four branches cover every pair of flags and name the disabled limit. For
                // example, upper on and lower off gives tariff_lower_limit_disabled, and both off
                // gives tariff_both_limit_disabled.
                if (upperLimitOneEnabled.getValue() && lowerLimitOneEnabled.getValue())
                    image = R.drawable.tariff_both_limit_enabled;
                else if (upperLimitOneEnabled.getValue() && ! lowerLimitOneEnabled.getValue())
                    image = R.drawable.tariff_lower_limit_disabled;
                else if (! upperLimitOneEnabled.getValue() && lowerLimitOneEnabled.getValue())
                    image = R.drawable.tariff_upper_limit_disabled;
                else if (! upperLimitOneEnabled.getValue() && ! lowerLimitOneEnabled.getValue())
                    image = R.drawable.tariff_both_limit_disabled;
                break;
            case 1:
                if (upperLimitTwoEnabled.getValue() && lowerLimitTwoEnabled.getValue())
                    image = R.drawable.tariff_both_limit_enabled;
                else if (upperLimitTwoEnabled.getValue() && ! lowerLimitTwoEnabled.getValue())
                    image = R.drawable.tariff_lower_limit_disabled;
                else if (! upperLimitTwoEnabled.getValue() && lowerLimitTwoEnabled.getValue())
                    image = R.drawable.tariff_upper_limit_disabled;
                else if (! upperLimitTwoEnabled.getValue() && ! lowerLimitTwoEnabled.getValue())
                    image = R.drawable.tariff_both_limit_disabled;
                break;
        }

        if (image != -1) {
            limitIcon.setImageResource(image);
            // The tag always mirrors the drawable id that was last set here.
            limitIcon.setTag(image);
        }
    }

    private void updateTexts() {
        // This text is shown in place of any limit whose enable flag is false, and the stored
        // limit text itself is left unchanged.
        String noLimit = context.getString(R.string.activity_configure_tariff_register_disabled);

        accumulatedValueOneText.setText(accumulatedValueOne.getValue().getLocalizedName());
        limitSourceOneText.setText(limitSourceOne.getValue().getLocalizedName());
        upperLimitOneText.setText(upperLimitOneEnabled.getValue() ? upperLimitOne.getValue() : noLimit);
        lowerLimitOneText.setText(lowerLimitOneEnabled.getValue() ? lowerLimitOne.getValue() : noLimit);

        accumulatedValueTwoText.setText(accumulatedValueTwo.getValue().getLocalizedName());
        limitSourceTwoText.setText(limitSourceTwo.getValue().getLocalizedName());
        upperLimitTwoText.setText(upperLimitTwoEnabled.getValue() ? upperLimitTwo.getValue() : noLimit);
        lowerLimitTwoText.setText(lowerLimitTwoEnabled.getValue() ? lowerLimitTwo.getValue() : noLimit);

        // This call comes last, so every path that refreshes the texts, including each dialog
        // dismissal, also refreshes the save button.
        updateSaveButton();
    }

    /**
     * Builds a fresh LimitSource from the current setting values, converting the limit texts even
     * for disabled limits. Float.valueOf turns "12.5" into 12.5f and throws NumberFormatException
     * for text that is not a number, such as an empty string.
     */
    public LimitSource getTariffConfiguration() {
        LimitSource limitSourceConfig = new LimitSource();

        limitSourceConfig.tariffOneAccumulatedValue = accumulatedValueOne.getValue();
        limitSourceConfig.tariffTwoAccumulatedValue = accumulatedValueTwo.getValue();
        limitSourceConfig.tariffOneLimitSource = limitSourceOne.getValue();
        limitSourceConfig.tariffTwoLimitSource = limitSourceTwo.getValue();
        limitSourceConfig.tariffOneUpperLimitEnabled = upperLimitOneEnabled.getValue();
        limitSourceConfig.tariffOneLowerLimitEnabled = lowerLimitOneEnabled.getValue();
        limitSourceConfig.tariffTwoUpperLimitEnabled = upperLimitTwoEnabled.getValue();
        limitSourceConfig.tariffTwoLowerLimitEnabled = lowerLimitTwoEnabled.getValue();
        limitSourceConfig.tariffOneUpperLimit = Float.valueOf(upperLimitOne.getValue());
        limitSourceConfig.tariffOneLowerLimit = Float.valueOf(lowerLimitOne.getValue());
        limitSourceConfig.tariffTwoUpperLimit = Float.valueOf(upperLimitTwo.getValue());
        limitSourceConfig.tariffTwoLowerLimit = Float.valueOf(lowerLimitTwo.getValue());

        return limitSourceConfig;
    }

    public void resetConfiguration() {
        // The settings are null until something is loaded. Checking accumulatedValueOne is enough,
        // because loadConfiguration assigns all twelve together.
        if (accumulatedValueOne == null)
            return;

        // Each field is replaced by the result of its copy(). The texts, icon and save button are
        // not refreshed here, and later taps hand the new objects to their dialogs.
        accumulatedValueOne = accumulatedValueOne.copy();
        accumulatedValueTwo = accumulatedValueTwo.copy();
        limitSourceOne = limitSourceOne.copy();
        limitSourceTwo = limitSourceTwo.copy();
        upperLimitOneEnabled = upperLimitOneEnabled.copy();
        upperLimitTwoEnabled = upperLimitTwoEnabled.copy();
        lowerLimitOneEnabled = lowerLimitOneEnabled.copy();
        lowerLimitTwoEnabled = lowerLimitTwoEnabled.copy();
        upperLimitOne = upperLimitOne.copy();
        upperLimitTwo = upperLimitTwo.copy();
        lowerLimitOne = lowerLimitOne.copy();
        lowerLimitTwo = lowerLimitTwo.copy();
    }

    /**
     * Every setting is rebuilt from the given LimitSource and the earlier objects are dropped.
     * Floats become text through String.valueOf, so 10f becomes "10.0". The redraw at the end
     * needs the views that initView binds.
     */
    public void loadConfiguration(LimitSource limitSourceConfig) {
        accumulatedValueOne = new ModuleSetting<>(limitSourceConfig.tariffOneAccumulatedValue);
        accumulatedValueTwo = new ModuleSetting<>(limitSourceConfig.tariffTwoAccumulatedValue);
        limitSourceOne = new ModuleSetting<>(limitSourceConfig.tariffOneLimitSource);
        limitSourceTwo = new ModuleSetting<>(limitSourceConfig.tariffTwoLimitSource);
        upperLimitOneEnabled = new ModuleSetting<>(limitSourceConfig.tariffOneUpperLimitEnabled);
        upperLimitTwoEnabled = new ModuleSetting<>(limitSourceConfig.tariffTwoUpperLimitEnabled);
        lowerLimitOneEnabled = new ModuleSetting<>(limitSourceConfig.tariffOneLowerLimitEnabled);
        lowerLimitTwoEnabled = new ModuleSetting<>(limitSourceConfig.tariffTwoLowerLimitEnabled);
        upperLimitOne = new ModuleSetting<>(String.valueOf(limitSourceConfig.tariffOneUpperLimit));
        upperLimitTwo = new ModuleSetting<>(String.valueOf(limitSourceConfig.tariffTwoUpperLimit));
        lowerLimitOne = new ModuleSetting<>(String.valueOf(limitSourceConfig.tariffOneLowerLimit));
        lowerLimitTwo = new ModuleSetting<>(String.valueOf(limitSourceConfig.tariffTwoLowerLimit));

        updateTexts();
        updateLimitIcon();
    }

    public void initView(Context context, LayoutInflater inflater, ImageView limitIcon, ViewGroup container, BigButton saveButton) {
        // The fragment starts on page 0, and saving stays disabled until updateSaveButton first
        // sees a change.
        this.pagerPosition = 0;
        this.context = context;
        this.saveButton = saveButton;
        this.limitIcon = limitIcon;
        saveButton.setEnabled(false);
        // inflate with a non-null root attaches the layout to container and returns container
        // itself. parent is therefore the container, and later lookups search all of it.
        View parent = inflater.inflate(R.layout.fragment_tariff_configuration, container);
        ViewPager pager = parent.findViewById(R.id.pager);
        pager.setAdapter(new TariffPagerAdapter(pager, context));
        PagerSlidingTabStrip tabs = parent.findViewById(R.id.tabs);
        tabs.setBackgroundColor(ContextCompat.getColor(context, R.color.tab_background));
        // Page changes reach this fragment through the tab strip's listener. Selecting a page
        // records its index and redraws the icon for that tariff.
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pagerPosition = position;
                updateLimitIcon();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        tabs.setViewPager(pager);

        bindViews(parent);
        setPagerHeight(pager);
        // The menu rows are looked up under the pager view, while the text views were looked up
        // under the whole container.
        setupMenuListeners(pager);
    }
}
