/*
 * Base activity that wraps every subclass layout in a shared frame from base_activity. onCreate
 * hides the window title, installs the frame, looks up its containers, creates a TitleBar and
 * attaches the title bar's view to the top container. The overridden setContentView methods add
 * the subclass view into contentLayout instead of replacing the window content, so they need
 * onCreate to have run first. Title text, back handling, menu items and item clicks are passed on
 * to the TitleBar, and addUpView places extra views in upLayout.
 */
package com.wellelor.lib.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.baidu.TitleBar;
import com.baidu.input_by.R;
import com.wellelor.lib.beans.MenuBean;
import com.wellelor.lib.dialogs.LoadingProgressDialog;

public class BaseActivity extends Activity {

	/** 页面的布局加载器 */
	protected LayoutInflater inflater;

	/** 内容布局 */
	private LinearLayout contentLayout;

	/** 标题栏 */
	private TitleBar titleBar;

	private LinearLayout titleTopLayout;
	private LinearLayout titleInteriorLayout;
	private RelativeLayout upLayout;

	private BaseActivity activity;

	/** 加载Dialog */
	private LoadingProgressDialog loadingDialog;

	private View lineView;

	private void initViews() {
		// contentLayout receives every view passed to setContentView and is the layout
		// setTitleBackground colours.
		contentLayout = (LinearLayout) findViewById(R.id.ly_title_bar);
		titleTopLayout = (LinearLayout) findViewById(R.id.ly_base_title);
		titleInteriorLayout = (LinearLayout) findViewById(R.id.ly_base_title2);
		lineView = findViewById(R.id.line);
		upLayout = (RelativeLayout) findViewById(R.id.ly_base_under);

		activity = this;

		inflater = LayoutInflater.from(this);

		// Created here without being attached; setTitleLocation, called next in onCreate, places
		// its view in a container.
		titleBar = new TitleBar(this);
	}

	/**
	 * 默认的返回键功能
	 */
	public void addBackListener() {
		// Makes the title bar's left click behave like the system back key by calling
		// onBackPressed.
		titleBar.setLeftClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * 返回键的实现
	 * @param listener
	 */
	public void addBackListener(View.OnClickListener listener) {
		titleBar.setLeftClickListener(listener);
	}

	/**
	 * 为标题添加自定义按钮
	 * @param menuBeans
	 */
	public void addBar(MenuBean... menuBeans) {
		titleBar.addBar(menuBeans);
	}

	/**
	 * 添加View到界面的上面
	 * 
	 * @param id view id
	 */
	protected void addUpView(int id) {
		// Inflated without a parent, so the XML root's layout params are not applied; match-width
		// and wrap-height params are set here instead.
		View view = LayoutInflater.from(this).inflate(id, null);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(layoutParams);
		upLayout.addView(view);
	}

	/**
	 * 添加View到界面的上面
	 * 
	 * @param view view
	 */
	protected void addUpView(View view) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(layoutParams);
		upLayout.addView(view);
	}

	public Activity getActivity() {
		return this;
	}

	public LoadingProgressDialog getLoadingDialog() {
		// Builds a new dialog on each call and overwrites the field, so callers must keep the
		// returned instance in order to dismiss it.
		loadingDialog = new LoadingProgressDialog(activity);
		
		return loadingDialog;
	}

	public RelativeLayout getLyUp() {
		return upLayout;
	}

	public TitleBar getTitleBar() {
		return titleBar;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this precedes
		// super.setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);	// 不显示程序的标题栏
		super.onCreate(savedInstanceState);
		// Calls super because this class's own setContentView adds into contentLayout, which is
		// still null at this point.
		super.setContentView(R.layout.base_activity);

		initViews();

		setTitleLocation();
	}

	@Override
	public void setContentView(int layoutResID) {
		// Fails if called before onCreate, because inflater is assigned in initViews.
		setContentView(inflater.inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(layoutParams);
		// Each call adds another child, so earlier content views stay in place below it.
		contentLayout.addView(view);
	}

	public void setContentViewScorll(int layoutResID) {
		setContentViewScorll(inflater.inflate(layoutResID, null));
	}

	public void setContentViewScorll(View view) {
	}

	/**
	 * 设置没有标题，标题栏（横线＋返回）将不显示
	 */
	public void setNotTitle() {
		// Hides the containers and the divider, but the title bar's view remains attached where it
		// was.
		titleTopLayout.setVisibility(View.GONE);
		lineView.setVisibility(View.GONE);
		titleInteriorLayout.setVisibility(View.GONE);
	}

	public void setOnItemBarListener(TitleBar.ItemClickListener listener) {
		titleBar.setItemClickListener(listener);
	}

	@Override
	public void setTitle(int resId) {
		setTitle(getString(resId));
	}

	/**
	 * 设置标题内容
	 * @param resId         标题
	 * @param isShowBack    是否显示返回按钮
	 */
	public void setTitle(int resId, boolean isShowBack) {
		setTitle(getString(resId), isShowBack);
	}

	@Override
	public void setTitle(CharSequence title) {
		titleBar.setTitle(title);
	}

	/**
	 * 设置title的内容
	 *
	 * @param title 显示的标题
	 * @param isShowBack 是否显示返回图片
	 */
	public void setTitle(CharSequence title, boolean isShowBack) {
		titleBar.setTitle(title);
		if (isShowBack) {	// 前面设置了显示返回图片，这里就需要实现原先返回键的功能
			addBackListener();
		}
	}

	/**
	 * 设置标题的背景
	 *
	 * @param resid
	 */
	public void setTitleBackground(int resid) {
		// Sets the background of contentLayout, the container that holds the subclass content.
		contentLayout.setBackgroundResource(resid);
	}

	/**
	 * 设置Title的显示位置（默认显示在顶部）。
	 */
	public void setTitleLocation() {
		// Runs from onCreate, which is the first and only place the title bar's view gets
		// attached.
		showTitleTop();
	}

	/**
	 * 显示出来Title（内嵌在标题内的位置等等）
	 */
	public void showTitleInterior() {
		titleTopLayout.setVisibility(View.GONE);
		lineView.setVisibility(View.GONE);
		titleInteriorLayout.setVisibility(View.VISIBLE);

		// A View can belong to only one parent, and onCreate has already added it to the top
		// layout, so it is detached from there first.
		titleTopLayout.removeView(titleBar.getView());
		titleInteriorLayout.addView(titleBar.getView());
	}

	/**
	 * 显示出来Title（出现在顶部还有按钮在顶部等等的Title）
	 */
	public void showTitleTop(){
		titleInteriorLayout.setVisibility(View.GONE);
		titleTopLayout.setVisibility(View.VISIBLE);
		lineView.setVisibility(View.VISIBLE);

		// The view must have no parent at this point, since addView throws IllegalStateException
		// otherwise; calling this again after onCreate, or after showTitleInterior, fails for that
		// reason.
		titleTopLayout.addView(titleBar.getView());
	}

}
