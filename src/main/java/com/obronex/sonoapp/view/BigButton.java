/*
 * Compound button that switches between a text label, a spinning busy indicator and a checkmark,
 * with optional left and right side buttons. The constructor inflates the layout and reads the
 * label and side-button texts from theme attributes. Callers drive the states: startSpinner or
 * startSpinnerWithText to show work in progress, then showText, showFailureText or
 * showCheckmarkThenRestore. The checkmark state schedules a return to the original label five
 * seconds later on the main thread. startSpinnerWithText cancels that pending task, so a new spin
 * is not cut short by an older restore.
 */
package com.obronex.sonoapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obronex.sonoapp.R;

import androidx.core.content.ContextCompat;

import app.meter.ThemeAttributes;
import app.bluetooth.BluetoothApp;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class BigButton extends RelativeLayout {

    /**
     * Static, so every BigButton shares one background thread. It only waits out delays; UI work
     * is posted to the main handler.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final FrameLayout buttonLayer;
    private final ImageView checkmark;
    private final Context context;
    private final TextView leftButton;
    private final TextView messageText;
    private final TextView rightButton;
    private final Animation spinAnimation;
    private final View spinner;
    private final View spinnerDots;
    private String failureText;
    /**
     * Pending checkmark-to-label restore, or null if none was scheduled yet.
     */
    private ScheduledFuture<?> timeoutTask;
    /**
     * Label shown in the idle state and restored after the checkmark; it comes from theme
     * attribute 2 or setOriginalText.
     */
    private String originalText;

    public BigButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.bigbutton, this);
        buttonLayer = findViewById(R.id.bigButton_button);
        messageText = findViewById(R.id.text);
        spinner = findViewById(R.id.spinner);
        spinnerDots = findViewById(R.id.spinnerDots);
        leftButton = findViewById(R.id.bigButton_leftButton);
        rightButton = findViewById(R.id.bigButton_rightButton);
        checkmark = findViewById(R.id.checkmark);

        this.context = context;

        spinAnimation = createSpinAnimation();
        spinner.setAnimation(spinAnimation);
        // In the layout editor preview the failure string is not loaded, so showFailureText there
        // passes null and hides the label.
        if (!isInEditMode())
            failureText = context.getString(R.string.bigbuttonfailure);

        // Styling from theme
        TypedArray styles = context.getTheme().obtainStyledAttributes(attrs, ThemeAttributes.ATTRS_PRIMARY, 0, 0);

        // Attribute indexes follow the order of ThemeAttributes.ATTRS_PRIMARY: 0 is the left text,
        // 1 the right text, 2 the main label.
        originalText = styles.getString(2);
        if (messageText != null)
            messageText.setText(originalText);

        String leftText = styles.getString(0);
        // The side buttons become visible only when their attribute is set; otherwise they keep
        // their layout visibility.
        if (leftText != null) {
            leftButton.setText(leftText);
            leftButton.setVisibility(View.VISIBLE);
        }
        String rightText = styles.getString(1);
        if (rightText != null) {
            rightButton.setText(rightText);
            rightButton.setVisibility(View.VISIBLE);
        }
        styles.recycle();
    }

    private Animation createSpinAnimation() {
        // A full 0 to 360 degree turn about the view's centre (pivot 0.5, 0.5 relative to itself)
        // every 5000 ms, about 72 degrees per second, restarting without end.
        Animation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(5000);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.RESTART);
        anim.setFillAfter(true);
        if (!isInEditMode())
            anim.setInterpolator(context, android.R.anim.linear_interpolator);

        return anim;
    }

    /**
     * Spinning state is read from the dots' visibility: startSpinnerWithText shows them and
     * showText hides them.
     */
    public boolean isSpinning() {
        return spinnerDots.getVisibility() == View.VISIBLE;
    }

    public void restoreOriginalText() {
        showText(originalText);
    }

    public void showFailureText() {
        showText(failureText);
    }

    public void showCheckmarkThenRestore() {
        // clearText stops the spinner and hides the label, so only the checkmark stays on screen.
        clearText();
        messageText.setVisibility(View.INVISIBLE);
        checkmark.setVisibility(View.VISIBLE);
        timeoutTask = scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                // The scheduler thread cannot touch views, so the restore is posted to the main
                // thread after the 5 second delay.
                BluetoothApp.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        restoreOriginalText();
                    }
                });
            }
        }, 5, TimeUnit.SECONDS);
    }

    public void startSpinner() {
        startSpinnerWithText(null);
    }

    public void startSpinnerWithText(String newText) {

        spinnerDots.setVisibility(View.VISIBLE);
        if (newText != null)
            messageText.setText(newText);
        // With null the label is hidden, but its old text is kept, so a later showText(null) does
        // not bring stale text back.
        messageText.setVisibility(newText != null ? View.VISIBLE : View.INVISIBLE);
        checkmark.setVisibility(View.INVISIBLE);
        spinner.setVisibility(View.VISIBLE);
        spinAnimation.start();

        // Cancels a pending checkmark restore. Without this, the restore would stop the spinner up
        // to five seconds after a new operation began.
        if (timeoutTask != null)
            timeoutTask.cancel(true);
    }

    public void clearText() {
        showText(null);
    }

    /**
     * Shared by every non-spinning state. A null text hides the label instead of clearing it, and
     * each call stops the rotation and hides the dots and checkmark.
     */
    public void showText(String text) {
        if (text != null)
            messageText.setText(text);
        messageText.setVisibility(text != null ? View.VISIBLE : View.INVISIBLE);
        spinnerDots.setVisibility(View.INVISIBLE);
        spinAnimation.cancel();
        checkmark.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Disabled state greys the label and fades only the left button to 30% alpha. The right
        // button is left unchanged.
        int textColor = ContextCompat.getColor(context, enabled ? android.R.color.white : R.color.button_text_disabled);
        messageText.setTextColor(textColor);

        leftButton.setEnabled(enabled);
        leftButton.setAlpha(enabled ? 1 : 0.3f);
    }

    public void setLeftButtonOnClickListener(View.OnClickListener l) {
        leftButton.setOnClickListener(l);
    }

    /**
     * Clicks are routed to the inner button layer rather than the whole view, so the side buttons
     * keep their own listeners.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        buttonLayer.setOnClickListener(l);
    }

    public void setOriginalText(String originalText) {
        this.originalText = originalText;
        messageText.setText(originalText);
    }

    public void setRightButtonOnClickListener(View.OnClickListener l) {
        rightButton.setOnClickListener(l);
    }

    public void setRightButtonText(String text) {
        rightButton.setVisibility(VISIBLE);
        rightButton.setText(text);
    }

    public void setText(String text) {
        messageText.setText(text);
    }
}
