/*
 * Lazily creates one shared cache that owns a ContactReader and a single contact map, which
 * reloadContacts empties and refills on each call. getInstance refreshes the static label tables
 * on every call, so labelCount is set before the reader sizes each contact's category array from
 * it.
 */
package com.baidu.input.pub;

import android.content.Context;

import com.baidu.input.R;
import java.util.HashMap;

public final class ContactCache
{
	private static ContactCache instance;
	public static int labelCount;
	public static String[] labelIndexes;
	public static String[] labels;
	private HashMap<String, Contact> contactMap;
	private ContactReader reader;

	private ContactCache(Context context) {
		this.reader = new ContactReader(context);
	}

	public static final ContactCache getInstance(Context context)
	{
		synchronized (ContactCache.class)
		{
			if (instance == null)
				instance = new ContactCache(context.getApplicationContext());
			loadLabels(context);
		}
		return instance;
	}

	public static void loadLabels(Context context)
	{
		ContactCache.labels = context.getResources().getStringArray(R.array.contact_labels);
		labelCount =  ContactCache.labels.length;
		ContactCache.labelIndexes = new String[labelCount];
		// Each position is stored as text, e.g. three labels give "0", "1" and "2".
		for (int i = 0; i < labelCount; i++)
		    ContactCache.labelIndexes[i] = String.valueOf(i);
	}

	public final void clear()
	{
		if (this.contactMap != null)
			this.contactMap.clear();
		// Dropping the map makes the next reloadContacts build a fresh one.
		this.contactMap = null;
	}

	public HashMap<String, Contact> reloadContacts()
	{
		if (this.contactMap == null)
			this.contactMap = new HashMap<String, Contact>();
		else
			this.contactMap.clear();
		this.reader.loadContacts(this.contactMap);
		return this.contactMap;
	}
}
