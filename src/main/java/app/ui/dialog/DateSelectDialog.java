/*
 * Shows a date picker in a titleless dialog and, on OK, writes the picked date into the Calendar
 * the caller passed. show() restyles the picker's three spinner columns, preselects the given date
 * and hides the header when the title is empty. Both buttons dismiss the dialog, so the caller's
 * dismiss listener runs either way.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.util.PickerStyler;

import java.util.Calendar;

public class DateSelectDialog {
    private DatePicker datePicker;
    private TextView headerText;
    /**
     * show() replaces this with its argument, so OK edits the caller's own Calendar object.
     */
    private Calendar calendar = Calendar.getInstance();

    public void show(Context context, final DialogInterface.OnDismissListener dismissListener, Calendar date, String title) {
        Resources r = context.getResources();
        this.calendar = date;
        final Dialog datePickerDialog = new Dialog(context);
        datePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        datePickerDialog.setContentView(R.layout.dialog_select_date);
        datePickerDialog.setOnDismissListener(dismissListener);

        // These ids are found in the system Resources under the android package, because the
        // columns belong to the platform DatePicker rather than to this app's layout.
        NumberPicker dayNumberPicker = datePickerDialog.findViewById(Resources.getSystem().getIdentifier("day", "id", "android"));
        PickerStyler.setDividerDrawable(dayNumberPicker, r.getDrawable(R.drawable.customdivider));

        NumberPicker monthNumberPicker = datePickerDialog.findViewById(Resources.getSystem().getIdentifier("month", "id", "android"));
        PickerStyler.setDividerDrawable(monthNumberPicker, r.getDrawable(R.drawable.customdivider));

        NumberPicker yearNumberPicker = datePickerDialog.findViewById(Resources.getSystem().getIdentifier("year", "id", "android"));
        PickerStyler.setDividerDrawable(yearNumberPicker, r.getDrawable(R.drawable.customdivider));

        datePicker = datePickerDialog.findViewById(R.id.datePicker);
        // DatePicker and Calendar.MONTH both count months from 0, so values pass between them
        // unchanged; March is 2 on both sides.
        datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));

        headerText = datePickerDialog.findViewById(R.id.header_text);

        if (title.isEmpty())
            headerText.setVisibility(View.GONE);
        else
            headerText.setText(title);

        TextView okButton = datePickerDialog.findViewById(R.id.ok_button);
        TextView cancelButton = datePickerDialog.findViewById(R.id.cancel_button);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only year, month and day change, and the time-of-day fields keep their values.
                // The date is set before dismiss, so the dismiss listener already sees it.
                DateSelectDialog.this.calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());

                datePickerDialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.dismiss();
            }
        });
        datePickerDialog.show();
    }
}
