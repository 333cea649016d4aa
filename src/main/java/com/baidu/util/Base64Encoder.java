/*
 * Static Base64 helpers that delegate to the native routines in ChiperEncrypt and turn any
 * exception or Error, such as a library that failed to load, into a fallback. The version query
 * falls back to 0. The string forms return null for null or empty text or a null charset. The byte
 * forms return their input unchanged on failure.
 */
package com.baidu.util;

public class Base64Encoder
{
	public static final int B64GetVersion()
	{
		try
		{
			return ChiperEncrypt.nativeB64GetVersion();
		}
		catch(Exception | Error ev)
		{
			return 0;
		}
	}

	public static final String B64Encode( String clearTextItem
									, String charSet )
	{
		try
		{
			if(	clearTextItem == null
				|| clearTextItem.length() <= 0
				|| charSet == null
				)
				return null;
			
			// A native failure returns the input bytes, so this gives back the original text, not
			// null.
			byte[] base64Data = B64Encode(clearTextItem.getBytes(charSet));
			
			return base64Data == null ? null : new String(base64Data, charSet);
		}
		catch(Exception ev)
		{
			return null;
		}
	}
	
	public static final String B64Decode( String base64CipherItem
										, String charSet )
	{
		try
		{
			if(	base64CipherItem == null
				|| base64CipherItem.length() <= 0
				|| charSet == null
				)
				return null;

			// As with encoding, a native failure yields the input string unchanged.
			byte[] clearData = B64Decode(base64CipherItem.getBytes(charSet));
			
			return clearData == null ? null : new String(clearData, charSet);
		}
		catch(Exception ev)
		{
			return null;
		}
	}
	
	// 失败时原样返回输入
	public static final byte[] B64Encode(byte[] clearBytes)
	{
		try
		{
			return ChiperEncrypt.nativeB64Encode(clearBytes);
		}
		catch(Exception | Error ev)
		{
			return clearBytes;
		}
	}
	
	// 失败时原样返回输入
	public static final byte[] B64Decode(byte[] base64CipherBytes)
	{
		try
		{
			return ChiperEncrypt.nativeB64Decode(base64CipherBytes);
		}
		catch(Exception | Error ev)
		{
			return base64CipherBytes;
		}
	}
}
