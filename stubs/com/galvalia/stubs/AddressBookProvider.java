/*
 * STAND-IN for Android's contacts provider (the phone's address book, authority
 * com.android.contacts), a part of the device that Robolectric lacks. It keeps raw contacts, their
 * data rows (raw_contact_id, mimetype, data1..data15) and contacts in SQLite, and answers inserts,
 * queries, updates and deletes on content://com.android.contacts/raw_contacts, /data and /contacts
 * with the selections given. Each raw contact gets a contact of its own, with an _id of the contact's
 * own (name_raw_contact_id names the raw contact).
 * Register it with Robolectric.setupContentProvider(AddressBookProvider.class, ContactsContract.AUTHORITY).
 */
package com.galvalia.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class AddressBookProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name_raw_contact_id INTEGER)");
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT");
        for (int i = 1; i <= 15; i++) data.append(", data").append(i);
        db.execSQL(data.append(")").toString());
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), "_id", values);
        if (table(uri).equals("raw_contacts")) db.execSQL("INSERT INTO contacts (name_raw_contact_id) VALUES (?)", new Object[]{id});
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
