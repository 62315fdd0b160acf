/*
 * Title bar with a title, a left and a right icon, and a tamper label that can be shown or hidden.
 * The constructor inflates the layout, wires the left icon to close the host screen, then applies
 * title and icon overrides from theme attributes. Callers can later replace the listeners, the
 * title or the left icon.
 */
package com.obronex.sonoapp.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obronex.sonoapp.R;

import app.meter.ThemeAttributes;

public class Header extends LinearLayout {

    private final TextView titleView;
    private final ImageView rightIcon;
    private final ImageView leftIcon;
    private final LinearLayout tamperLabel;

    public Header(final Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.header, this);
        titleView = findViewById(R.id.header_title);
        rightIcon = findViewById(R.id.header_right);
        leftIcon = findViewById(R.id.header_left);
        tamperLabel = findViewById(R.id.ongoing_tamper_data_label);

        // Default back behaviour casts the view's context to Activity, so the header must be
        // inflated with an Activity context unless setLeftButtonClickListener replaces this
        // listener.
        leftIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) context).finish();
            }
        });

        // Indexes follow ThemeAttributes.ATTRS_SECONDARY: 0 title, 1 left drawable, 2 right
        // drawable. An unset attribute leaves the layout's default.
        TypedArray styles = context.getTheme().obtainStyledAttributes(attrs, ThemeAttributes.ATTRS_SECONDARY, 0, 0);

        String title = styles.getString(0);
        if (title != null)
            titleView.setText(title);

        Drawable leftIconDrawable = styles.getDrawable(1);
        if (leftIconDrawable != null)
            leftIcon.setImageDrawable(leftIconDrawable);

        Drawable rightIconDrawable = styles.getDrawable(2);
        if (rightIconDrawable != null)
            rightIcon.setImageDrawable(rightIconDrawable);

        styles.recycle();
    }

    public void hideTamperLabel() {
        // GONE frees the label's space in the layout, unlike INVISIBLE.
        tamperLabel.setVisibility(View.GONE);
    }

    public void showTamperLabel() {
        tamperLabel.setVisibility(View.VISIBLE);
    }

    public void setLeftButtonClickListener(View.OnClickListener l) {
        leftIcon.setOnClickListener(l);
    }

    public void setLeftIcon(int resId) {
        leftIcon.setImageResource(resId);
    }

    public void setRightButtonClickListener(View.OnClickListener l) {
        rightIcon.setOnClickListener(l);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
