/*
 * Builds a custom action bar from inflated layouts. The constructor inflates the root and looks up
 * its parts. getView hands that root to the activity to place. addBar fills the middle container
 * with one view per MenuBean and numbers the beans by position. Item clicks and long clicks report
 * that position to the listeners. The left and right buttons and the title are set separately.
 */
package com.baidu;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelor.lib.beans.MenuBean;
import com.wellelor.lib.utils.DensityUtils;

public class TitleBar {
    private Activity activity;
    private ItemClickListener itemClickListener;
    private ItemLongClickListener itemLongClickListener;
    private View view;
    private RelativeLayout titleContainer;
    private TextView titleText;
    private ImageView leftIcon;
    private ImageView rightIcon;
    private LinearLayout leftButton;
    private LinearLayout barContainer;
    private LinearLayout rightButton;

    /**
     * The view tree exists once the constructor returns, so every setter can be called right away.
     */
    public TitleBar(Activity activity) {
        this.activity = activity;
        initView();
    }

    /**
     * 创建actionBar子项 Item
     */
    private View createItemView(final MenuBean entity) {
        // Inflation uses a null parent, so layout params are set by hand; the item height uses the
        // same dimension as the bar.
        View view = LayoutInflater.from(activity).inflate(R.layout.single_item_action_bar, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                activity.getResources().getDimensionPixelOffset(R.dimen.action_bar_layout_height));
        params.gravity = Gravity.CENTER;
        view.setLayoutParams(params);
        ImageView imageView = (ImageView) view.findViewById(R.id.title_item_icon);
        TextView textView = (TextView) view.findViewById(R.id.title_item_title);

        // An icon of -1 means the item has no image.
        if (entity.getIcon() != -1) {
            imageView.setImageResource(entity.getIcon());
            imageView.setVisibility(View.VISIBLE);
        }

        // A color id of 0 keeps the layout's default text color.
        if (entity.getColorId() != 0) {
            textView.setTextColor(activity.getResources().getColor(entity.getColorId()));
        }

        // A null or empty title leaves the text view as the layout defines it.
        if (!TextUtils.isEmpty(entity.getTitle())) {
            textView.setText(entity.getTitle());
            textView.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(entity.getDescription())) {
            view.setContentDescription(entity.getDescription());
        }

        // The id passed on is the item's position, which addBar assigned.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //监听某一个子项 回调这个方法，并且只有一个回调方法
                if (itemClickListener != null)
                    itemClickListener.onItemClick(v, entity.getId());
            }
        });

        // Long clicks are reported only when a long-click listener has been set.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemLongClickListener != null)
                    itemLongClickListener.onItemLongClick(v, entity.getId());
                // Returning false leaves the long click unconsumed, so the view can still deliver
                // a normal click when the press is released.
                return false;
            }
        });

        return view;
    }

    /**
     * 初始化 actionbar 的最外层布局
     */
    private void initView() {
        // Inflated without a parent, the root gets full width and the shared bar height; whoever
        // adds getView() to a layout keeps these params.
        view = LayoutInflater.from(activity).inflate(R.layout.action_bar, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                activity.getResources().getDimensionPixelOffset(R.dimen.action_bar_layout_height)));

        titleContainer = (RelativeLayout) view.findViewById(R.id.title_container);
        titleText = (TextView) view.findViewById(R.id.title_text);
        leftIcon = (ImageView) view.findViewById(R.id.navigation_left_icon);
        rightIcon = (ImageView) view.findViewById(R.id.navigation_right_icon);
        leftButton = (LinearLayout) view.findViewById(R.id.navigation_left_item);
        barContainer = (LinearLayout) view.findViewById(R.id.title_bar_container);
        rightButton = (LinearLayout) view.findViewById(R.id.navigation_right_item);
    }

    /**
     * 给左边按钮设置监听
     */
    public void setLeftClickListener(View.OnClickListener listener) {
        // The left button is shown only once a listener is given.
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(listener);
    }

    /**
     * 给整个actionBar上的item 添加监听, 不含左右Buttons
     */
    public void setItemClickListener(ItemClickListener listener) {
        //设置监听时隐藏右侧Button
        rightButton.setVisibility(View.GONE);
        // Setting an item listener also hides the right button, as the comment above it says.
        this.itemClickListener = listener;
    }

    /**
     * 添加Titlebar菜单项
     */
    public void addBar(MenuBean... entities) {
        // Every call replaces earlier items. For example, addBar(a, b) gives a id 0 and b id 1 and
        // writes those ids back into the beans.
        barContainer.removeAllViews();
        for (int i = 0; i < entities.length; i++) {
            entities[i].setId(i);
            barContainer.addView(createItemView(entities[i]));
        }
    }

    public View getView() {
        return view;
    }

    /**
     * 监听actionBar某个子项点击回调接口
     */
    public interface ItemClickListener {
        void onItemClick(View view, int id);
    }

    /**
     * 监听actionBar某个子项长按回调接口
     */
    public interface ItemLongClickListener {
        void onItemLongClick(View view, int id);
    }

    /**
     * 设置标题内容
     */
    public void setTitle(CharSequence title) {
        // A null or empty title leaves the current title text in place.
        if(!TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }
    }
}
