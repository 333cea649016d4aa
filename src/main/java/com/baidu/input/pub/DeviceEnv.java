/*
 * Gathers device, network and screen facts into ImeGlobals fields at startup and builds the
 * statistics query string. Later steps read the globals the init methods fill: initAppInfo creates
 * featureFlags and sets the version name, initDirectories sets libDir, and applyScreenConfig sets
 * the screen size and SDK level, all of which buildStatParams needs. The generated request id is
 * kept in featureFlags so it stays the same across runs. reportDailyUsage uses featureFlags to
 * send at most one stat request per day for each slot, and the MD5 helpers turn digest bytes into
 * uppercase hex.
 */
package com.baidu.input.pub;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import solvavo.DeviceUtils;

import com.baidu.DeviceIdUtils;
import com.baidu.Md5Utils;
import com.baidu.StatLogRequest;
import com.baidu.input.R;
import com.baidu.util.Base64Encoder;
import com.baidu.util.NetworkUtils;

import java.io.File;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Random;
import java.util.TimeZone;

public final class DeviceEnv extends NetworkUtils
{

	/**
	 * Lowercase network names read once from the "ap" list; the index of a matching name becomes
	 * the platform code in initPlatform.
	 */
	public static String platformNames[];
	// channel, reversed device id, request id and model name, filled by buildStatParams
	public static String[] statParams;

	/**
	 * Hashes the bytes of s in the platform default charset.
	 */
	public static final char[] md5HexOfString( String s )
	{
		return md5Hex( s.getBytes( ) );
	}

