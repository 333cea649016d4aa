/*
 * A horizontal list row with a title, an optional summary and an optional control on the right,
 * which reports taps by its index to a PanelEventListener. The phrase-group constructor makes an
 * unthemed, switchable row with a ToggleButton that reflects is_open, plus a separator line drawn
 * along the top. The other constructor makes a themed row with alternating backgrounds, dark text
 * and a switch icon, unless hideButton is set. Row taps go to onClickPanel and control taps go to
 * onClickButton; long clicks work only after setLongClick.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.baidu.input.R;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.PhraseGPInfo;

public final class ListItemLayout extends LinearLayout
        implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Set by the owner after construction; while it is null, clicks are ignored.
     */
    public PanelEventListener listener;
    private View button;
    /**
     * Row position: it is passed back to the listener, and in themed rows its parity picks the
     * background.
     */
    private short index;
    private String mName;
    private boolean isOpen;
    private String summary;

    private boolean themed;
    private boolean switchable;
    private boolean noButton;
    private boolean hasIcon; // 是否有皮肤图标

    public ListItemLayout(Context context, PhraseGPInfo pgp) {
        super(context);

        this.mName = pgp.word;
        this.summary = pgp.summary;
        index = (short) pgp.index;
        switchable = true;
        isOpen = pgp.is_open;
        buildViews();
    }

    public ListItemLayout(Context context, String titleText,
                          String detailText, int indexNum, boolean hideButton) {
        super(context);

        this.mName = titleText;
        this.summary = detailText;
        index = (short) indexNum;
        noButton = hideButton;
        themed = true;
        hasIcon = true;
        buildViews();
    }

    private void buildViews() {
        // Base selector background, which themed rows replace just below.
        this.setBackgroundResource(android.R.drawable.list_selector_background);
        this.setOnClickListener(this);
        this.setFocusable(true);
        this.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, (int) (66 * ImeGlobals.scaleX)));
        this.setGravity(Gravity.CENTER_VERTICAL);

        if (themed) {
            // Even indexes get the g1 selector and odd ones get g2, which produces alternating
            // stripes.
            this.setBackgroundResource(index % 2 == 0 ? R.drawable.conf_g1_selector : R.drawable.conf_g2_selector);
        }

        this.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout vly = new LinearLayout(this.getContext());
        android.widget.LinearLayout.LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT, 1);
        vly.setLayoutParams(params);
        vly.setPadding((int) (18 * ImeGlobals.scaleX), 0, 0, 4);

        vly.setGravity(Gravity.CENTER_VERTICAL);
        vly.setOrientation(LinearLayout.VERTICAL);

        TextView textv = new TextView(this.getContext());
        textv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        textv.setText(mName);
        if (themed) {
            textv.setTextColor(0xff434343);
        }
        vly.addView(textv);
        // The summary line is added only when the summary is non-null and non-empty.
        if (summary != null && !summary.equals("")) {
            textv = new TextView(this.getContext());
            textv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            textv.setText(summary);
            if (themed) {
                textv.setTextColor(0xff9e9e9e);
            }
            vly.addView(textv);
        }
        this.addView(vly);
        // noButton is set only by the second constructor.
        if (!noButton) {
            LinearLayout btlayout = new LinearLayout(this.getContext());
            btlayout.setPadding((int) (18 * ImeGlobals.scaleX), 0, (int) (18 * ImeGlobals.scaleX), 0);
            btlayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            btlayout.setLayoutParams(new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT, 0));
            if (themed) {
                if (hasIcon) {
                    button = new ImageView(this.getContext());
                    ((ImageView) button).setImageResource(R.drawable.conf_switch_icon);
                }
            } else {
                button = new ToggleButton(this.getContext());
                ((ToggleButton) button).setChecked(this.isOpen);
                button.setLayoutParams(new LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            // The control shares this listener; onClick tells it apart from the row by checking v
            // == this.
            button.setOnClickListener(this);
            btlayout.addView(button);
            this.addView(btlayout);
        }
    }

    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Unthemed rows draw a half-transparent grey line along the top edge after the children,
        // which separates stacked rows.
        if (!themed) {
            Paint paint = new Paint();
            paint.setColor(0x7f808080);
            canvas.drawLine(0, 0, this.getWidth(), 0, paint);
        }
    }

    public void onClick(View v) {
        if (listener != null) {
            // v == this means the row body was tapped rather than the control.
            if (v == this) {
                listener.onClickPanel(index);
            } else {
                listener.onClickButton(index);
                // Flips the stored state and pushes it into the switch view as 1 or 0.
                if (themed && switchable) {
                    isOpen = !isOpen;
                    ((StateSwitchView) button).setState(isOpen ? 1 : 0);
                }
            }
        }
    }

    public boolean onLongClick(View v) {
        if (listener != null && v == this) {
            listener.onLongClick(index);
        }

        // Returning true marks the long click as handled, so Android does not also deliver a
        // normal click.
        clearFocus();
        return true;
    }

    /**
     * Must be called to get long clicks at all, because neither constructor enables them.
     */
    public void setLongClick() {
        this.setLongClickable(true);
        this.setOnLongClickListener(this);
    }
}
