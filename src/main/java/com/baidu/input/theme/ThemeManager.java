/*
 * Holds shared static state for themes: three fixed entries plus two repositories, one online and
 * one local, created by init and cleared by release. Every public method is synchronized on the
 * class and returns -1, 0 or null until init has run. Indexes are offset. Local index 0 is the
 * fixed first entry and later indexes shift by one, while online ids 0 and 1 are the default and
 * placeholder entries and repository items start at id 2. cleanup renames some local files, keeps
 * one file of each listed pair, and rescans.
 */
package com.baidu.input.theme;

import android.content.Context;

import com.baidu.input.ImeThemeActivity;
import com.baidu.input.R;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.io.File;

public class ThemeManager {

	//各个主题数据
	private static ThemeEntry defaultTheme;
	private static ThemeEntry placeholderTheme;
	private static ThemeEntry firstTheme;
	//主题列表
	private static ThemeRepository onlineThemes;
	private static ThemeRepository localThemes;
	//管理器运作标志
	private static boolean initialized=false;

	public static final synchronized int pickTheme(ThemeEntry entry,boolean scanLocal){
		if(!initialized||entry==null)
			return -1;
		//判定是否是要删除的主题
		int index=localThemes.getIndex(entry.name, entry.token);
		index=localThemes.removeTheme(index, scanLocal);
		return index;
	}
	
	public static final synchronized void init(Context context){
		// Repeated calls are ignored until release resets the flag.
		if(initialized)
			return;
		
		//默认预设
		defaultTheme=new ThemeEntry((byte)0);
		defaultTheme.name=context.getString(R.string.colordress);
		defaultTheme.basePath=null;
		defaultTheme.sizeClass=0;

		//占位
		placeholderTheme=new ThemeEntry((byte)1);
		placeholderTheme.name=null;
		placeholderTheme.basePath=ImeGlobals.libDir+ResourceStrings2.fileNames[29];
		placeholderTheme.sizeClass=0;
		
		//第一项初始化
		firstTheme=new ThemeEntry((byte)3);
		firstTheme.name=context.getString(R.string.colordress);
		firstTheme.filePath=context.getString(R.string.colordress);
		firstTheme.sizeClass=0;
		
		initOnlineThemes();
		initLocalThemes();
		// Set only after both repositories exist, so no guarded method sees a null repository.
		initialized=true;
	}
	
	public static final synchronized int indexOfOnlineTheme(ThemeEntry entry){
		if(!initialized)
			return -1;
		// Adds the entry to the online repository and returns addTheme's result.
		return onlineThemes.addTheme(entry);
	}
	
	public static final synchronized int indexOfLocalTheme(ThemeEntry entry){
		if(!initialized)
			return -1;
		return localThemes.addTheme(entry);
	}
	
	public static final synchronized ThemeEntry getThemeAt(int index){
		if(!initialized)
			return null;
		// Shifts by one past the fixed first entry, e.g. index 5 reads local repository index 4.
		if(index!=0)
			return localThemes.getTheme(index-1);
		else
			return firstTheme;
	}
	
	public static final synchronized ThemeEntry getOnlineTheme(int tid){
		if(!initialized)
			return null;
		switch(tid){
		case 0:
			return defaultTheme;
		case 1:
			return placeholderTheme;
		default:
			//第tid项线上信息放在由零开始的索引项上
			return onlineThemes.getTheme(tid-2);
		}
	}
	
	public static final synchronized int selectOnlineTheme(int index,boolean scanLocal){
		if(!initialized)
			return -1;
		// Uses the same offset as getOnlineTheme: id 2 removes repository index 0.
		return onlineThemes.removeTheme(index-2, scanLocal);
	}
	
	public static final synchronized void release(){
		if(!initialized)
			return;
		initialized=false;
		defaultTheme=null;
		placeholderTheme=null;
		firstTheme=null;
		onlineThemes=null;
		localThemes=null;
	}
	
	public static final synchronized int getOnlineCount(){
		if(!initialized)
			return 0;
		// Adds two for the default and placeholder entries.
		return onlineThemes.getCount()+2;
	}

	
	/**
	 * 返回本地主题总数，这个值比实际存储的主题数目多1
	 */
	public static final synchronized int getLocalCount(){
		if(!initialized)
			return 0;
		return localThemes.getCount()+1;
	}
	
	private static final int initOnlineThemes(){
		String path=ResourceStrings2.fileNames[8]+ResourceStrings2.fileNames[31];
		String suffix=ResourceStrings2.suffixes[11];
		onlineThemes=new ThemeRepository(path,suffix,(byte)2);
		return onlineThemes.getCount();
	}
	
	private static final int initLocalThemes(){
		String path=ResourceStrings2.fileNames[8]+ResourceStrings2.fileNames[25];
		String suffix=ResourceStrings2.suffixes[1];
		localThemes=new ThemeRepository(path,suffix,(byte)4);
		return localThemes.getCount();
	}
	
	/**
	 * 清理主题时进行
	 */
	public static final synchronized void cleanup(){
		if(!initialized)
			return;
		for(int i=localThemes.getCount()-1;i>=0;--i){
			ThemeEntry entry=localThemes.getTheme(i);
			File file=new File(entry.filePath);
			// Only files longer than 0xa0 (160) bytes are renamed by token.
			if(file.length()>0xa0)
				ThemeRepository.renameByToken(entry.filePath);
		}
		
		//成对的主题文件只保留一个
		String path=ResourceStrings2.fileNames[8]+ResourceStrings2.fileNames[25];
		String suffix=ResourceStrings2.suffixes[1];
		// Walks five pairs from themeParseStrings. Entry i is a token and entry i+5 is its
		// counterpart, and both are built into paths with the same folder and suffix.
		for(int i=0;i<5;++i){
			String token=ImeThemeActivity.themeParseStrings[i];
			String child=path+ImeThemeActivity.themeParseStrings[i+5]+suffix;
			String cleared=path+token+suffix;
			File thirdFile=new File(child);
			File sysFile=new File(cleared);
			// Acts only when both files of a pair exist.
			if(!thirdFile.exists()||!sysFile.exists())
				continue;
			// Keeps the token file if it is longer than 160 bytes and deletes the other file.
			// Otherwise it deletes the token file.
			if(sysFile.length()>0xa0)
				thirdFile.delete();
			else
				sysFile.delete();
		}
		//重新在本地主题列表搜索
		localThemes.scan();
	}
}
