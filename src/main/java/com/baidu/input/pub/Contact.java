/*
 * Holds a contact's display name and its per-label sets of string values.
 */
package com.baidu.input.pub;

import java.util.HashSet;

public final class Contact
{
	HashSet<String>[] categories;
	String mName;

	public String getName()
	{
		return this.mName;
	}

	public HashSet<String>[] getCategories()
	{
		return this.categories;
	}
}
