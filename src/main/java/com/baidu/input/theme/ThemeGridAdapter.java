/*
 * Lays out online themes as a grid built from a list. Each list row is a horizontal LinearLayout
 * holding columnCount cells, so the adapter count is the number of rows. Each cell uses the online
 * item layout, and download state is tracked per theme position in checkedStates. When a theme's
 * file at basePath is missing, or its length differs from the recorded dataSize, the file is
 * deleted, one download is started and the cell polls through delayed messages. onItemReady then
 * shows the thumbnail and records the downloaded length as dataSize.
 */
package com.baidu.input.theme;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.FileDownloadRequest;
import com.baidu.UiCallback;
import com.baidu.input.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThemeGridAdapter extends ThumbnailAdapter implements UiCallback {

	private List<ThemeEntry>themes;
	private View.OnClickListener clickListener;
	//下载状态表
	private SparseBooleanArray checkedStates;
	/**
	 * Cells per row. getCount and getView divide positions by this value, so it must be nonzero.
	 */
	private int columnCount;
	
	public ThemeGridAdapter(Context context,View.OnClickListener listener){
		super(context);
		themes=new ArrayList<ThemeEntry>();
		checkedStates=new SparseBooleanArray();
		columnCount=2;
		clickListener=listener;
	}

	public int addThemes(ThemeEntry[] entries, boolean append) {
		//确认清缓存
		if(!append){
			themes.clear();
			checkedStates.clear();
		}
		//将列表项添加到themeList中
		for(int i=0;entries!=null&&i<entries.length;i++){
			themes.add(entries[i]);
		}
		//通知ListView数据已经改变了
		notifyDataSetChanged();
		return themes.size();
	}
	
	/**
	 * Stores the count for the row math here, then passes it to the base class.
	 */
	@Override
	public void setColumnCount(int count){
		columnCount=count;
		super.setColumnCount(count);
	}
	
	public final ThemeEntry getTheme(int position){
		if(position>=0&&position<themes.size())
			return themes.get(position);
		return null;
	}
	
	@Override
	public int getCount(){
		// Rounds up: 5 themes in 2 columns gives 2 full rows plus one for the leftover, so 3.
		int rows=themes.size()/columnCount;
		if(rows*columnCount<themes.size())
			++rows;
		return rows;
	}

	@Override
	public Object getItem(int position) {
		// A row has no single item, so no item or id is offered.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LinearLayout row=null;
		if(convertView==null){
			row=new LinearLayout(mContext);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_HORIZONTAL);
		}
		else
			row=(LinearLayout)convertView;
		//逐个放入子布局
		int index=position*columnCount;
		int columns=columnCount;
		// One shared weight-1 parameter splits the row width evenly between the cells.
		LayoutParams weightParam=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,1.0f);

		//回收现有缓存
		View[] pooled=new View[columns];
		for(int i=0;i<columns;++i)
			pooled[i]=row.getChildAt(i);
		row.removeAllViews();
		for(int i=0;i<columns;++i){
			int pos=index+i;
			View cell=pooled[i];
			if(cell==null){
				LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
				cell = inflater.inflate(R.layout.online_theme_item, null);
			}
			cell.setVisibility(View.VISIBLE);
			row.addView(cell,weightParam);
			//获取组件引用并拷贝初始数据
			RelativeLayout viewport=(RelativeLayout)cell.findViewById(R.id.viewport);
			ImageView img=(ImageView)cell.findViewById(R.id.thumbnail);
			ProgressBar progress=(ProgressBar)cell.findViewById(R.id.progress);
			progress.getLayoutParams().width=columnHeight>>2;
			progress.getLayoutParams().height=columnHeight>>2;
			//缩略图
			img.getLayoutParams().width=columnWidth;
			img.getLayoutParams().height=columnHeight;
			img.setBackgroundColor(0xff888888);
			//图片不够时隐藏
			if(pos>=themes.size()){
				cell.setVisibility(View.INVISIBLE);
				continue;
			}
			//若图片足够，继续填充
			View downloadPort=cell.findViewById(R.id.download_port);
			TextView downloadLabel=(TextView)cell.findViewById(R.id.download_label);
			ImageView downloadButton=(ImageView)cell.findViewById(R.id.download_button);
			TextView name=(TextView)cell.findViewById(R.id.themename);
			TextView sizeTip=(TextView)cell.findViewById(R.id.size_tip);
			TextView version=(TextView)cell.findViewById(R.id.version);
			//执行绑定
			viewport.setTag(Integer.valueOf(pos));
			downloadPort.setTag(Integer.valueOf(pos));
			ThemeEntry theme=themes.get(pos);
			//主题名
			name.setText(theme.name);
			//主题大小(按KB计算)
			sizeTip.setTextColor(0xff404040);
			int sizeInHundredBytes=theme.size/100;
			sizeTip.setText(mContext.getResources().getString(R.string.filesize)+(sizeInHundredBytes/10.0f)+"K");
			//不显示主题版本
			version.setVisibility(View.GONE);
			//点击事件
			viewport.setOnClickListener(clickListener);
			downloadPort.setOnClickListener(clickListener);
			//下载状态UI
			if(theme.sizeClass==1){
				//可下载
				viewport.setEnabled(true);
				downloadPort.setEnabled(true);
				downloadLabel.setText(R.string.stdsdownload);
				downloadLabel.setTextColor(0xffffffff);
				downloadButton.setBackgroundResource(R.drawable.icon_available);
			}
			else{
				viewport.setEnabled(false);
				downloadPort.setEnabled(false);
				downloadLabel.setText(R.string.installed);
				downloadLabel.setTextColor(0xff8c8c8c);
				downloadButton.setBackgroundResource(R.drawable.icon_installed);
			}
			cancelMessages(cell);
			//检查当前position下载状态,下载未完成时显示不同的图片作为缩略图占位
			if(checkedStates.indexOfKey(pos)<0)
				//覆盖该位置状态
				checkedStates.put(pos,false);
			File localFile=new File(theme.basePath);
			//主题文件已存在时重置下载状态
			if(localFile.exists())
				checkedStates.put(pos,false);
			//若文件尺寸不相等，说明有损坏
			if(localFile.length()!=theme.dataSize)
				localFile.delete();
			if(localFile.exists()){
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
			}
			else{
				//显示progress
				progress.setVisibility(View.VISIBLE);
				img.setVisibility(View.INVISIBLE);
				//重新下载该主题资源
				if(!checkedStates.get(pos)){
					checkedStates.put(pos, true);
					new FileDownloadRequest(this,(byte)34,theme.author,theme.basePath,false,true).connect();
				}
				//延时空闲消息
				postDelayedMessage(cell, pos, 0, 500);
			}
		}
		return row;
	}
	
	@Override
	protected void onItemReady(View view,int index,int retry){
		if((index)>=themes.size())
			return;
		ImageView img=(ImageView)view.findViewById(R.id.thumbnail);
		ProgressBar progress=(ProgressBar)view.findViewById(R.id.progress);
		//检查主题文件是否存在
		ThemeEntry theme=themes.get(index);
		File localFile=new File(theme.basePath);
		if(localFile.exists()){
			//显示缩略图
			progress.setVisibility(View.INVISIBLE);//progress没了！
			img.setVisibility(View.VISIBLE);
			Bitmap image=BitmapFactory.decodeFile(theme.basePath);
			if(image==null){
				img.setScaleType(ScaleType.FIT_CENTER);
				image=sharedBackground;
			}
			else{
				//更新已下载文件大小
				theme.dataSize=(int)localFile.length();
				img.setScaleType(ScaleType.FIT_XY);
			}
			img.setImageBitmap(image);
			checkedStates.put(index,false);
		}else{
			postDelayedMessage(view, index, 0, 200);
		}
	}

	@Override
	public void toUI(int index, String[] content) {
		//没用到这个接口
	}
	
	public void refreshStatus(){
		//根据现有主题刷新状态
		for(int i=themes.size()-1;i>=0;--i){
			ThemeEntry entry=themes.get(i);
			entry.sizeClass=ThemeEntry.classifySize(entry.filePath);
		}
		// Unlike the list adapter, this redraws rows at once after reclassifying.
		notifyDataSetChanged();
	}
	
	/**
	 * Number of themes, as opposed to getCount, which returns rows.
	 */
	public int getThemeCount(){
		return themes.size();
	}

}