	/**
	 * Returns the 32 uppercase hex characters of the MD5 digest, two per byte, or null if the
	 * digest can't be made; a digest byte 0x0B gives "0B" and 0xA5 gives "A5".
	 */
	public static final char[] md5Hex( byte[] ary )
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance( "MD5" );
			md.update( ary );
			ary = md.digest( );
			int j = ary.length;
			char str[] = new char[j * 2];
			int k = 0;
			for ( int i = 0; i < j; i++ )
			{
				byte byte0 = ary[i];
				int t = byte0 & 0xff;
				// Values below 16 have no high nibble, so a leading '0' keeps each byte at exactly
				// two characters.
				if ( t < 16 )
				{
					str[k++] = '0';
					str[k++] = toHexChar( t );
				}
				else
				{
					str[k++] = toHexChar( t >> 4 );
					str[k++] = toHexChar( t & 0xf );
				}
			}
			return str;
		}
		catch ( Exception e )
		{
		}
		return null;
	}

	/**
	 * Maps 0 to 9 onto '0' to '9' and 10 to 15 onto 'A' to 'F'.
	 */
	private static final char toHexChar( int i )
	{
		if ( i < 10 )
			return ( char ) ( i + 48 );
		else
			return ( char ) ( 65 + ( i - 10 ) );
	}

	/**
	 * Stores the network type, then keeps a proxy only for types 1 and 2 when isDirectNetwork
	 * returns false; otherwise the proxy host is cleared and the port set to 0.
	 */
	public static final void initNetwork( Context context )
	{
		ImeGlobals.upgradeStatus = getNetworkType( context );
		// isDirectNetwork runs only for types 1 and 2 and fills proxy_ip and proxy_port as a side
		// effect, so the clearing below undoes them whenever it returns true.
		if ( ( ImeGlobals.upgradeStatus <= 0 || ImeGlobals.upgradeStatus >= 3 )
				|| isDirectNetwork( context,
						( ( ConnectivityManager ) context
								.getSystemService( Context.CONNECTIVITY_SERVICE ) )
								.getActiveNetworkInfo( ) ) )
		{
			ImeGlobals.proxy_ip = null;
			ImeGlobals.proxy_port = 0;
		}
	}

	/**
	 * Returns false when traffic should go through ImeGlobals.proxy_ip and proxy_port. The platform
	 * default proxy is read first, and then the APN name in the extra info decides.
	 */
	private static boolean isDirectNetwork( Context context, NetworkInfo info )
	{
		if ( info == null || info.getExtraInfo( ) == null )
			return true;
		ImeGlobals.proxy_ip = Proxy.getDefaultHost( );
		ImeGlobals.proxy_port = Proxy.getDefaultPort( );
		String extraInfo = info.getExtraInfo( ).toLowerCase( );
		if ( extraInfo != null )
		{
			// APN names starting with a wap prefix go through the platform default host on port
			// 80, and names with a net prefix connect directly.
			if ( extraInfo.startsWith( "cmwap" )
					|| extraInfo.startsWith( "uniwap" )
					|| extraInfo.startsWith( "3gwap" )
					|| extraInfo.startsWith( "ctwap" ) )
			{
				ImeGlobals.proxy_port = 80;
				return false;
			}
			if ( extraInfo.startsWith( "cmnet" )
					|| extraInfo.startsWith( "uninet" )
					|| extraInfo.startsWith( "ctnet" )
					|| extraInfo.startsWith( "3gnet" ) )
				return true;
		}
		// For other APNs, any non-empty default host means a proxy; port 80 is forced for two
		// fixed hosts, and otherwise the platform default port stays.
		if ( ImeGlobals.proxy_ip != null && ImeGlobals.proxy_ip.length( ) > 0 )
		{
			if ( "10.0.0.172".equals( ImeGlobals.proxy_ip.trim( ) ) )
			{
				ImeGlobals.proxy_port = 80;
				return false;
			}
			if ( "10.0.0.200".equals( ImeGlobals.proxy_ip.trim( ) ) )
				ImeGlobals.proxy_port = 80;
			return false;
		}
		return true;
	}

	/**
	 * Picks a platform code by matching the lowercase network name against platformNames; 12 is
	 * kept when the name is empty or unmatched, or when the lookup throws.
	 */
	public static final void initPlatform( Context context )
	{
		byte phonecode = 12;
		try
		{
			String networkName = getNetworkName( context );
			if ( networkName != null && networkName.length( ) > 0 )
			{
				networkName = networkName.toLowerCase( );
				if ( platformNames == null )
					platformNames = FileHelper.readStringList( context, "ap" );
				// The first match wins, so a name listed twice maps to its lower index.
				for ( byte i = 0; i < platformNames.length; i++ )
				{
					if ( networkName.equals( platformNames[i] ) )
					{
						phonecode = i;
						break;
					}
				}
			}
		}
		catch ( Exception e )
		{
		}
		// Only codes 1, 4, 8 and 9 count as a full keyboard.
		ImeGlobals.isFullKeyboard = ( phonecode == 1 || phonecode == 4
				|| phonecode == 8 || phonecode == 9 );
		ImeGlobals.resetStatus = phonecode;
	}

	/**
	 * Copies the version code, the version name and a package name string into ImeGlobals, then
	 * resets featureFlags using the version name.
	 */
	public static final void initAppInfo( Context context )
	{
		try
		{
			PackageInfo pInfo = context.getPackageManager( ).getPackageInfo(
					context.getPackageName( ), 0 );
			ImeGlobals.pendingCode = pInfo.versionCode;
			// If the package lookup throws, fontPath keeps its earlier value, which
			// resetToDefaults and buildStatParams then use.
			ImeGlobals.fontPath = pInfo.versionName;
			ImeGlobals.skinPath = context.getString( R.string.package_name );
		}
		catch ( Exception e )
		{
		}
		// Must run before getStableDeviceId and buildStatParams, which read and write
		// ImeGlobals.featureFlags.
		if ( ImeGlobals.featureFlags == null )
			ImeGlobals.featureFlags = new ConfigStore( false );
		ImeGlobals.featureFlags.resetToDefaults( ImeGlobals.fontPath, context );
	}

	/**
	 * Points libDir and dataDir at the app's files and cache directories with a trailing slash,
	 * then creates a base directory and a tree of subdirectories under it.
	 */
	public static final void initDirectories( Context context )
	{
		ImeGlobals.libDir = context.getFilesDir( ).getPath( ) + '/';
		ImeGlobals.dataDir = context.getCacheDir( ).getPath( ) + '/';
		try
		{
			// The double-pinyin tables resetSysState hands the engine: the picked scheme, the user's own.
			ImeGlobals.lastCommit = ImeGlobals.libDir + ResourceStrings2.pathTable[2];
			ImeGlobals.lastComposition = ImeGlobals.libDir + ResourceStrings2.pathTable[3];
			File dir = new File( ResourceStrings2.fileNames[7] );
			boolean exists = dir.exists( );
			// isInitDone depends only on this base directory; a failed mkdir for any subdirectory
			// below is ignored.
			if ( exists == false )
				exists = dir.mkdir( );
			if ( exists )
			{
				dir = new File( ResourceStrings2.fileNames[8] );
				if ( dir.exists( ) == false )
					dir.mkdir( );
				dir = new File( ResourceStrings2.fileNames[8]
						+ ResourceStrings2.fileNames[25] );
				if ( dir.exists( ) == false )
					dir.mkdir( );
				dir = new File( ResourceStrings2.fileNames[8]
						+ ResourceStrings2.fileNames[11] );
				if ( dir.exists( ) == false )
					dir.mkdir( );
				dir = new File( ResourceStrings2.fileNames[8]
						+ ResourceStrings2.fileNames[31] );
				if ( dir.exists( ) == false )
					dir.mkdir( );
				dir = new File( ResourceStrings2.fileNames[8]
						+ ResourceStrings2.fileNames[60] );
				if ( dir.exists( ) == false )
					dir.mkdir( );
				dir = new File( ResourceStrings2.fileNames[8]
						+ ResourceStrings2.fileNames[64] );
				if ( dir.exists( ) == false )
					dir.mkdir( );
				ImeGlobals.isInitDone = true;
			}
			else
			{
				ImeGlobals.isInitDone = false;
			}
		}
		catch ( Exception e )
		{
			ImeGlobals.isInitDone = false;
		}
	}

	// falls back to a generated id when the device id is missing or made of one repeated char
	public static final String getStableDeviceId( Context context )
	{
		// isUpdating ends true only when the telephony id has at least two characters, even if
		// that id is then replaced.
		ImeGlobals.isUpdating = false;
		String androidId = null;
		TelephonyManager tmManager = ( TelephonyManager ) context
				.getSystemService( Context.TELEPHONY_SERVICE );
		if ( tmManager != null )
		{
			androidId = tmManager.getDeviceId( );
			if ( androidId != null && androidId.length( ) >= 2 )
			{
				int length = androidId.length( );
				boolean pass = true;
				char c = androidId.charAt( 0 );
				// Compares every char with the first, so an id such as "0000" keeps pass true and
				// is swapped for the generated id.
				for ( int i = 1; i < length; i++ )
				{
					if ( c != androidId.charAt( i ) )
					{
						pass = false;
						break;
					}
				}
				if ( pass )
					androidId = generateRequestId( );
				ImeGlobals.isUpdating = true;
			}
			else
			{
				androidId = generateRequestId( );
			}
		}
		else
		{
			androidId = generateRequestId( );
		}
		return androidId;
	}

	private static final String generateRequestId( )
	{
		byte byteId[] = new byte[10];

		// The flag at featureFlags byte 8 marks that an id was already generated. Its ten digits live
		// at bytes 9 to 18, so later calls return the same value. ImeGlobals.featureFlags must already
		// exist, which initAppInfo ensures.
		byte x = ImeGlobals.featureFlags.readByte( 8 );

		if ( x == 0 )
		{
			// first run after installation
			String hexTime = Long.toHexString( System.currentTimeMillis( ) )
					.toUpperCase( );
			int hexLength = hexTime.length( );
			// Padding to at least seven characters keeps the reads below inside the string: they
			// walk back from the last index and forward from index 2, and at the shortest length
			// they meet at index 6. Each padding char is '0' ORed with a digit from 0 to 9, which
			// gives '0' to '9'.
			if ( hexLength < 7 )
			{
				Random rand = new Random( );
				for ( ; hexLength < 7; hexLength++ )
					hexTime = hexTime + ( char ) ( '0' | ( byte ) rand
							.nextInt( 10 ) );
			}
			byte startIndex = 0;
			hexLength--;
			byte hl = 2;
			// Interleaves characters taken backward from the end with characters taken forward
			// from index 2; "18F3A2B4C5D" gives D,F,5,3,C,A,4,2,B,B.
			for ( byte i = 0; i < 5; i++ )
			{
				byteId[startIndex] = ( byte ) hexTime.charAt( hexLength-- );
				byteId[startIndex + 1] = ( byte ) hexTime.charAt( hl++ );
				startIndex += 2;
			}
			ImeGlobals.featureFlags.writeByte( 8, 1 );
			for ( byte i = 0; i < 10; i++ )
			{
				// Hex letters are folded to digits by keeping their low three bits: 'D' (0x44)
				// becomes '4' and 'A' becomes '1', so the example above gives "4653314222".
				if ( byteId[i] < '0' || byteId[i] > '9' )
				{
					byteId[i] &= 7;
					byteId[i] |= '0';
				}
				ImeGlobals.featureFlags.writeByte( i + 9, byteId[i] );
			}
		}
		else
		{
			// Later calls rebuild the same ten characters from bytes 9 to 18.
			int index = 9;
			for ( byte i = 0; i < 10; i++ )
			{
				byteId[i] = ImeGlobals.featureFlags.readByte( index++ );
			}
		}
		return new String( byteId );

	}

	/**
	 * Needs ImeGlobals.fontPath, libDir, keyPosX, keyPosY and lastKeyCode set beforehand by initAppInfo,
	 * initDirectories and applyScreenConfig.
	 */
	public static final void buildStatParams( Context context )
	{
		int colon;
		String temp[] = new String[13];
		// cloudUrl caches the device id from DeviceIdUtils; on failure it stays null and is tried
		// again on the next call.
		if ( ImeGlobals.cloudUrl == null )
		{
			try
			{
				ImeGlobals.cloudUrl = DeviceIdUtils.getDeviceID( context );
			}
			catch ( Exception e )
			{
				ImeGlobals.cloudUrl = null;
			}
		}
		// pendingText takes the "platcode" meta-data value once, and it becomes the fifth ua
		// field.
		if ( ImeGlobals.pendingText == null )
		{
			try
			{
				ImeGlobals.pendingText = context
						.getPackageManager( )
						.getApplicationInfo( context.getPackageName( ),
								PackageManager.GET_META_DATA ).metaData
						.getString( "platcode" );
			}
			catch ( PackageManager.NameNotFoundException e )
			{
			}
		}

		// temp slots by index: 0 and 1 screen width and height, 2 the model and later the CUID, 3
		// version, 4 platform code, 5 reversed device id, 6 from, 7 request id, 8 CUID, 9 cfrom,
		// 10 OS release, 11 and 12 engine versions.
		temp[0] = String.valueOf( ImeGlobals.keyPosX );
		temp[1] = String.valueOf( ImeGlobals.keyPosY );
		// platform code
		temp[4] = ImeGlobals.pendingText;
		// model name
		temp[2] = Build.MODEL + '-' + Build.DEVICE;
		// Spaces, underscores and slashes become dashes, so "Model X" and "dev_1" give
		// "Model-X-dev-1"; underscores matter because buildRequestUrl joins the ua fields with
		// '_'.
		temp[2] = temp[2].replace( ' ', '-' );
		temp[2] = temp[2].replace( '_', '-' );
		temp[2] = temp[2].replace( '/', '-' );
		// version name up to the first space
		colon = ImeGlobals.fontPath.indexOf( ' ' );
		// Without a space the whole version name is used; "5.2.1 beta" gives "5.2.1", which the
		// dot replacement turns into "5-2-1".
		if ( colon < 0 )
			colon = ImeGlobals.fontPath.length( );
		temp[3] = ImeGlobals.fontPath.substring( 0, colon );
		temp[3] = temp[3].replace( '.', '-' );
		temp[5] = getStableDeviceId( context );

		if ( temp[5] != null )
		{
			// The id is stored reversed, so "12345" becomes "54321".
			colon = temp[5].length( );
			StringBuilder sb = new StringBuilder( );
			for ( int i = colon - 1; i >= 0; i-- )
			{
				sb.append( temp[5].charAt( i ) );
			}
			temp[5] = sb.toString( );
		}
		// After the first run, generateRequestId returns the id saved in featureFlags, so rid is
		// the same on every call.
		temp[7] = generateRequestId( );
		byte buffer[] = null;
		// The from value is read from libDir first and falls back to the bundled asset; it stays
		// null if neither exists.
		buffer = FileHelper.readFile(
				ImeGlobals.libDir + ResourceStrings2.fileNames[48], false );
		if ( buffer == null )
			buffer = FileHelper.readAsset( context,
					ResourceStrings2.fileNames[48] );
		if ( buffer != null )
		{
			temp[6] = ( new String( buffer ).trim( ) );
			temp[6] = URLEncoder.encode( temp[6] );
		}
		// cfrom comes from its own file in libDir and otherwise copies from.
		buffer = FileHelper.readFile(
				ImeGlobals.libDir + ResourceStrings2.fileNames[28], false );
		if ( buffer == null )
			temp[9] = temp[6];
		else
		{
			temp[9] = ( new String( buffer ).trim( ) );
			temp[9] = URLEncoder.encode( temp[9] );
		}

		temp[10] = Build.VERSION.RELEASE.replace( '_', '-' );

		// Both engine versions are 0 when ImeGlobals.core isn't loaded yet.
		if ( ImeGlobals.core != null )
		{
			temp[11] = String.valueOf( ImeGlobals.core.PlGetCoreVersion( ) );
			temp[12] = String.valueOf( ImeGlobals.core.PlCellGetSysVER( ) );
		}
		else
		{
			temp[11] = String.valueOf( 0 );
			temp[12] = String.valueOf( 0 );
		}
		statParams = new String[4];
		statParams[0] = temp[9];
		statParams[1] = temp[5];
		statParams[2] = temp[7];

		// The model is cut to its first 10 characters: "Model-X-dev-1" becomes "Model-X-de".
		if ( temp[2].length( ) > 10 )
		{
			statParams[3] = temp[2].substring( 0, 10 );
		}
		else
		{
			statParams[3] = temp[2];
		}

		// Slot 2 is overwritten only after statParams has kept the model, so the ua field carries
		// the URL-encoded CUID instead of the model.
		temp[2] = URLEncoder.encode( getCUID( context ) );
		temp[8] = URLEncoder.encode( getCUID( context ) );
		buildRequestUrl( temp );
	}

	/**
	 * Joins the MD5 of a fixed package prefix plus the Android id with the reversed IMEI,
	 * separated by '|'.
	 */
	static String getCUID( Context context )
	{
		StringBuilder cuid = new StringBuilder( );
		String androidID = DeviceIdUtils.getAndroidId( context );
		String pkgName = "com.baidu";
		String md5 = Md5Utils.toMd5( ( pkgName + androidID ).getBytes( ), true );
		cuid.append( md5 );
		TelephonyManager tm = ( TelephonyManager ) context
				.getSystemService( Context.TELEPHONY_SERVICE );
		String imei = DeviceIdUtils.getIMEI( context );
		StringBuffer imeiBuffer = new StringBuffer( imei );
		cuid.append( "|" ).append( imeiBuffer.reverse( ).toString( ) );
		return cuid.toString( );
	}

	// builds the stat query string
	private static final void buildRequestUrl( String[] str )
	{
		StringBuilder sb = new StringBuilder( );
		// When B64GetVersion reports a value above 0, env and cen parameters lead the query.
		if ( Base64Encoder.B64GetVersion( ) > 0 )
			sb.append( "env=2&cen=ua_cuid_uc&" );
		// The result goes to ImeGlobals.lastInput. ua encodes "bd_" followed by width, height,
		// slot 2, version and platform code joined by '_'. uc encodes the SDK level, OS release,
		// both engine versions and the version code. from and cfrom were URL-encoded earlier and
		// rid holds digits only, so they are appended as they are.
		ImeGlobals.lastInput = sb.append( "ua" ).append( '=' )
				.append( Base64Encoder.B64Encode( "bd_" + str[0] + '_' + str[1]
						+ '_' + str[2] + '_' + str[3] + '_' + str[4], "UTF-8" ) )
				.append( '&' )
				.append( "uc" ).append( '=' )
				.append( Base64Encoder.B64Encode( ImeGlobals.lastKeyCode + "_" + str[10]
						+ "_" + str[11] + "_" + str[12] + "_" + ImeGlobals.pendingCode,
						"UTF-8" ) )
				.append( '&' )
				.append( "cuid" ).append( '=' )
				.append( Base64Encoder.B64Encode( str[8], "UTF-8" ) ).append( '&' )
				.append( "cfrom" ).append( '=' ).append( str[9] ).append( '&' )
				.append( "from" ).append( '=' ).append( str[6] ).append( '&' )
				.append( "rid" ).append( '=' ).append( str[7] )
				.toString( );
	}

	/**
	 * Either side under 150 makes the size small, so 150x200 is not small but 149x400 is.
	 */
	public static final boolean isSmallDimension( int width, int height )
	{
		return ( width < 150 || height < 150 );
	}

	/**
	 * Maps a pixel length to a scale step; applyScreenConfig passes true for the width in portrait
	 * and for the height in landscape. With false, 430 or less gives 0.75, 500 gives 1.25 and 1920
	 * gives 4; with true, 240 or less gives 0.75 and 1080 gives 3.3.
	 */
	public static final float getDensityScale( int ratio, boolean isGreater )
	{
		if ( !isGreater )
		{
			return ( ratio > 430 ) ? ( ( ratio <= 480 ) ? 1F
					: ( ratio <= 640 ) ? 1.25F : ( ratio < 960 ) ? 1.5F
							: ( ratio <= 1024 ) ? 2F : ( ratio <= 1280 ) ? 2.5F
									: ( ratio < 1600 ) ? 3F : ( ratio < 1920 ) ? 3.5F
											: 4F )
					: 0.75F;
		}
		else
		{
			return ( ratio > 240 ) ? ( ( ratio < 360 ) ? 1F : ( ratio < 480 ) ? 1.2F
					: ( ratio < 600 ) ? 1.5F : ( ratio < 720 ) ? 2F : ( ratio < 800 ) ? 2.25F
							: ( ratio < 960 ) ? 2.5F : ( ratio < 1080 ) ? 3F
									: ( ratio < 1152 ) ? 3.3F : ( ratio < 1280 ) ? 3.6F
											: 4F )
					: 0.75F;
		}
	}

	public static final void applyScreenConfig( Resources m )
	{
		Configuration c = m.getConfiguration( );
		ImeGlobals.isLocked = c.orientation == Configuration.ORIENTATION_PORTRAIT;
		ImeGlobals.emojiPath = ImeGlobals.getLanguageTag( c.locale.getLanguage( ) );
		if ( !DeviceUtils.isRk30sdkDevice( ) )
		{
			if ( !DeviceUtils.isInBlacklistA( ) )
			{
				byte x;
				// themeIndex is 0 for no keys, 1 for a 12-key pad and 2 otherwise; the two device
				// checks above override it with 1 or 2.
				switch ( c.keyboard )
				{
				case Configuration.KEYBOARD_NOKEYS:
					x = 0;
					break;
				case Configuration.KEYBOARD_12KEY:
					x = 1;
					break;
				default:
					x = 2;

				}
				ImeGlobals.themeIndex = x;
			}
			else
			{
				ImeGlobals.themeIndex = 1;
			}
		}
		else
		{
			ImeGlobals.themeIndex = 2;
		}
		// hardKeyboardHidden 1 is HARDKEYBOARDHIDDEN_NO, so isLandscape here means a hardware
		// keyboard is exposed, and a reported no-keys setup then moves themeIndex to 2.
		ImeGlobals.isLandscape = c.hardKeyboardHidden == 1;
		if ( ImeGlobals.isLandscape && ImeGlobals.themeIndex == 0 )
			ImeGlobals.themeIndex = 2;
		// isNetworkOk forces themeIndex to 2 unless it is 1, and sets isLandscape.
		if ( ImeGlobals.isNetworkOk )
		{
			if ( ImeGlobals.themeIndex != 1 )
			{
				ImeGlobals.themeIndex = 2;
			}
			ImeGlobals.isLandscape = true;
		}
		DisplayMetrics dm = m.getDisplayMetrics( );
		ImeGlobals.keyPosX = ( short ) dm.widthPixels;
		ImeGlobals.keyPosY = ( short ) dm.heightPixels;
		ImeGlobals.colWidth = ImeGlobals.keyPosX;
		// For portrait 720x1280, the width gives 2.25 and the height gives 2.5, so scaleX becomes
		// 2.25.
		float xscale = getDensityScale( ImeGlobals.keyPosX, ImeGlobals.isLocked );
		float yscale = getDensityScale( ImeGlobals.keyPosY, !ImeGlobals.isLocked );
		ImeGlobals.scaleX = ( xscale < yscale ) ? xscale : yscale;
		ImeGlobals.screenDensity = dm.density;
		boolean iGE = true;
		// Gestures need at least 600 dp of width in portrait or 800 dp in landscape. 720 px at
		// density 2 is only 360 dp, so gestures stay off. When gestures are on, scaleX is averaged
		// with the density.
		if ( ImeGlobals.isLocked )
		{
			if ( ( ImeGlobals.keyPosX / ImeGlobals.screenDensity ) < 600 )
				iGE = false;
		}
		else
		{
			if ( ( ImeGlobals.keyPosX / ImeGlobals.screenDensity ) < 800 )
				iGE = false;
		}
		ImeGlobals.isGestureEnabled = iGE;
		if ( ImeGlobals.isGestureEnabled )
			ImeGlobals.scaleX = ( ImeGlobals.scaleX + ImeGlobals.screenDensity ) / 2;

		// keyStyle is 16 dp in pixels, rounded, so density 2 gives 32; layoutType truncates 2.5
		// times scaleX, so 2.25 gives 5.
		ImeGlobals.keyStyle = ( byte ) ( Math.round( 16 * ImeGlobals.screenDensity ) );
		ImeGlobals.layoutType = ( byte ) ( 2.5 * ImeGlobals.scaleX );

		// shiftState 18 is rescaled by density over scaledDensity, so a larger font setting
		// shrinks it: density 2 and scaledDensity 2.4 give 15.
		ImeGlobals.shiftState = 18;
		float f2 = dm.scaledDensity;
		if ( ImeGlobals.screenDensity != f2 )
			ImeGlobals.shiftState = ( byte ) ( ImeGlobals.shiftState * ImeGlobals.screenDensity / f2 );

		// With scaleX 2.25, capsState is 27 and keyHeight is 337, both truncated.
		ImeGlobals.capsState = ( byte ) ( 12 * ImeGlobals.scaleX );
		ImeGlobals.keyHeight = ( short ) ( 150 * ImeGlobals.scaleX );

		// lastKeyCode holds the SDK level, which buildRequestUrl puts first in the uc field.
		ImeGlobals.lastKeyCode = Short.parseShort( Build.VERSION.SDK );
		ImeGlobals.keyOnVibration = true;
	}

	public static final boolean isLargeScreen( )
	{
		// Never large while gestures are enabled; otherwise a scaleX of 1.5 or more counts.
		return ImeGlobals.isGestureEnabled ? false : ImeGlobals.scaleX >= 1.5;
	}

	/**
	 * sends a stat request at most once a day per flag offset
	 */
	public static final void reportDailyUsage( byte requestType, short offsetFlag )
	{
		// Adds the zone's raw offset so days start at local midnight, ignoring daylight saving,
		// then divides by the milliseconds in a day.
		long now = System.currentTimeMillis( )
				+ TimeZone.getDefault( ).getRawOffset( );
		now = now / 86400000L;
		long lastDay = ImeGlobals.featureFlags.readLong( offsetFlag );
		// The day is saved before the request starts, so this slot sends again only on a later
		// day, whatever the request's outcome.
		if ( lastDay < now )
		{
			ImeGlobals.featureFlags.writeLong( offsetFlag, now );
			new StatLogRequest( requestType ).connect( );
		}
	}
}
