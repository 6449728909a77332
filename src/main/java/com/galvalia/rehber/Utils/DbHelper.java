/*
 * Keeps a local SQLite table of contacts and mirrors each one into the device contacts provider
 * through the ContentResolver in cr. The contactId column holds the raw contact id the provider
 * returned, and this is the link between a table row and its provider entry. syncContacts walks a
 * ContactListModel and handles each item in one of three ways: unknown ids are inserted into the
 * provider and then the table, rows whose raw contact has no provider data are recreated, and the
 * rest are updated in place. Its DeletedItems are removed from both stores. syncDbContacts pushes
 * every stored row to the provider again, and resetAllContacts deletes them all.
 */
package com.galvalia.rehber.Utils;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.galvalia.rehber.Models.ContactListModel;
import com.galvalia.rehber.Models.ContactResultModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * Any change to this number sends onUpgrade or onDowngrade through a drop and recreate, which
     * empties the table and loses every stored link to provider raw contacts.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "r7.db";
    /**
     * Columns are read by position 0 to 10 after SELECT * in getContact and getAllContacts, so
     * adding or reordering columns here must be matched there; id comes from the model rather than
     * being assigned by SQLite.
     */
    private static final String SQL_CREATE_ENTRIES = "CREATE TABLE Contacts (" +
            "id INTEGER PRIMARY KEY," +
            "firstname TEXT," +
            "lastname TEXT," +
            "email TEXT," +
            "company TEXT," +
            "jobTitle TEXT," +
            "manager TEXT," +
            "phone TEXT," +
            "phoneShort TEXT," +
            "imageUrl TEXT," +
            "contactId INTEGER)";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS Contacts";
    /**
     * Every provider query, insert, update and delete in this class goes through this resolver, so
     * it must be non-null before any sync method runs.
     */
    public ContentResolver cr;

    public DbHelper(Context context, ContentResolver cr) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.cr = cr;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Treats a downgrade like an upgrade, so the table is dropped and rebuilt empty here as
        // well.
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Counts by fetching every row, so cost grows with the table; an empty table gives 0.
     */
    public int getContactsCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM Contacts", null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Maps each row by column position into a new model; an empty table yields an empty list,
     * never null.
     */
    public List<ContactResultModel> getAllContacts() {
        List<ContactResultModel> list = new ArrayList<>();
        String selectQuery = "SELECT  * FROM Contacts";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                ContactResultModel o = new ContactResultModel();
                o.Id = cursor.getInt(0);
                o.FirstName = cursor.getString(1);
                o.LastName = cursor.getString(2);
                o.Email = cursor.getString(3);
                o.Company = cursor.getString(4);
                o.JobTitle = cursor.getString(5);
                o.Manager = cursor.getString(6);
                o.Phone = cursor.getString(7);
                o.PhoneShort = cursor.getString(8);
                o.ImageUrl = cursor.getString(9);
                o.ContactStoreId = cursor.getInt(10);

                list.add(o);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return list;
    }

    /**
     * Takes an already open database so the sync loops reuse one handle; returns null when no row
     * has this id, and syncContacts reads that as a contact it has not seen before.
     */
    public ContactResultModel getContact(SQLiteDatabase db, int id) {
        ContactResultModel contact = null;
        String selectQuery = "SELECT  * FROM Contacts WHERE id=" + id;

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            contact = new ContactResultModel();
            contact.Id = cursor.getInt(0);
            contact.FirstName = cursor.getString(1);
            contact.LastName = cursor.getString(2);
            contact.Email = cursor.getString(3);
            contact.Company = cursor.getString(4);
            contact.JobTitle = cursor.getString(5);
            contact.Manager = cursor.getString(6);
            contact.Phone = cursor.getString(7);
            contact.PhoneShort = cursor.getString(8);
            contact.ImageUrl = cursor.getString(9);
            contact.ContactStoreId = cursor.getInt(10);
        }
        cursor.close();
        return contact;
    }

    /**
     * Writes every model field, including the provider raw contact id, and returns true whatever
     * db.insert reports; insert signals a primary-key clash on id by returning -1 rather than
     * throwing.
     */
    public boolean addContactDb(SQLiteDatabase db, ContactResultModel contact) {
        ContentValues values = new ContentValues();
        values.put("id", contact.Id);
        values.put("firstname", contact.FirstName);
        values.put("lastname", contact.LastName);
        values.put("phone", contact.Phone);
        values.put("phoneShort", contact.PhoneShort);
        values.put("company", contact.Company);
        values.put("jobTitle", contact.JobTitle);
        values.put("manager", contact.Manager);
        values.put("imageUrl", contact.ImageUrl);
        values.put("contactId", contact.ContactStoreId);
        values.put("email", contact.Email);
        db.insert("Contacts", null, values);
        return true;
    }

    /**
     * When isSync is true the stored contactId is left as it was; both callers shown pass false.
     * An id with no matching row updates nothing and still returns true.
     */
    public boolean updateContactDb(SQLiteDatabase db, ContactResultModel contact, boolean isSync) {
        ContentValues values = new ContentValues();
        values.put("id", contact.Id);
        values.put("firstname", contact.FirstName);
        values.put("lastname", contact.LastName);
        values.put("phone", contact.Phone);
        values.put("phoneShort", contact.PhoneShort);
        values.put("company", contact.Company);
        values.put("jobTitle", contact.JobTitle);
        values.put("manager", contact.Manager);
        values.put("imageUrl", contact.ImageUrl);
        if (!isSync) values.put("contactId", contact.ContactStoreId);
        values.put("email", contact.Email);
        db.update("Contacts", values, "id = ? ", new String[]{ Integer.toString(contact.Id)});
        return true;
    }

    /**
     * Returns the number of rows removed, 0 or 1 because id is the primary key.
     */
    public Integer deleteContactDb(SQLiteDatabase db, Integer contact_id) {
        return db.delete("Contacts", "id = ? ", new String[]{(Integer.toString(contact_id))});
    }

    /**
     * With firstRun every existing entry is removed from both stores first, so every incoming item
     * then takes the insert path; dialog may be null, and then no progress text is shown.
     */
    public void syncContacts(ContactListModel contacts, boolean firstRun, ProgressDialog dialog) {
        if (firstRun) resetAllContacts(dialog);

        SQLiteDatabase db = this.getWritableDatabase();
        // Counts from 1 only for the progress text, so the third of ten items shows "3/10".
        Integer index = 1;
        for (ContactResultModel contact: contacts.Items) {
            if (dialog != null) dialog.setMessage("Ekleniyor: " + index + "/" + contacts.Items.size());
            ContactResultModel oc = getContact(db,contact.Id);
            if (oc == null) {
                // The provider insert comes first so its raw contact id can be saved in the
                // contactId column; an id of 0 is stored if that insert failed.
                long id = addContactToStore(contact);
                contact.ContactStoreId = (int) id;
                addContactDb(db, contact);
            } else {
                // A row exists but no provider data row references its raw contact id, for example
                // after the contact was removed on the device, so the stale row is dropped and
                // both entries are created again.
                if (!checkContactIsExistInStore(oc.ContactStoreId)) {
                    deleteContactDb(db, contact.Id);
                    long id = addContactToStore(contact);
                    contact.ContactStoreId = (int) id;
                    addContactDb(db, contact);
                }
                else {
                    // The returned id can differ from the old one when the provider had lost the
                    // name row and a new raw contact was made, so the table is updated with
                    // whatever comes back.
                    contact.ContactStoreId = (int) updateContactToStore(contact, oc.ContactStoreId);
                    updateContactDb(db, contact, false);
                }
            }
            index++;
        }

        index = 1;
        // The provider entry is removed before the row because the row supplies ContactStoreId;
        // ids with no local row are skipped.
        for (ContactResultModel contact: contacts.DeletedItems) {
            if (dialog != null) dialog.setMessage("Siliniyor: " + index + "/" + contacts.DeletedItems.size());
            ContactResultModel oc = getContact(db,contact.Id);
            if (oc != null) {
                deleteFromContactStore(oc.ContactStoreId);
                deleteContactDb(db, contact.Id);
            }
            index++;
        }
        db.close();
    }

    /**
     * Builds a new raw contact from separate data rows, one for each kind. Email, Phone,
     * PhoneShort and ImageUrl must be non-null because isEmpty is called on them. Any exception
     * after the raw contact exists is logged and its id is still returned, so that entry may hold
     * only some rows. If the first insert fails, 0 is returned.
     */
    public long addContactToStore(ContactResultModel contact) {
        long rawContactId = 0;
        try{
            // Create an empty raw contact
            ContentValues values = new ContentValues();
            Uri uri = cr.insert(ContactsContract.RawContacts.CONTENT_URI, values);
            rawContactId= ContentUris.parseId(uri);

            // Add the contact name
            ContentValues values1 = new ContentValues();
            values1.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values1.put(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            values1.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.FirstName);
            values1.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.LastName);
            // Stores the model id as text in the generic DATA15 column of the name row.
            values1.put(ContactsContract.Data.DATA15, Integer.toString(contact.Id));
            cr.insert(ContactsContract.Data.CONTENT_URI, values1);

            // Add the email address
            if (!contact.Email.isEmpty()) {
                ContentValues values2 = new ContentValues();
                values2.put(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawContactId);
                values2.put(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                values2.put(ContactsContract.CommonDataKinds.Email.DATA, contact.Email);
                cr.insert(ContactsContract.Data.CONTENT_URI, values2);
            }

            // Add company
            ContentValues values3 = new ContentValues();
            values3.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values3.put(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
            values3.put(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.Company);
            values3.put(ContactsContract.CommonDataKinds.Organization.TITLE, contact.JobTitle);
            cr.insert(ContactsContract.Data.CONTENT_URI, values3);

            // Add mobile number
            if (!contact.Phone.isEmpty()) {
                ContentValues values4 = new ContentValues();
                values4.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                values4.put(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                values4.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.Phone);
                values4.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                cr.insert(ContactsContract.Data.CONTENT_URI, values4);
            }

            // Add short number (phoneShort) as work mobile
            if (!contact.PhoneShort.isEmpty()) {
                ContentValues values5 = new ContentValues();
                values5.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                values5.put(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                values5.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.PhoneShort);
                values5.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE);
                cr.insert(ContactsContract.Data.CONTENT_URI, values5);
            }

            // Add avatar image as PNG bytes
            if (!contact.ImageUrl.isEmpty())
            {
                // A failed download returns null and compress then throws; the catch below logs it
                // after the earlier rows have already been inserted.
                Bitmap contactImage = getBitmapFromURL(contact.ImageUrl);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                contactImage.compress(Bitmap.CompressFormat.PNG, 100, stream);

                byte[] byteArray = stream.toByteArray();

                ContentValues values6 = new ContentValues();
                values6.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                values6.put(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                values6.put(ContactsContract.CommonDataKinds.Photo.PHOTO, byteArray);
                cr.insert(ContactsContract.Data.CONTENT_URI, values6);
            }
        }
        catch(Exception e){
            Log.e("ADD CONTACT", e.getLocalizedMessage());
        }
        return rawContactId;
    }

    /**
     * Updates or inserts each kind of data row, matched by raw contact id and mimetype, plus phone
     * type for numbers. Returns oldId unless the name row is missing, in which case it returns the
     * id of a newly created raw contact that all later rows then target.
     */
    public long updateContactToStore(ContactResultModel contact, int oldId) {
        long rawContactId = oldId;

        // Update the contact name
        ContentValues values1 = new ContentValues();
        values1.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values1.put(ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values1.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.FirstName);
        values1.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.LastName);
        values1.put(ContactsContract.Data.DATA15, Integer.toString(contact.Id));

        Cursor cursor1 = cr.query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID + " = ?",
                new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, Long.toString(rawContactId)}, null);

        // The count decides between updating the existing name row and starting a new raw contact;
        // the old raw contact is not deleted on the insert path.
        if (cursor1.getCount() > 0) {
            cr.update(ContactsContract.Data.CONTENT_URI, values1,
                    ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID + " = ?",
                    new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, Long.toString(rawContactId)});
        }
        else {
            ContentValues values = new ContentValues();
            Uri uri = cr.insert(ContactsContract.RawContacts.CONTENT_URI, values);
            rawContactId= ContentUris.parseId(uri);
            // Replaces the old id put into values1 earlier, so the name row attaches to the new
            // raw contact.
            values1.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            cr.insert(ContactsContract.Data.CONTENT_URI, values1);
        }
        cursor1.close();

        // Update the email address
        if (!contact.Email.isEmpty()) {
            ContentValues values2 = new ContentValues();
            values2.put(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawContactId);
            values2.put(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            values2.put(ContactsContract.CommonDataKinds.Email.DATA, contact.Email);

            Cursor cursor2 = cr.query(ContactsContract.Data.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Email.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID + " = ?",
                    new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, Long.toString(rawContactId)}, null);

            if (cursor2.getCount() > 0) {
                cr.update(ContactsContract.Data.CONTENT_URI, values2,
                        ContactsContract.CommonDataKinds.Email.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID + " = ?",
                        new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, Long.toString(rawContactId)});
            } else cr.insert(ContactsContract.Data.CONTENT_URI, values2);
            cursor2.close();
        }

        // Update company
        ContentValues values3 = new ContentValues();
        values3.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values3.put(ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
        values3.put(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.Company);
        values3.put(ContactsContract.CommonDataKinds.Organization.TITLE, contact.JobTitle);

        // The organization row is always written or updated, so clearing company and title in the
        // model blanks them in the provider.
        Cursor cursor3 = cr.query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Organization.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID + " = ?",
                new String[]{ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, Long.toString(rawContactId)}, null);

        if (cursor3.getCount() > 0) {
            cr.update(ContactsContract.Data.CONTENT_URI, values3,
                    ContactsContract.CommonDataKinds.Organization.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID + " = ?",
                    new String[]{ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, Long.toString(rawContactId)});
        }
        else cr.insert(ContactsContract.Data.CONTENT_URI, values3);
        cursor3.close();

        // Update mobile number
        if (!contact.Phone.isEmpty()) {
            ContentValues values4 = new ContentValues();
            values4.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values4.put(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            values4.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.Phone);
            values4.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);

            // TYPE is part of the filter so that updating the TYPE_MOBILE row never overwrites the
            // TYPE_WORK_MOBILE row on the same raw contact, and the reverse holds in the next
            // block.
            Cursor cursor4 = cr.query(ContactsContract.Data.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.TYPE + " = ? AND " + ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = ?",
                    new String[]{Integer.toString(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, Long.toString(rawContactId)}, null);

            if (cursor4.getCount() > 0) {
                cr.update(ContactsContract.Data.CONTENT_URI, values4,
                        ContactsContract.CommonDataKinds.Phone.TYPE + " = ? AND " + ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = ?",
                        new String[]{Integer.toString(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, Long.toString(rawContactId)});
            }
            else cr.insert(ContactsContract.Data.CONTENT_URI, values4);
            cursor4.close();
        }

        // Update short number (phoneShort) as work mobile
        if (!contact.PhoneShort.isEmpty()) {
            ContentValues values5 = new ContentValues();
            values5.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values5.put(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            values5.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.PhoneShort);
            values5.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE);

            Cursor cursor5 = cr.query(ContactsContract.Data.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.TYPE + " = ? AND " + ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = ?",
                    new String[]{Integer.toString(ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, Long.toString(rawContactId)}, null);

            if (cursor5.getCount() > 0) {
                cr.update(ContactsContract.Data.CONTENT_URI, values5,
                        ContactsContract.CommonDataKinds.Phone.TYPE + " = ? AND " + ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = ?",
                        new String[]{Integer.toString(ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, Long.toString(rawContactId)});
            }
            else cr.insert(ContactsContract.Data.CONTENT_URI, values5);
            cursor5.close();
        }

        // Add avatar image only if the contact has no photo yet
        if (!contact.ImageUrl.isEmpty())
        {
            Cursor cursor6 = cr.query(ContactsContract.Data.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Photo.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID + " = ?",
                    new String[]{ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, Long.toString(rawContactId)}, null);
            // A photo is fetched only when the raw contact has none, so a changed ImageUrl never
            // replaces an existing photo; a failed download gives null and skips the insert.
            Bitmap contactImage = cursor6.getCount() == 0 ? getBitmapFromURL(contact.ImageUrl) : null;
            cursor6.close();
            if (contactImage != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                contactImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();

                ContentValues values6 = new ContentValues();
                values6.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                values6.put(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                values6.put(ContactsContract.CommonDataKinds.Photo.PHOTO, byteArray);
                cr.insert(ContactsContract.Data.CONTENT_URI, values6);
            }
        }
        return rawContactId;
    }

    /**
     * Sends every stored row to the provider again without checking whether it still exists first;
     * updateContactToStore's name-row check recreates missing entries and returns the id to keep.
     */
    public void syncDbContacts(ProgressDialog dialog) {
        SQLiteDatabase db = this.getWritableDatabase();
        List<ContactResultModel> contacts = getAllContacts();

        Integer index = 1;
        for (ContactResultModel c: contacts) {
            if (dialog != null) dialog.setMessage("Güncelleniyor: " + index + "/" + contacts.size());
            // Narrows the returned long raw contact id to int to match the model field and the
            // INTEGER column.
            c.ContactStoreId = (int) updateContactToStore(c, c.ContactStoreId);
            updateContactDb(db, c, false);
            index++;
        }
        db.close();
    }

    /**
     * Deletes each row's provider entry and then the row itself, so the table is empty afterwards;
     * syncContacts calls this on a first run.
     */
    public void resetAllContacts(ProgressDialog dialog) {
        SQLiteDatabase db = this.getWritableDatabase();
        List<ContactResultModel> contacts = getAllContacts();

        Integer index = 1;
        for (ContactResultModel c: contacts) {
            if (dialog != null) dialog.setMessage("Siliniyor: " + index + "/" + contacts.size());
            deleteFromContactStore(c.ContactStoreId);
            deleteContactDb(db, c.Id);
            index++;
        }
        db.close();
    }

    /**
     * Removes the data rows, then the raw contact, then the aggregate contact whose name comes
     * from that raw contact. The id is written into the selection as a number.
     */
    private void deleteFromContactStore(long rawContactId) {
        cr.delete(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactId, null);
        cr.delete(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts._ID + " = " + rawContactId, null);
        cr.delete(ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.NAME_RAW_CONTACT_ID + " = " + rawContactId, null);
    }

    /**
     * Counts data rows for the id; a null cursor is treated as absent, so a missing raw contact
     * returns false.
     */
    private boolean checkContactIsExistInStore(long rawContactId) {
        Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.RAW_CONTACT_ID + " = ?",
                new String[]{Long.toString(rawContactId)}, null);
        boolean exists = (c != null && c.getCount() > 0);
        if (c != null) c.close();
        return exists;
    }

    /**
     * Matches DATA1 across every mimetype, where email rows keep the address, and returns the raw
     * contact id of the first hit, or -1 when nothing matches.
     */
    private long getRawContactIdByEmail(String email) {
        long result = -1;
        Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.DATA1 + " = ?",
                new String[]{email}, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
        }
        return result;
    }

    /**
     * Does blocking network I/O on the caller's thread, so it must not run on the main thread. It
     * returns null on any IOException, and a malformed URL is one of these. It can also return
     * null when the bytes do not decode as an image.
     */
    public Bitmap getBitmapFromURL(String src){
        try{
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
