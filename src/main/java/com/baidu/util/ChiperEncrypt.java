/*
 * Java front end for native cipher routines whose library is loaded in the static initializer.
 * Every public method wraps one native call and maps any exception or Error, including a link
 * error when the library did not load, to 0, false, null or nothing. The string overloads encode
 * the text with the given charset, call the byte overload, and decode its result with the same
 * charset. Init and destroy are synchronized on the instance. The static Base64 natives are
 * protected so Base64Encoder in the same package can call them without an instance.
 */
package com.baidu.util;

public class ChiperEncrypt
{
	public ChiperEncrypt()
	{
	}
	
	public final int ChiperGetVersion()
	{
		try
		{
			return nativeChiperGetVersion();
		}
		catch(Exception | Error ev)	// try-catch语句防止由于dll库的加载错误而导致程序无法运行后再启动
		{
			return 0;
		}
	}
	
	// 加载本地库
	static
	{
		try
		{
			// A load failure is swallowed so the class still initializes; each native call then
			// throws and the wrappers return their fallback values.
			System.loadLibrary("chiperencoder_v1_2_1");
		}
		catch(Exception | Error ev)
		{
		}
	}
	
	/**
	 * Synchronized on this instance so init and destroy cannot run at the same time on one object.
	 */
	public final synchronized boolean ChiperInit()
	{
		try
		{
			return nativeChiperInit();
		}
		catch(Exception | Error ev)
		{
			return false;
		}
	}
	
	// 返回：初始化是否成功
	
	public final synchronized void ChiperDestroy()
	{
		try
		{
			nativeChiperDestroy();
		}
		catch(Exception | Error ev)
		{
		}
	}	

	public final byte[] AESEncrypt(byte[] keyBytes)
	{
		try
		{
			return nativeAESEncrypt(keyBytes);
		}
		catch(Exception | Error ev)
		{
			return null;
		}
	}
	// 返回：密文
	
	public final byte[] AESEncryptV2(byte[] keyBytes)
	{
		try
		{
			return nativeAESEncryptV2(keyBytes);
		}
		catch(Exception | Error ev)
		{
			return null;
		}
	}
	
	public final byte[] AESDecrypt(byte[] cipherBytes)
	{
		try
		{
			return nativeAESDecrypt(cipherBytes);
		}
		catch(Exception | Error ev)
		{
			return null;
		}
	}
	// 返回：明文文字
	
	public final byte[] RSAEncrypt(byte[] keyBytes)
	{
		try
		{
			return nativeRSAEncrypt(keyBytes);
		}
		catch(Exception | Error ev)
		{
			return null;
		}
	}
	// 返回：密文

	public final String AESB64Encrypt( String clearTextItem
									 , String charSet )
	{
		try
		{
			// Null or empty text or a null charset returns null without any native call; an
			// unknown charset is caught below and also gives null.
			if(	clearTextItem == null
				|| clearTextItem.length() <= 0
				|| charSet == null
				)
				return null;
			
			// For example, "abc" with "UTF-8" becomes three bytes, the native call returns
			// ciphertext bytes, and those are decoded with the same charset.
			byte[] base64Data = AESB64Encrypt(clearTextItem.getBytes(charSet));
			
			return base64Data == null ? null : new String(base64Data, charSet);
		}
		catch(Exception ev)
		{
			return null;
		}
	}
	// 返回：密文
	
	public final String AESB64EncryptV2( String clearTextItem
									   , String charSet )
	{
		try
		{
			if(	clearTextItem == null
				|| clearTextItem.length() <= 0
				|| charSet == null
				)
				return null;
			
			byte[] base64Data = AESB64EncryptV2(clearTextItem.getBytes(charSet));
			
			return base64Data == null ? null : new String(base64Data, charSet);
		}
		catch(Exception ev)
		{
			return null;
		}
	}
	// 返回：密文

	public final String AESB64Decrypt( String base64CipherItem
									 , String charSet )
	{
		try
		{
			if(	base64CipherItem == null
				|| base64CipherItem.length() <= 0
				|| charSet == null
				)
				return null;

			// The plaintext bytes are decoded with the same charset used to encode the input.
			byte[] clearData = AESB64Decrypt(base64CipherItem.getBytes(charSet));
			
			return clearData == null ? null : new String(clearData, charSet);
		}
		catch(Exception ev)
		{
			return null;
		}
	}
	// 返回：明文文字
	
	public final byte[] AESB64Encrypt(byte[] clearBytes)
	{
		try
		{
			return nativeAESB64Encrypt(clearBytes);
		}
		catch(Exception | Error ev)
		{
			return null;
		}
	}
	// 返回：密文

	public final byte[] AESB64EncryptV2(byte[] clearBytes)
	{
		try
		{
			return nativeAESB64EncryptV2(clearBytes);
		}
		catch(Exception | Error ev)
		{
			return null;
		}
	}
	// 返回：密文
	
	public final byte[] AESB64Decrypt(byte[] base64CipherBytes)
	{
		try
		{
			return nativeAESB64Decrypt(base64CipherBytes);
		}
		catch(Exception | Error ev)
		{
			return null;
		}
	}
	// 返回：明文文字

	// 本地加密/解密算法
	private native int nativeChiperGetVersion();
	private native boolean nativeChiperInit();
	private native void nativeChiperDestroy();
	
	private native byte[] nativeAESEncrypt(byte[] clearBytes);
	private native byte[] nativeAESEncryptV2(byte[] clearBytes);
	private native byte[] nativeAESDecrypt(byte[] cipherBytes);
	private native byte[] nativeRSAEncrypt(byte[] clearBytes);

	private native byte[] nativeAESB64Encrypt(byte[] clearBytes);
	private native byte[] nativeAESB64EncryptV2(byte[] clearBytes);
	private native byte[] nativeAESB64Decrypt(byte[] base64CipherBytes);

	/**
	 * Static and protected, so other classes in this package can call them without creating an
	 * instance.
	 */
	protected static native int nativeB64GetVersion();
	protected static native byte[] nativeB64Encode(byte[] clearBytes);
	protected static native byte[] nativeB64Decode(byte[] base64CipherBytes);
}
