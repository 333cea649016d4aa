/*
 * Resolves an image from an intent's data URI or, failing that, from a local file that exists, and
 * loadImage reads it. loadImage first decodes only the bounds, then reopens the stream. When a
 * file name is given and the dimensions count as small, it decodes the image, saves it as a
 * private PNG file and returns -2. Otherwise it picks a sampling factor from the larger side and a
 * limit taken from ImeGlobals, copies the raw bytes into imageBytes and returns that factor. A
 * missing URI, a null stream, any exception or running out of memory returns -1.
 */
package com.baidu.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.DeviceEnv;

public final class ImageSource
{
	public byte[] imageBytes;
	public Uri uri = null;

	public ImageSource(android.content.Intent intent, String localFile)
	{
		if (intent != null)			
			uri = intent.getData();
		if (uri == null && localFile != null)
		{
			java.io.File file = new java.io.File(localFile);
			if (file != null && file.exists())
				uri = Uri.fromFile(file);
		}
	}
 
	public final void close()
	{
		uri = null;		// java will release this reference.
		imageBytes = null;
	}
	
	public final byte loadImage(String strFileName, android.content.Context context)
	{
		if (uri == null) 
			return -1;
	
		BitmapFactory.Options option = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels, but it
		// consumes the stream, hence the reopen below.
		option.inJustDecodeBounds = true;
		
		// load into the predefined array
		java.io.InputStream stream = null;
		byte sample = 2;
		try 
		{
			stream = context.getContentResolver().openInputStream(uri);
			if (stream == null) 
				return -1;
			BitmapFactory.decodeStream(stream, null, option);
			stream.close();
			stream = context.getContentResolver().openInputStream(uri); 
			if (strFileName != null && DeviceEnv.isSmallDimension(option.outWidth, option.outHeight)) 
			{
				Bitmap imageBitmap = BitmapFactory.decodeStream(stream);
				java.io.FileOutputStream f_stream = context.openFileOutput(strFileName, Context.MODE_PRIVATE);
				imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, f_stream);
				imageBitmap.recycle();
				f_stream.close();
				return -2;
			}
			// ensure that imageBytes must be enough to contain the whole image  
			// ensure the image can be loaded
			short maxValue = 0;
			// The limit comes from ImeGlobals.keyPosX when ImeGlobals.isLocked is set and from
			// keyPosY otherwise.
			if(ImeGlobals.isLocked)
				maxValue = ImeGlobals.keyPosX;
			else
				maxValue = ImeGlobals.keyPosY;
	
			int maxSize = (option.outWidth > option.outHeight) ? option.outWidth : option.outHeight;
			// Finds the first sample from 2 upward with maxSize / sample not above the limit; for
			// example 3000 with limit 1000 gives 1500 at 2, then 1000 at 3, so 3.
			for (; maxSize / sample > maxValue; sample++);
	
			java.io.ByteArrayOutputStream bytesOut = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = stream.read(buffer)) != -1)
				bytesOut.write(buffer, 0, count);
			// These are the raw encoded file bytes, not decoded pixels; the caller applies the
			// returned sample.
			imageBytes = bytesOut.toByteArray();
		} 
		catch (OutOfMemoryError out) 
		{
			return -1;	
		} 
		catch (Exception c) 
		{
			return -1;
		} 
		finally 
		{
			if (stream != null) 
			{
				try 
				{
					stream.close();	
				}
				catch (Exception e) 
				{
				}
			}
		}
		// On this path the result is the sampling factor, starting at 2.
		return sample;
	}
}
