/*
 * Stand-in for the "jumping beans" text-animation library that the app carries under its own
 * package: it appends three dots to a TextView and shows them one after another until
 * stopJumping, which leaves the text with all three dots.
 */
package com.wellelor.lib.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public final class JumpingBeans {
    private static final String DOTS = "...";
    private static final long STEP_MS = 300;

    private final TextView textView;
    private final CharSequence baseText;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int shown;
    private boolean jumping;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            if (!jumping) {
                return;
            }
            shown = (shown + 1) % (DOTS.length() + 1);
            textView.setText(baseText + DOTS.substring(0, shown));
            handler.postDelayed(this, STEP_MS);
        }
    };

    private JumpingBeans(TextView textView) {
        this.textView = textView;
        this.baseText = textView.getText();
    }

    public static Builder with(TextView textView) {
        return new Builder(textView);
    }

    public void stopJumping() {
        jumping = false;
        handler.removeCallbacks(step);
        textView.setText(baseText + DOTS);
    }

    public static final class Builder {
        private final TextView textView;
        private boolean dots;

        Builder(TextView textView) {
            this.textView = textView;
        }

        public Builder appendJumpingDots() {
            dots = true;
            return this;
        }

        public JumpingBeans build() {
            JumpingBeans beans = new JumpingBeans(textView);
            if (dots) {
                beans.jumping = true;
                textView.setText(beans.baseText + DOTS);
                beans.shown = DOTS.length();
                beans.handler.postDelayed(beans.step, STEP_MS);
            }
            return beans;
        }
    }
}
