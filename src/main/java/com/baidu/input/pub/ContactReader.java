/*
 * Builds Contact objects from the platform contacts provider. loadContacts first creates one
 * Contact per contact row, keyed by its _id, and then runs separate queries for phone numbers,
 * emails, postal addresses and organizations. Each later row is joined to its Contact through
 * contact_id and added to one slot of that contact's categories array. Every query's cursor is
 * closed in a finally block. The caller's map is filled in place. Category slots 0 to 5 are
 * written, so ContactCache.labelCount must be at least 6 before loading.
 */
package com.baidu.input.pub;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.HashMap;
import java.util.HashSet;

public final class ContactReader
{
	protected String contactIdColumn;
	protected Uri contactsUri;
	protected ContentResolver mContentResolver;
	protected String mName;
	protected String emailColumn;
	protected Uri phoneUri;
	protected String numberColumn;
	protected Uri dataUri;
	protected Uri emailUri;
	protected String idColumn;
	protected String typeColumn;

	/**
	 * Column names match ContactsContract: for phone and email rows data1 holds the number or
	 * address, and data2 holds the phone type.
	 */
	public ContactReader(Context context)
	{
		idColumn = "_id";
		this.mContentResolver = context.getContentResolver();
		this.contactsUri = ContactsContract.Contacts.CONTENT_URI;
		this.dataUri = ContactsContract.Data.CONTENT_URI;
		this.phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		this.emailUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
		this.mName = "display_name";
		this.contactIdColumn = "contact_id";
		this.numberColumn = "data1";
		this.typeColumn = "data2";
		this.emailColumn = "data1";
	}

