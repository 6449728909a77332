/*
 * Tests the FCM jobs by feeding MyFirebaseMessagingService messages built from key and value
 * pairs. The service logs in with the stored credentials and syncs against the server started by
 * StandIns. Between pushes, the tests edit the server's data file to add, change or delete
 * contacts. They then check the address book, the app's table, the stored sync time and the posted
 * notifications. A reset must replace every synced raw contact with a new one and leave the user's
 * own contact alone.
 */
package com.galvalia.rehber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;

import com.galvalia.rehber.Models.ContactListModel;
import com.galvalia.rehber.Utils.RestReader;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** Jobs 1 to 3: FCM messages as MyFirebaseMessagingService receives them. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest extends StandIns {
    /**
     * A change time later than the stored sync time. The server skips contacts changed before the
     * requested time, so edits stamped with this value are always sent.
     */
    private static final String LATER = "2099-01-01T00:00:00";

    private void push(String... data) {
        Bundle bundle = new Bundle();
        // Reads the arguments in pairs, so an odd count would throw.
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        // create() runs the service's onCreate before the message is delivered.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(bundle));
        idle();
    }

    /**
     * Stores credentials under the same keys that a login writes, so the service can log in by
     * itself.
     */
    private void storeCredentials(String password) {
        preferences().edit().putString(context.getString(R.string.SHAREDUSERNAME), "ahmet")
                .putString(context.getString(R.string.SHAREDPASSWORD), password).commit();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class));
    }

    private String lastSync() {
        return preferences().getString(context.getString(R.string.SHAREDLASTUPDATE), null);
    }

    @Test
    public void testMessageOnlyShowsItsNotification() {
        storeCredentials("Rehber2026");
        // A data-only test message shows nothing, which is why the count below is 1 and not 2.
        push("testmsg", "1"); // with no notification part: nothing is shown
        // In the RemoteMessage bundle, gcm.n.e set to "1" marks a notification part, whose title
        // and body come from gcm.n.title and gcm.n.body.
        push("testmsg", "1", "gcm.n.e", "1", "gcm.n.title", "Deneme", "gcm.n.body", "Merhaba");

        Notification notification = notifications().getNotification(0);
        assertEquals("Deneme", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Merhaba", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.cits, notification.getSmallIcon().getResId());
        // Tapping the notification opens the launcher screen.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, notifications().size());
        // A test message doesn't sync.
        assertTrue(tableNames().isEmpty());
    }

    @Test
    public void pushSyncBringsTheServersChanges() throws Exception {
        storeCredentials("Rehber2026");
        push("kind", "update");

        assertEquals(SERVER_CONTACTS, addressBookNames());
        assertEquals(SERVER_CONTACTS, tableNames());
        // Only one contact has an image file beside the data file, so exactly one photo row is
        // written.
        assertEquals(1, context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.MIMETYPE + " = ?", new String[]{Photo.CONTENT_ITEM_TYPE}, null).getCount());
        assertTrue(lastSync().matches("\\d\\d\\.\\d\\d\\.\\d{4}-\\d\\d:\\d\\d"));
        // The sync notification is posted under id 1, the test message's under id 0.
        assertEquals(context.getString(R.string.PushSyncUpdateTitle),
                notifications().getNotification(1).extras.getString(Notification.EXTRA_TITLE));

        // Renames contact 2 (giving it an image the server can't find), deletes contact 3 and adds
        // contact 4.
        editServerData(
                // Mehmet has no photo yet, and his new one can't be fetched.
                new JSONObject().put("id", 2).put("firstName", "Mehmet").put("lastName", "Öztürk")
                        .put("image", "missing.png").put("changed", LATER),
                new JSONObject().put("id", 3).put("deleted", true).put("changed", LATER),
                new JSONObject().put("id", 4).put("firstName", "Can").put("lastName", "Arslan").put("changed", LATER));
        // A message with no data keys still syncs, as the assertions below show.
        push();

        // Sorted, since the helpers sort the names they return.
        List<String> changed = List.of("Ayşe Yılmaz", "Can Arslan", "Mehmet Öztürk");
        assertEquals(changed, addressBookNames());
        assertEquals(changed, tableNames());
        // Asking from the stored time returns only the two edits stamped LATER, plus contact 3 as
        // deleted. This shows the stored time lies before those edits.
        ContactListModel sinceLastSync = RestReader.getContacts(lastSync());
        assertEquals(2, sinceLastSync.Items.size());
        assertEquals(3, sinceLastSync.DeletedItems.get(0).Id);

        // An answer without lastUpdate keeps the stored time.
        String stored = lastSync();
        // The server now sends lastUpdate as null.
        serverSendsNoLastUpdate();
        push();
        assertEquals(stored, lastSync());
    }

    @Test
    public void aContactWhoseNameWasRemovedByHandIsWrittenAnewAndStillDeleted() throws Exception {
        storeCredentials("Rehber2026");
        push();
        // Removes only the name rows; the raw contact itself stays.
        context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, StructuredName.GIVEN_NAME + " = ?", new String[]{"Mehmet"});
        editServerData(new JSONObject().put("id", 2).put("firstName", "Mehmet").put("lastName", "Kaya").put("changed", LATER));
        // The changed contact gets a new name row, so the original name list is back.
        push();
        assertEquals(SERVER_CONTACTS, addressBookNames());

        // Deleting contact 2 must still remove it even though its name row was rewritten.
        editServerData(new JSONObject().put("id", 2).put("deleted", true).put("changed", LATER));
        push();
        assertEquals(List.of("Ayşe Yılmaz", "Zeynep Çelik"), addressBookNames());
    }

    @Test
    public void pushWithoutCredentialsOrWithAWrongPasswordChangesNothing() {
        // With no stored credentials there is nothing to log in with.
        push("kind", "update");
        // A password the server refuses.
        storeCredentials("yanlış");
        push("kind", "update");

        assertTrue(addressBookNames().isEmpty());
        assertTrue(tableNames().isEmpty());
        assertNull(lastSync());
        // Neither push may post a notification either.
        assertEquals(0, notifications().size());
    }

    @Test
    public void resetRemovesEveryContactAndBringsThemAllBack() {
        // The user's own contact, whose id is one that the synced raw contacts take too.
        Uri own = context.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, new ContentValues());
        storeCredentials("Rehber2026");
        push();
        List<Long> before = rawContactIds();
        // The reset1 key starts a reset.
        push("reset1", "1");

        // The user's own contact must survive the reset.
        assertEquals(1, context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
                ContactsContract.Contacts._ID + " = ?", new String[]{own.getLastPathSegment()}, null).getCount());

        assertEquals(SERVER_CONTACTS, addressBookNames());
        assertEquals(SERVER_CONTACTS, tableNames());
        // The provider's AUTOINCREMENT never reuses an id, so sharing no ids shows that every old
        // raw contact was deleted and new ones were inserted.
        assertTrue(Collections.disjoint(before, rawContactIds()));
    }

    private List<Long> rawContactIds() {
        List<Long> ids = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(RawContacts.CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) ids.add(cursor.getLong(0));
        return ids;
    }
}
