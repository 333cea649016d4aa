/*
 * Shows online themes held in its own list, which addThemes fills. Each row binds the name, size,
 * version and a download button whose state comes from the entry's sizeClass. If the file at
 * basePath exists, the row shows it as a thumbnail. Otherwise it shows a progress bar, starts one
 * download per position, and polls every 300 ms through the base class's delayed messages until
 * onItemReady finds the file. checkedStates records per position whether a download was started,
 * so binding the row again does not request the file a second time.
 */
package com.baidu.input.theme;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.FileDownloadRequest;
import com.baidu.UiCallback;
import com.baidu.input.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OnlineThemeAdapter extends ThumbnailAdapter implements UiCallback {

	private List<ThemeEntry>themeList;
	private View.OnClickListener clickListener;
	//下载状态表
	private SparseBooleanArray checkedStates;
	
	public OnlineThemeAdapter(Context context,View.OnClickListener listener) {
		super(context);
		themeList=new ArrayList<ThemeEntry>();
		checkedStates=new SparseBooleanArray();
		clickListener=listener;
	}


	/**
	 * With append false, the list and the download flags are reset first. A null array adds
	 * nothing, and the method returns the new total.
	 */
	public int addThemes(ThemeEntry[] entries, boolean append) {
		if(!append){
			themeList.clear();
			checkedStates.clear();
		}
		//将列表项添加到themeList中
		for(int i=0;entries!=null&&i<entries.length;i++){
			themeList.add(entries[i]);
		}
		//通知ListView数据已经改变了
		notifyDataSetChanged();
		return themeList.size();
	}
	
	/**
	 * Returns null for any position outside the list instead of throwing.
	 */
	public final ThemeEntry getTheme(int position){
		if(position>=0&&position<themeList.size())
			return themeList.get(position);
		return null;
	}
	
	@Override
	public int getCount() {
		return themeList.size();
	}

	@Override
	public Object getItem(int position) {
		return Integer.valueOf(position);
	}

	@Override
	public long getItemId(int position) {
		return Integer.valueOf(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
		if (convertView == null)
			convertView = inflater.inflate(R.layout.online_theme_item, null);

		RelativeLayout viewport=(RelativeLayout)convertView.findViewById(R.id.viewport);
		ImageView img=(ImageView)convertView.findViewById(R.id.thumbnail);
		ProgressBar progress=(ProgressBar)convertView.findViewById(R.id.progress);
		// The progress spinner is a quarter of the cell height on each side, e.g. 200 gives 50.
		progress.getLayoutParams().width=columnHeight>>2;
		progress.getLayoutParams().height=columnHeight>>2;
		
		img.getLayoutParams().width=columnWidth;
		img.getLayoutParams().height=columnHeight;
		img.setBackgroundColor(0xff888888);
		TextView name=(TextView)convertView.findViewById(R.id.themename);
		TextView sizeTip=(TextView)convertView.findViewById(R.id.size_tip);
		TextView version=(TextView)convertView.findViewById(R.id.version);
		View downloadPort=convertView.findViewById(R.id.download_port);
		TextView downloadLabel=(TextView)convertView.findViewById(R.id.download_label);
		ImageView downloadButton=(ImageView)convertView.findViewById(R.id.download_button);
		//绑定数据
		viewport.setOnClickListener(clickListener);
		// The thumbnail area and the download area both carry the position as a boxed Integer tag,
		// so the shared click listener can tell which entry was hit.
		viewport.setTag(Integer.valueOf(position));
		downloadPort.setTag(Integer.valueOf(position));
		ThemeEntry theme=getTheme(position);
		name.setText(theme.name);
		sizeTip.setTextColor(0xff8c8c8c);
		// Size is shown in units of 1000 bytes with one decimal, truncated: 12345 bytes gives 123
		// hundreds, shown as 12.3K.
		int sizeInHundredBytes=theme.size/100;
		sizeTip.setText(mContext.getResources().getString(R.string.filesize)+(sizeInHundredBytes/10.0f)+"K");
		//版本
		version.setTextColor(0xff404040);
		version.setText(mContext.getResources().getString(R.string.themeversion)+theme.version);
		//下载按钮
		downloadPort.setOnClickListener(clickListener);
		// sizeClass 1 or 2 offers a download. Any other value shows the installed state with a
		// disabled button.
		if(theme.sizeClass==2||theme.sizeClass==1){
			downloadPort.setEnabled(true);
			downloadLabel.setText(R.string.stdsdownload);
			downloadLabel.setTextColor(0xffebebed);
			downloadButton.setBackgroundResource(R.drawable.icon_available);
		}
		else{
			downloadPort.setEnabled(false);
			downloadLabel.setText(R.string.installed);
			downloadLabel.setTextColor(0xff8c8c8c);
			downloadButton.setBackgroundResource(R.drawable.icon_installed);
		}
		// Drops delayed messages pending for this recycled row before its state is rebuilt for the
		// new position.
		cancelMessages(convertView);
		//检查当前position下载状态,下载未完成时显示不同的图片作为缩略图占位
		if(checkedStates.indexOfKey(position)<0)
			//覆盖该位置状态
			checkedStates.put(position,false);
		File localFile=new File(theme.basePath);
		if(localFile.exists()){
			//显示缩略图
			progress.setVisibility(View.INVISIBLE);//progress没了！
			img.setVisibility(View.VISIBLE);
			// The flag is cleared once the file is present, so a later deletion of the file allows
			// a new download.
			checkedStates.put(position,false);
			Bitmap image=BitmapFactory.decodeFile(theme.basePath);
			// A file that fails to decode falls back to the shared placeholder, centred rather
			// than stretched.
			if(image==null){
				img.setScaleType(ScaleType.FIT_CENTER);
				image=sharedBackground;
			}
			else
				img.setScaleType(ScaleType.FIT_XY);
			img.setImageBitmap(image);
		}
		else{
			//显示progress
			progress.setVisibility(View.VISIBLE);
			img.setVisibility(View.INVISIBLE);
			//重新下载该主题资源
			if(!checkedStates.get(position)){
				checkedStates.put(position, true);
				new FileDownloadRequest(this,(byte)34,theme.author,theme.basePath,false,true).connect();
			}
			//延时空闲消息
			postDelayedMessage(convertView, position, 0, 300);
		}
		return convertView;
	}
	
	@Override
	protected void onItemReady(View view,int index,int retry){
		// Ignores a message for a position that is past the end after the list shrank.
		if((index)>=themeList.size())
			return;
		ThemeEntry theme=themeList.get(index);
		File localFile=new File(theme.basePath);
		if(localFile.exists()){
			ImageView img=(ImageView)view.findViewById(R.id.thumbnail);
			ProgressBar progress=(ProgressBar)view.findViewById(R.id.progress);
			//显示缩略图
			progress.setVisibility(View.INVISIBLE);//progress没了！
			img.setVisibility(View.VISIBLE);
			Bitmap image=BitmapFactory.decodeFile(theme.basePath);
			if(image==null){
				img.setScaleType(ScaleType.FIT_CENTER);
				image=sharedBackground;
			}
			else
				img.setScaleType(ScaleType.FIT_XY);
			img.setImageBitmap(image);
			checkedStates.put(index,false);
		}
		else
			postDelayedMessage(view, index, retry, 300);
	}

	@Override
	public void toUI(int index, String[] content) {
		//没用到这个接口
	}
	
	/**
	 * Only updates sizeClass. No change notification is sent, so rows show the new state the next
	 * time they are bound.
	 */
	public void refreshStatus(){
		//根据现有主题刷新状态
		for(int i=themeList.size()-1;i>=0;--i){
			ThemeEntry entry=themeList.get(i);
			entry.sizeClass=ThemeEntry.classifySize(entry.filePath);
		}
	}

}
