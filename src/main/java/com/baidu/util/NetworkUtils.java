/*
 * Static network helpers: classify the active connection as a small code, name it, deflate a byte
 * array behind a length header, and total the bytes received on some interfaces from
 * /proc/self/net/dev. getNetworkType, compress and getNetworkTraffic swallow exceptions and return
 * 0 or null, while getNetworkName does not catch them.
 */
package com.baidu.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.zip.Deflater;

public class NetworkUtils 
{
	public static final byte getNetworkType (android.content.Context context)
	{
		try
		{
			final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo == null)
				return 0;				// no available networks
			if (networkInfo.isAvailable())
			{
				final boolean flagWiFi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
				// Roaming is checked before connectedness, so a roaming network gives 2 even when
				// it is not connected; an available network that is neither gives 0.
				if (networkInfo.isRoaming())
					return 2;			// roaming
				if (networkInfo.isConnectedOrConnecting()) 
				{
					if (flagWiFi)
						return 3;		// wifi
					else
						return 1;		// other connection
				} 			
			}
		}
		catch (Exception e)
		{
		}
		
		return 0;						// otherwise, no networks available
	}
	
	public static final String getNetworkName (android.content.Context context)
	{
		final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null)
		{
			final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null)
			{
				// Wi-Fi is named "wifi"; other types give the lowercased extra info, or null when
				// the type name or extra info is missing.
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
					return "wifi";
				if (networkInfo.getTypeName() != null && networkInfo.getExtraInfo() != null)
					return networkInfo.getExtraInfo().toLowerCase();
			}
		}
		return null;
	}
	
	public final static byte[] compress(byte[] srcData)
	{
		// Read before the try, so a null array throws rather than returning null.
		int size = srcData.length;
		try
		{
			Deflater compresser = new Deflater();
			compresser.setStrategy(Deflater.DEFAULT_STRATEGY);
			compresser.setInput(srcData);
			compresser.finish();
			byte[] compressBytes = null;

			java.lang.System.gc();
			byte[] referenceBuffer = new byte[1024];
			java.io.ByteArrayOutputStream bos;
			bos = new java.io.ByteArrayOutputStream();
			
			// ensuring that little-endian is used: LSB first
			bos.write(size & 0xff);
			// Output is the original length in four little-endian bytes followed by the deflated
			// data; for example 1000 bytes (0x3E8) gives E8 03 00 00.
			bos.write(size >>  8 & 0xff);
			bos.write(size >> 16 & 0xff);
			bos.write(size >> 24 & 0xff);

			while(!compresser.finished())
			{
				// Drains the compressed output in 1024-byte chunks until the deflater reports it
				// has finished.
				final int len = compresser.deflate(referenceBuffer);
				bos.write(referenceBuffer, 0, len);
			}

			// Frees the deflater's native memory; it cannot be used after this.
			compresser.end();
			compressBytes = bos.toByteArray();
			bos.close();				
			return compressBytes;
		}
		catch(Exception e)
		{
			// do nothing
		}
		return null;
	}

	/*
	 * Method to get the received traffic (in KB) of the pdp, rmn and eth interfaces in /proc/self/net/dev.  
	 */
	public static final long getNetworkTraffic()
	{
		try
		{
			final FileReader  reader = new FileReader("/proc/self/net/dev");
			final BufferedReader buff = new BufferedReader(reader, 2048);
			String myValues;
			
			int j;
			long netRxBytes = 0;
			
			while( (myValues = buff.readLine()) != null)
			{
				final byte[] readBuff = myValues.getBytes();
				int a1 = 0;
				int netindex;
				int ch;

				// position of the last ':' in the line
				for (j = 0; j < readBuff.length; j++) 
				{
					if (readBuff[j] == (byte) ':')
					{
						a1 = j;
					}
				}
				if (a1 == 0)
				{
					continue;
				}
				// The name starts at the first lowercase letter before the colon and is matched by
				// its three-letter prefix.
				for (netindex = 0; netindex < a1; netindex++) 
				{
					if (readBuff[netindex] >= 'a' && readBuff[netindex] <= 'z') 
					{
						break;
					}
				}
				boolean flag;
				flag = (readBuff[netindex] == 'p' && readBuff[netindex + 1] == 'd' && readBuff[netindex + 2] == 'p')
							|| (readBuff[netindex] == 'r' && readBuff[netindex + 1] == 'm' && readBuff[netindex + 2] == 'n');
					
				if (!flag && (readBuff[netindex] == 'e' && readBuff[netindex + 1] == 't' && readBuff[netindex + 2] == 'h'))
				{
					flag = true;
				}
				if(flag) 
				{
					// digits of the first field after the ':' form the received bytes
					long rxBytes = 0;
					boolean inDigits = false;
					// Non-digits before the field are skipped. For example, "  eth0:  4096" gives 4096.
					for (j = a1 + 1; j < readBuff.length; j++) 
					{
						ch = readBuff[j];
						if (ch < '0' || ch > '9') 
						{
							if (inDigits)
								break;
							continue;
						}
						inDigits = true;
						rxBytes = rxBytes * 10 + (ch - '0');
					}
					// Sums the first numeric field of every matching interface.
					netRxBytes += (long) (rxBytes);
				}				
			}
			buff.close();
			reader.close();
			// Shifting by 10 divides by 1024, rounding down; for example 5000 bytes gives 4.
			return(netRxBytes >> 10);
		}
   		catch(Exception ev)
   		{
   			return 0;
   		}
	}
}
