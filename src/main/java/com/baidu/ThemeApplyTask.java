/*
 * Applies a keyboard theme or skin on a worker thread, choosing the work by the ThemeEntry's kind.
 * The choices are: clearing the theme, pointing at a local theme folder, unzipping a downloaded
 * theme, restoring the default skin, or unpacking a theme archive into portrait and landscape
 * folders. execute blocks overlapping runs with a static flag, calls runByMode, and reports
 * success (code 0 or 8) through the callback, while getError keeps the exact code. Chosen paths
 * and tokens persist in shared preferences, ImeGlobals.featureFlags and token files under
 * ImeGlobals.libDir. parseTheme returns bit flags, so several failures combine.
 */
package com.baidu;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.ConfigStore;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ZipEntryReader;
import com.baidu.input.theme.ThemeRepository;
import com.baidu.input.theme.ThemeEntry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public final class ThemeApplyTask extends BaseWorkerTask {
	private int error = 0;
	private Context mContext;
	private ThemeEntry themeInfo;

	/**
	 * The flag is static and so shared by all instances. A task started while another is running
	 * reports 1 and changes nothing.
	 */
	private static boolean running2;

	public ThemeApplyTask(UiCallback2 callback_, ThemeEntry themeInfo,
			Context context) {
		super(callback_, 101);
		this.themeInfo = themeInfo;
		this.mContext = context;
	}

	/**
	 * parse theme
	 * 
	 * @param source theme to unpack
	 * @return 0:no error; 4:can't read the theme file; 8:version not supported or layouts incomplete;
	 *          16:zip file is invalid; 32:at least default.css should be provided.
	 * @throws java.io.IOException 
	 */
	private static int parseTheme(ThemeEntry source) throws IOException {
		// Bits are ORed into error_, and early returns keep bits already set. For example, a
		// version failure (8) followed by a missing default.css returns 40.
		int error_ = 0;
		byte[] custom = FileHelper.readFile(source.filePath, false);
		if (custom == null)
			return 4;
		String dir1 = FileHelper.resetDir(true, ResourceStrings2.fileNames[9]);
		String dir2 = FileHelper.resetDir(true, ResourceStrings2.fileNames[10]);
		new File(dir1 + ResourceStrings2.fileNames[24]).mkdirs();
		new File(dir2 + ResourceStrings2.fileNames[24]).mkdirs();

		ZipEntryReader reader = new ZipEntryReader();
		reader.source = new ByteArrayInputStream(custom);
		if (!reader.ready()) {
			reader.clean();
			return 16;
		}

		// Index 4 of the parsed properties must contain an "a" (case-insensitive) and index 3 must
		// parse to at most 1; otherwise bit 8 is set. A non-numeric index 3 counts as 0 and
		// passes.
		String infoFile = ResourceStrings2.appendSuffix(ResourceStrings2.fileNames[23],(byte)6);
		String[] info = new String [5];
		reader.findEntry(infoFile);
		FileHelper.parseProperties(reader.data, info);
		/*version check*/
		if (info[4] != null && info[4].toLowerCase().contains("a")) {
			Integer ver = 0;
			try {
				ver = Integer.parseInt(info[3]);
			}
			catch (NumberFormatException ignore) {
			}
			if (ver > 1) error_ |= 8;
		}
		else {
			error_ |= 8;
		}

		if(!reader.ready()) {
			reader.clean();
			return error_ | 16;
		}
		ArrayList<String> paths = new ArrayList<String>();
		ArrayList<Integer> resolutions = new ArrayList<Integer>();
		String path;
		// Directory entries whose name before the trailing separator is all digits become
		// candidate resolutions: "720/" gives 720, while "720/port/" or "hd/" give 0 and are
		// dropped. Every other entry is kept with a leading separator added.
		for (path = reader.nextEntryName(); path != null; path = reader.nextEntryName()) {
			if (path.endsWith(File.separator)) {
				char[] item = path.toCharArray();
				int sum = 0;
				int len = item.length - 1;
				for(int i = 0; i < len; i++) {
					if (item[i] < '0' || item[i] > '9') {
						sum = 0;
						break;
					}
					sum = sum * 10 + (item[i] - '0');
				}
				if (sum > 0) {
					resolutions.add(sum);
				}
				continue;
			}
			paths.add(File.separator + path);
		}
		/*version check again*/
		if (info[4] != null && info[4].toLowerCase().contains("a")) {
			Integer ver = 0;
			try {
				ver = Integer.parseInt(info[3]);
			}
			catch (NumberFormatException ignore) {
			}
			if (ver > 1) error_ |= 8;
		}
		else {
			error_ |= 8;
		}
		/*get the closest resolution*/
		int preference = 10000;
		int resolution = 0;
		// Picks the resolution nearest ImeGlobals.keyPosX. Because the scan runs backwards with a
		// strict comparison, a tie goes to the folder listed later. With keyPosX 700 and folders
		// 480 and 720, the distances are 220 and 20, so 720 wins. With no numeric folder,
		// resolution stays 0.
		for(int i = resolutions.size() - 1; i >= 0; i--) {
			int v = Math.abs(ImeGlobals.keyPosX - resolutions.get(i));
			if (v < preference) {
				preference = v;
				resolution = resolutions.get(i);
			}
		}
		// start to check theme completion
		// folders are searched from the most specific one:
		// resolution + orientation, resolution, orientation, root
		final String pres = File.separator + String.valueOf(resolution) + File.separator;
		// Each array runs from most to least specific folder, so the first match for a file name
		// wins. For 720, the portrait order is /720/port/, /720/, /port/, /.
		final String[] portPath = {pres + "port/", pres, File.separator + "port/", File.separator};
		final String[] landPath = {pres + "land/", pres, File.separator + "land/", File.separator};
		final String[] portResPath = {pres + "port/res/", pres + "res/", File.separator + "port/res/", File.separator + "res/"};
		final String[] landResPath = {pres + "land/res/", pres + "res/", File.separator + "land/res/", File.separator + "res/"};
		ArrayList<String> files1 = new ArrayList<String>();/*port*/
		ArrayList<String> names1 = new ArrayList<String>();/*port*/
		ArrayList<String> names2 = new ArrayList<String>();/*land*/
		ArrayList<String> files2 = new ArrayList<String>();/*land*/
		ArrayList<String> rnames1 = new ArrayList<String>();/*res for port*/
		ArrayList<String> rfiles1 = new ArrayList<String>();/*res for port*/
		ArrayList<String> rnames2 = new ArrayList<String>();/*res for land*/
		ArrayList<String> rfiles2 = new ArrayList<String>();/*res for land*/
		// A path matches only when it lies directly in the folder, because its last separator must
		// end the prefix. So /720/port/res/a.png matches /720/port/res/ but not /720/port/. names1
		// blocks less specific copies of a base name already taken, and files1 keeps the chosen
		// full path.
		for(int j = 0; j < portPath.length; j++) {
			for (int i = 0; i < paths.size(); i++) {
				path = paths.get(i);
				if (!path.startsWith(portPath[j]) || path.lastIndexOf(File.separator) != portPath[j].length() - 1) {
					continue;
				}
				path = path.substring(path.lastIndexOf(File.separator) + 1);
				if (!names1.contains(path)) {
					names1.add(path);
					files1.add(paths.get(i));
				}
			}
		}
		// The same selection is made for landscape files.
		for (int j = 0; j < landPath.length; j++) {
			for (int i = 0; i < paths.size(); i++) {
				path = paths.get(i);
				if (!path.startsWith(landPath[j]) || path.lastIndexOf(File.separator) != landPath[j].length() - 1) {
					continue;
				}
				path = path.substring(path.lastIndexOf(File.separator) + 1);
				if (!names2.contains(path)) {
					names2.add(path);
					files2.add(paths.get(i));
				}
			}
		}
		// The same selection is made for portrait res files.
		for (int j = 0; j < portResPath.length; j++) {
			for (int i = 0; i < paths.size(); i++) {
				path = paths.get(i);
				if (!path.startsWith(portResPath[j]) || path.lastIndexOf(File.separator) != portResPath[j].length() - 1) {
					continue;
				}
				path = path.substring(path.lastIndexOf(File.separator) + 1);
				if (!rnames1.contains(path)) {
					rnames1.add(path);
					rfiles1.add(paths.get(i));
				}
			}
		}
		// The same selection is made for landscape res files.
		for (int j = 0; j < landResPath.length; j++) {
			for (int i = 0; i < paths.size(); i++) {
				path = paths.get(i);
				if (!path.startsWith(landResPath[j]) || path.lastIndexOf(File.separator) != landResPath[j].length() - 1) {
					continue;
				}
				path = path.substring(path.lastIndexOf(File.separator) + 1);
				if (!rnames2.contains(path)) {
					rnames2.add(path);
					rfiles2.add(paths.get(i));
				}
			}
		}

		// default.css must appear among the portrait, landscape or portrait res files; otherwise
		// 32 is added to any bits already set.
		if(!names2.contains("default.css") && !names1.contains("default.css") && !rnames1.contains("default.css")) {
			reader.clean();
			return error_ | 32;
		}

		if(!reader.ready()) {
			reader.clean();
			return error_ | 16;
		}
		String name;
		byte[] fileBytes; 
		int loadedCount = 0;
		int portLoadCount = 0;
		int landLoadCount = 0;
		// An entry is written only if its full path was selected above. It is then removed from
		// the list, so a repeated path is written once. Files are stored by base name, which
		// flattens folders into dir1, dir2 or their fileNames[24] subfolders.
		for(path = reader.readNextEntry(); path != null; path=reader.readNextEntry()) {
			fileBytes = reader.data;
			path = File.separator + path;
			name = path.substring(path.lastIndexOf(File.separator) + 1);
			// gen.ini is counted wherever it sits in the archive, selected or not.
			if (name.equals("gen.ini")) loadedCount++;

			if (files1.contains(path)) {
				files1.remove(path);
				FileHelper.writeFile(dir1 + name, fileBytes);
				if(name.endsWith(ResourceStrings2.suffixes[3]))
					portLoadCount++;
			}
			if (files2.contains(path)) {
				files2.remove(path);
				FileHelper.writeFile(dir2 + name, fileBytes);
				if(name.endsWith(ResourceStrings2.suffixes[3]))
					landLoadCount++;				
			}			
			
			if(rfiles1.contains(path)) {
				rfiles1.remove(path);
				FileHelper.writeFile(dir1 + ResourceStrings2.fileNames[24] + name, fileBytes);
			}
			if(rfiles2.contains(path)) {
				rfiles2.remove(path);
				FileHelper.writeFile(dir2 + ResourceStrings2.fileNames[24] + name, fileBytes);
			}			
			
		}
		// A complete theme needs a gen.ini and more than 15 selected files ending in suffixes[3]
		// for each orientation, so exactly 15 portrait files still fails. Failure adds bit 8, and
		// a bare 8 still counts as success in installTheme and execute.
		if (loadedCount == 0 || portLoadCount <= 15 || landLoadCount <= 15) {
			reader.clean();
			return error_ | 8;
		}
		reader.clean();
		return error_;
	}

	/**
	 * Saves the path under selectSavePath and the mode byte in featureFlags slot 33, creating
	 * featureFlags if it is null. theme.token is then written with the token, or deleted when the
	 * token is null.
	 */
	private final void saveThemePath(String name, byte mode, String token) {
		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", 0);
		if (prefs != null) {
			SharedPreferences.Editor pref = prefs.edit();
			if (pref != null) {
				pref.putString("selectSavePath", name);
				pref.commit();
			}
		}

		if (ImeGlobals.featureFlags == null)
			ImeGlobals.featureFlags = new ConfigStore(false);
		ImeGlobals.featureFlags.writeByte(33, mode);
		ImeGlobals.featureFlags.flush(true);
		String token_path = ImeGlobals.libDir + "theme.token";
		if (token==null) {
			FileHelper.delete(token_path);
		} else {
			FileHelper.writeFile(token_path, token.getBytes());
		}
	}

	/**
	 * Records the skin path and display name, reapplies the screen config, reloads settings, drops
	 * cached key maps and reloads skin 0. skin.token follows the token the same way theme.token
	 * does. If preferences are unavailable, nothing else happens.
	 */
	private final void saveSkinSettings(String name, String showText, String token) {
		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", 0);
		if (prefs == null) return;

		SharedPreferences.Editor pref = prefs.edit();
		pref.putString("SKT1", name);
		pref.putString("SKT1_name", showText);
		pref.commit();
		
		DeviceEnv.applyScreenConfig(mContext.getResources());
		ImeSettings.loadPreferences(mContext, true);
		
		if (ImeGlobals.imeService != null) ImeGlobals.imeService.cleanKeyMaps(true);
		SkinTheme.setSkin((byte)0, true);
		String token_path = ImeGlobals.libDir + "skin.token";
		if (token==null) {
			FileHelper.delete(token_path);
		} else {
			FileHelper.writeFile(token_path, token.getBytes());
		}
	}

	/**
	 * when theme changed, store whether the applied theme carries the null token.
	 * @param error result of the theme installation
	 */
	private void refreshKeyboardState(int error) {
		// True only for a successful install (0 or 8) whose token equals ImeGlobals.nullTag.
		boolean state = (error == 0 || error == 8) && this.themeInfo.token != null && this.themeInfo.token.equals(ImeGlobals.nullTag);
		ImeGlobals.featureFlags.writeBoolean(42,state);
	}

	/**
	 * reset to skin select
	 */
	private byte resetTheme(){
		// Clears the saved path and token, sets mode 0, and resets the fileNames[31] directory
		// that downloaded themes unzip into.
		saveThemePath(null, (byte)0, null);
		FileHelper.resetDir(false,ResourceStrings2.fileNames[31]);
		return 0;
	}

	/**
	 * apply local theme
	 * @return error code
	 */
	private byte applyLocalTheme(){
		File file = new File(themeInfo.basePath);
		if(file.exists()){
			saveThemePath(themeInfo.basePath, (byte)1, null);
			return 0;
		}else{
			resetTheme();
			return 4;
		}
	}

	/**
	 * apply downloaded theme
	 * @return error code
	 */
	private byte applyDownloadedTheme(){
		// The old token is deleted first, so a later failure leaves none. A rename failure returns
		// 4 and an unzip failure returns 16.
		FileHelper.delete(ImeGlobals.libDir+"theme.token");
		String newfile = ThemeRepository.renameByToken(themeInfo.filePath);
		if (newfile == null) return 4;
		themeInfo.load(newfile, true);
		String destDir = FileHelper.resetDir(true, ResourceStrings2.fileNames[31]);
		if (!FileHelper.unzip(themeInfo.filePath, destDir)) return 16;
		saveThemePath(themeInfo.basePath, themeInfo.kind, themeInfo.token);
		return 0;
	}

	/**
	 * reset to default
	 * @return error code
	 */
	private final byte applyDefaultSkin() {
		String name = mContext.getString(R.string.default_skin);
		saveSkinSettings(name, name, null);
		FileHelper.resetDir(false, ResourceStrings2.fileNames[9]);
		FileHelper.resetDir(false, ResourceStrings2.fileNames[10]);
		return 0;
	}
	
	private int installTheme() throws IOException {
		// A parse result of 0 or 8 installs the skin; any other result restores the default.
		String newfile=ThemeRepository.renameByToken(themeInfo.filePath);
		if (newfile == null) {
			return 4;
		}
		themeInfo.load(newfile, true);
		int error_ = parseTheme(themeInfo);
		if (error_ == 0 || error_ == 8) {
			saveSkinSettings(themeInfo.filePath, themeInfo.name, themeInfo.token);
		}
		else {
			applyDefaultSkin();
		}
		return error_;
	}

	/**
	 * get error info
	 * @return error code of the last run
	 */
	public int getError() {
		return this.error;
	}

	/**
	 * Kind 0 clears the theme, 1 applies a local folder, 2 a downloaded archive, and 3 the default
	 * skin. Kind 4 clears the theme and applies the default before parsing, so a failed parse
	 * leaves the default in place; only kind 4 updates featureFlags slot 42. Any other kind
	 * returns 2.
	 */
	public final int runByMode() throws IOException {
		int errCode;
		final ThemeEntry themeInfo = this.themeInfo;
		switch(themeInfo.kind) {
		case 0 : errCode = resetTheme(); break;
		case 1 : errCode = applyLocalTheme(); break;
		case 2 : resetTheme();errCode = applyDownloadedTheme();break;
		case 3 : resetTheme();errCode = applyDefaultSkin();break;
		case 4 : resetTheme();applyDefaultSkin();errCode = installTheme();
		refreshKeyboardState(errCode);
		break;
		default : errCode = 2; 
		}
		return errCode;
	}

	@Override
	protected final void execute() {
		int errCode;
		final ThemeEntry themeInfo = this.themeInfo;
		// Code 2 means missing input, and code 1 means another apply is running.
		if (themeInfo == null || mContext == null) {
			errCode = 2;
		}
		else {
			if (running2) {
				errCode = 1;
			}
			else {
				// If runByMode throws an Exception, the catch swallows it and 64 remains. The
				// running flag and ImeGlobals state below are restored in that case too.
				errCode = 64;
				ImeGlobals.gramIndex++;
				running2 = true;
			try { 
                errCode = runByMode();
			} catch(Exception e) {}
				running2 = false;
				ImeGlobals.sortMode |= 4;
				ImeGlobals.isAutoCorrect = true;
				ImeGlobals.isKeySoundOn = true;
				ImeGlobals.gramIndex--;
			}
		}
		// The callback gets 1 for codes 0 and 8, and 0 otherwise.
		boolean success = errCode == 0 || errCode == 8;
		this.error = errCode;
		if (callback != null) callback.toUI(taskType, success ? 1 : 0);
	}

}