	/**
	 * Fills the map in five passes. Only the first pass adds keys; every later pass only adds to
	 * contacts already in the map. The categories array is sized from ContactCache.labelCount, so
	 * loadLabels must have run first.
	 */
	public void loadContacts(HashMap <String, Contact> map) {
        Cursor cursor = null;
        try {
            // Only _id and display_name are fetched, to create the map keys and names.
            cursor = this.mContentResolver.query(this.contactsUri, new String[]{this.idColumn, this.mName}, null, null, null);
            if ((cursor != null) && (cursor.moveToFirst())) {
                while (true) {
                    Contact contact = new Contact();
                    // The slots stay null until a later pass first writes a value of that kind, so
                    // a contact with no email keeps categories[3] as null.
                    contact.categories = new HashSet[ContactCache.labelCount];
                    contact.mName = cursor.getString(cursor.getColumnIndex(this.mName));
                    String idCol = cursor.getString(cursor.getColumnIndex(this.idColumn));
                    // The id is kept as a string because the later passes read contact_id with
                    // getString and look it up by that string.
                    map.put(idCol, contact);
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        cursor = this.mContentResolver.query(this.phoneUri, new String[]{this.contactIdColumn, this.numberColumn, this.typeColumn}, null, null, null);
        try {
            if ((cursor != null) && (cursor.moveToFirst())) {
                while (true) {
                    String idCol = cursor.getString(cursor.getColumnIndex(this.contactIdColumn));
                    String number = cursor.getString(cursor.getColumnIndex(this.numberColumn));
                    int type = cursor.getInt(cursor.getColumnIndex(this.typeColumn));
                    // A phone row whose contact_id was not in the first query is skipped.
                    Contact phoneContact = map.get(idCol);
                    String s = null;
                    HashSet result = null;
                    if (phoneContact != null) {
                        // Type 2 is Phone.TYPE_MOBILE, and those numbers go to slot 0. Every other
                        // phone type, including an unset type, goes to slot 1. For example, a home
                        // and a work number both land in the same slot 1 set.
                        if (type == 2) {
                            if (phoneContact.categories[0] == null) {
                                phoneContact.categories[0] = new HashSet();
                            }
                            s = number;
                            result = phoneContact.categories[0];
                        } else {
                            if (phoneContact.categories[1] == null) {
                                phoneContact.categories[1] = new HashSet();
                            }
                            s = number;
                            result = phoneContact.categories[1];
                        }
                        // Because the slot is a HashSet, a number listed twice for one contact is
                        // kept once.
                        result.add(s);
                    }
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Emails go to slot 3, and rows with a null address are ignored.
        cursor = this.mContentResolver.query(this.emailUri, new String[]{this.contactIdColumn, this.emailColumn}, null, null, null);
        try {
            if ((cursor != null) && (cursor.moveToFirst())) {
                while (true) {
                    String idCol = cursor.getString(cursor.getColumnIndex(this.contactIdColumn));
                    String emailCol = cursor.getString(cursor.getColumnIndex(this.emailColumn));
                    Contact emailContact = map.get(idCol);
                    if ((emailContact != null) && (emailCol != null)) {
                        if (emailContact.categories[3] == null) {
                            emailContact.categories[3] = new HashSet();
                        }
                        emailContact.categories[3].add(emailCol);
                    }
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Addresses and organizations run after the map is complete, because they also only attach
        // values to existing keys.
        addAddresses(map);
        addOrganizations(map);
    }

	/**
	 * Turns each postal-address data row into one string and adds it to its contact's slot 2 or 5.
	 */
	public final void addAddresses(HashMap <String, Contact> map) {
        Cursor cursor = null;
        try {
            // Reads the postal parts data4 to data10 and the type data2, filtered to the
            // postal-address mimetype, from the generic data table.
            cursor = this.mContentResolver.query(this.dataUri, new String[]{this.contactIdColumn, "data4", "data5", "data6", "data7", "data8", "data9", "data10", "data2"}, "mimetype = ?", new String[]{"vnd.android.cursor.item/postal-address_v2"}, null);
            if ((cursor != null) && (cursor.moveToFirst())) {
                while (true) {
                    Contact addressContact = map.get(cursor.getString(cursor.getColumnIndex(this.contactIdColumn)));

                    if (addressContact != null) {
                        // The parts are joined in the order street, PO box, neighborhood, city,
                        // region, postcode, country. They get no separator and null parts are
                        // skipped, so street "1 Main St" and city "Springfield" give "1 Main
                        // StSpringfield".
                        StringBuilder address = new StringBuilder();
                        String street = cursor.getString(cursor.getColumnIndex("data4"));
                        if (street != null) {
                            address.append(street);
                        }
                        String poBox = cursor.getString(cursor.getColumnIndex("data5"));
                        if (poBox != null) {
                            address.append(poBox);
                        }
                        String neighborhood = cursor.getString(cursor.getColumnIndex("data6"));
                        if (neighborhood != null) {
                            address.append(neighborhood);
                        }
                        String city = cursor.getString(cursor.getColumnIndex("data7"));
                        if (city != null) {
                            address.append(city);
                        }
                        String region = cursor.getString(cursor.getColumnIndex("data8"));
                        if (region != null) {
                            address.append(region);
                        }
                        String postcode = cursor.getString(cursor.getColumnIndex("data9"));
                        if (postcode != null) {
                            address.append(postcode);
                        }
                        String country = cursor.getString(cursor.getColumnIndex("data10"));
                        if (country != null) {
                            address.append(country);
                        }
                        int type = cursor.getInt(cursor.getColumnIndex("data2"));
                        HashSet result = null;
                        // Type 1 (home) goes to slot 2 and any other type goes to slot 5.
                        if (type == 1) {
                            if (addressContact.categories[2] == null) {
                                addressContact.categories[2] = new HashSet();
                            }
                            result = addressContact.categories[2];
                        } else {
                            if (addressContact.categories[5] == null) {
                                addressContact.categories[5] = new HashSet();
                            }
                            result = addressContact.categories[5];
                        }

                        // An address whose parts are all null is still added, as an empty string.
                        result.add(address.toString());
                    }
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

	/**
	 * Adds each organization's data1 value (the company) to slot 4 of its contact. Rows with an
	 * unknown contact or a null company are skipped.
	 */
	public final void addOrganizations(HashMap <String, Contact> map) {
        Cursor cursor = null;
        try {
            String[] mimeTypes = { "vnd.android.cursor.item/organization" };
            cursor = mContentResolver.query(dataUri,
                    new String[] { contactIdColumn, "data1" },
                    "mimetype = ?", mimeTypes, null);
            if ((cursor != null) && (cursor.moveToFirst())) {
                while (true) {
                    String idCol = cursor.getString(cursor
                            .getColumnIndex(contactIdColumn));
                    String company = cursor.getString(cursor
                            .getColumnIndex("data1"));

                    Contact orgContact = map.get(idCol);
                    if ((orgContact == null) || (company == null)) {
                    } else {
                        if (orgContact.categories[4] == null) {
                            orgContact.categories[4] = new HashSet();
                        }
                        orgContact.categories[4].add(company);
                    }
                    if (cursor.moveToNext() == false) {
                        break;
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
