/*
 * Pulls entries out of a zip archive held in source, which must support reset because every lookup
 * rewinds it to the start. findEntry scans for one entry by name and loads its bytes into data.
 * ready rewinds once, after which nextEntryName and readNextEntry walk the entries in order
 * through the shared stream.
 */
package com.baidu.input.pub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipEntryReader
{
	public byte[] data;
	public InputStream source;
	private ZipInputStream in;
	
	public final void clean()
	{
		in = null;
		data = null;
	}
	
	/**
	 * Entry names are lowercased before the comparison but fName isn't, so fName must be lowercase
	 * to match. When nothing matches, data keeps its earlier value.
	 */
	public final void findEntry( String fName )
	{
		if ( source == null)
		{
			data = null;
			return;
		}
		try
		{
			source.reset();
			in = new ZipInputStream( source );
			ZipEntry xEntry = null;
			do
			{
				xEntry = in.getNextEntry( );
				if ( xEntry == null ) break;
				String xstring = xEntry.getName( );
				if ( xstring.toLowerCase( ).equals( fName ) )
					break;
			} while ( true );
			if ( xEntry != null )
			{
				readEntryData();
				in.closeEntry( );
			}
		}
		catch ( Exception e )
		{
		}
	}
	/**
	 * Copies the rest of the current entry into data in 4096-byte chunks; on error data becomes
	 * null.
	 */
	private final void readEntryData() 
	{
		try
		{
			byte[] byteStream = new byte[4096];
			ByteArrayOutputStream out = new ByteArrayOutputStream( );
			int count = 0;
			do
			{
				count = in.read( byteStream );
				if ( count == -1 )
					break;
				out.write( byteStream, 0, count );
			} while ( true );
			data = out.toByteArray( );
			out.close( );
		}
		catch ( Exception e )
		{
			data = null;
		}
	}
	/**
	 * Must be called before nextEntryName or readNextEntry, which read from the stream it opens.
	 */
	public final boolean ready(){
		if ( source == null) return false;
		try
		{
			source.reset();
			in = new ZipInputStream( source );
            return true;
		}
		catch ( Exception e )
		{
		}
		return false;
	}
	
	public final String nextEntryName() throws IOException
	{
		String entryName = null;
		// Moves to the next entry without reading its bytes, and returns null at the end.
		ZipEntry xEntry = in.getNextEntry( );
		if ( xEntry != null )
		{
			entryName = xEntry.getName( );
		}
		return entryName;
	}
	
	public final String readNextEntry() throws IOException
	{
		String entryName = null;
			ZipEntry xEntry = in.getNextEntry( );
			// At the end of the archive, data is cleared and null is returned.
			if ( xEntry == null )
			{
				data = null;
				return entryName;
			}
			entryName = xEntry.getName( );
			readEntryData();
			in.closeEntry( );
		return entryName;
	}	
}
