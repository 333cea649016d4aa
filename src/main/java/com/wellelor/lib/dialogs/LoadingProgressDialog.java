/*
 * Shows a modal loading indicator: a rounded white card holding an endlessly repeating animated
 * image and a message followed by animated dots. All view setup happens in show(). The message
 * shown is whatever is stored when show() runs; setTitle and the title constructor only store it.
 * Dismissing or cancelling stops the dots, and closeDialog acts only while the dialog is showing.
 */
package com.wellelor.lib.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellelor.lib.R;
import com.wellelor.lib.utils.JumpingBeans;
import com.wellelor.lib.utils.MethodsUtils;

public class LoadingProgressDialog extends Dialog {
    private JumpingBeans jumpingBeans;
    private TextView mTvMsg;
    /**
     * Default message, used when no title is passed.
     */
    private String title = "正在加载";

    public LoadingProgressDialog(Context context) {
        super(context, R.style.loading_dialog);

    }

    public LoadingProgressDialog(Context context, int theme) {
        super(context, R.style.loading_dialog);

    }

    public LoadingProgressDialog(Context context, String title) {
        super(context, R.style.loading_dialog);

        this.title = title;
    }

    public void closeDialog() {
        if (isShowing()){
            // cancel() runs the cancel listener and closes the dialog; both listeners stop the
            // dots.
            this.cancel();
            this.dismiss();
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void show() {
        super.show();

        // The layout is set again on every show, so each show builds fresh views and starts a
        // fresh animation.
        this.setContentView(R.layout.layout_dialog_loading);
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        LinearLayout mLayout = (LinearLayout) this.findViewById(R.id.ly_content);
        MethodsUtils.setViewCornerForRes(getContext(),mLayout, R.color.color_white,R.dimen.app_dp8);
        ImageView iv = (ImageView) this.findViewById(R.id.iv);
        Animation mLoadingAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.loading);
        mLoadingAnimation.setRepeatMode(Animation.RESTART);
        // INFINITE with RESTART replays the loading animation from its start for as long as the
        // view is shown.
        mLoadingAnimation.setRepeatCount(Animation.INFINITE);
        iv.startAnimation(mLoadingAnimation);
        mTvMsg = (TextView) this.findViewById(R.id.tv_message);
        // A null or empty title, including one passed to setTitle, falls back to a longer default
        // message.
        if (TextUtils.isEmpty(title)) {
            title = "正在加载,请稍候";
        }
        mTvMsg.setText(title);

        jumpingBeans = JumpingBeans.with(mTvMsg).appendJumpingDots().build();
        // Touches outside the card do not close it.
        setCanceledOnTouchOutside(false);
        // Both listeners stop the dots, so the animation ends whether the dialog is dismissed or
        // cancelled.
        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (jumpingBeans != null) {
                    jumpingBeans.stopJumping();
                }
            }
        });
        this.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (jumpingBeans != null) {
                    jumpingBeans.stopJumping();
                }
            }
        });

    }
}
