/*
 * Keeps an in-memory list of the theme archives in one directory with one extension, ordered
 * newest first. scan rebuilds the list from disk with quick loads sorted by modification time.
 * addTheme renames a new archive to its token, fully loads it, and puts it either in place of a
 * matching entry or at the front. removeTheme drops an entry and can delete its archive and
 * sibling files. The constructor normalizes its arguments and scans at once, so the list matches
 * the disk from creation.
 */
package com.baidu.input.theme;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ThemeRepository {
	/**
	 * Replaced as a whole by scan; index 0 holds the newest entry.
	 */
	private List<ThemeEntry> themes;
    public final String directory;
    public final String extension;
    public final byte kind;
    
	public ThemeRepository(String themePath, String extension, byte kind) {
		// Normalizes so that directory + fileName and fileName.endsWith(extension) work: "themes"
		// becomes "themes/" and "zip" becomes ".zip"; null is kept as is.
		if(themePath == null || themePath.endsWith(File.separator)) {
			this.directory = themePath;
		} else {
			this.directory = themePath + File.separator;
		}
		if(extension == null || extension.startsWith(".")) {
			this.extension = extension;
		} else {
			this.extension = "." + extension;
		}
		this.kind = kind;
		this.themes = new ArrayList<ThemeEntry>();
		scan();
	}
	
	/**
	 * Renames an archive to its token within the same directory and returns the new path, so
	 * "/t/abc.x" with token "T1" becomes "/t/T1.x". A missing token, or one holding a separator or
	 * NUL character, returns the path unchanged, which keeps the result inside the original
	 * directory.
	 */
	public static String renameByToken(String path) {
	    String directoryPath;
	    String fileName;
	    String extension;
	    
	    if(path == null) {
	        return null;
	    }
	    directoryPath = path.substring(0, path.lastIndexOf(File.separator) + 1);
	    fileName = path.substring(path.lastIndexOf(File.separator) + 1, path.lastIndexOf("."));
	    extension = path.substring(path.lastIndexOf("."));
	    if(fileName == null) {
	        return null;
	    }
	    
	    String token = ThemeEntry.readToken(path, null);
	    
	    if(token == null || token.contains("/") || token.contains(File.separator)
	    		|| token.indexOf('\0') >= 0) {
	    	return path;
	    }
	    String newFilePath = directoryPath + token + extension;
	    
	    if(!newFilePath.equals(path)) {
	        File oldFile = new File(path);
	        File newFile = new File(newFilePath);
	        // Any file already at the target is deleted first so the rename can take its name.
	        if(newFile.exists()) {
	            newFile.delete();
	        }
	        oldFile.renameTo(newFile);
	        
	        // The old cached name file is removed and readName writes a new one beside the renamed
	        // archive.
	        String oldConfigFilePath = ThemeEntry.toConfigPath(path);
	        File oldConfigFile = new File(oldConfigFilePath);
	        if(oldConfigFile.exists()) {
	        	oldConfigFile.delete();
	        }
	        String configPath = ThemeEntry.toConfigPath(newFilePath);
	        ThemeEntry.readName(newFilePath, configPath);
	    }
	    return newFilePath;	    
	}
	
	/**
	 * Returns the list index of the added theme, or -1 when it has no file path.
	 */
	public final int addTheme(ThemeEntry theme) {
		String filePath = renameByToken(theme.filePath);
		if(filePath == null) {
			return -1;
		}
		
		// The full load extracts the data and caches the name, so the entry is complete before it
		// is matched.
		theme.load(filePath, true);
		int index = getIndex(theme.name, theme.token);
		
		if(index >= 0) {
			ThemeEntry oldTheme = getTheme(index);
			// For a different file of the same theme, the old files are deleted; for the same path
			// the entry is only replaced in the list, since deleting would remove the files just
			// loaded.
			if(!theme.filePath.equals(oldTheme.filePath)) {
				removeTheme(index, true);
				themes.add(index, theme);
			} else {
				themes.set(index, theme);
			}
			return index;
		}
		// Unmatched themes go to the front, keeping the newest-first order from scan.
		index = 0;
		themes.add(index, theme);
		return index;
	}
	
	public final ThemeEntry getTheme(int index) {
		if(index < 0 || index >= themes.size()) {
			return null;
		}
		return themes.get(index);
	}
	
	public final int getCount( ) {
		return themes.size();
	}
	
	/**
	 * Searches from the end, so the highest matching index is returned. Tokens decide when both
	 * sides have one; otherwise the names must be equal, and a null name matches nothing.
	 */
	public final int getIndex(String name, String token) {
		for(int i=themes.size() - 1; i >= 0; ) {
			ThemeEntry theme = themes.get(i);
			if(token == null || theme.token == null) {
				if(name == null || !name.equals(theme.name)) {
					i--;
					continue;
				}
			} else {
				if(!token.equals(theme.token)) {
					i--;
					continue;
				}
			}
			return i;
		}
		return -1;
	}
	
	/**
	 * Returns the remaining count, or -1 for an index out of range.
	 */
	public final int removeTheme(int index, boolean isDeleteFiles) {
		if(index < 0 || index >= themes.size()) {
			return -1;
		}
		
		if(isDeleteFiles) {
			ThemeEntry theme = themes.get(index);
			File themeFile = new File(theme.filePath);
			if(themeFile.exists()) {
				themeFile.delete();
			}
			File baseEntryFile = new File(theme.basePath);
			if(baseEntryFile.exists()) {
				baseEntryFile.delete();
			}
			File configEntryFile = new File(theme.configPath);
			if(configEntryFile.exists()) {
				configEntryFile.delete();
			}
			// Deletes numbered files basePath+n for n from the page count down to 1.
			if(theme.pageFiles != null) {
				for(int i=theme.pageFiles.size(); i > 0; i--) {
					String path = theme.basePath + i;
					File dataEntryFile = new File(path);
					if(dataEntryFile.exists()) {
						dataEntryFile.delete();
					}
				}
			}
		}
		
		themes.remove(index);		
		return getCount();
	}
	
	/**
	 * Rebuilds the list from every file ending in the extension and returns how many were found; 0
	 * when there is no directory.
	 */
	public final int scan() {
		if(directory == null) {
			return 0;
		}
		String[] fileNames = new File(directory).list();
		// File.list returns null when the directory is missing or can't be listed.
		if(fileNames == null) {
			return 0;
		}
		
		List<Long> timeList = new ArrayList<Long>();
		List<ThemeEntry> newThemes = new ArrayList<ThemeEntry>();
		int count = 0;
		for(int i=0; i < fileNames.length; i++) {			
			if(fileNames[i].endsWith(extension)) {
				String path = directory + fileNames[i];
				ThemeEntry theme = new ThemeEntry(this.kind);
				theme.load(path, false);
				
				File themeFile = new File(theme.filePath);
				long lastModifiedTime = themeFile.lastModified();
				int index = 0;
				// Insertion sort on modification time, newest first. The walk skips entries at
				// least as new, so equal times keep listing order; times 5, 9, 7 end up as 9, 7,
				// 5.
				for(index=0;index < count;) {
					if(lastModifiedTime <= ((Long)timeList.get(index))) {
						index++;
						continue;
					}
					break;
				}
				timeList.add(index, Long.valueOf(lastModifiedTime));
				newThemes.add(index, theme);
				count++;
			} 
		}
		themes = newThemes;
		return count;
	}
}
