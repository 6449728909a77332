/*
 * Tests the launcher screen under Robolectric, with the contact server and the address book
 * started by StandIns. Each test opens a new MainActivity, fills in the fields, clicks a button
 * and then checks the address book, the app's table, the stored preferences, the toasts and the
 * count text. The background work runs inline because StandIns overrides the AsyncTask executor.
 * The result is posted to the main looper, which click then drains.
 */
package com.galvalia.rehber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 to 6: the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StandIns {
    private MainActivity activity;

    @Before
    public void open() {
        // setup() runs the lifecycle through onResume, so the channel, the permission request and
        // the first count already exist when a test starts.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void login(String username, String password) {
        ((EditText) activity.findViewById(R.id.txtUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.txtPassword)).setText(password);
        click(R.id.btnLogin);
    }

    private void click(int button) {
        activity.findViewById(button).performClick();
        // onPostExecute is posted to the main looper. Without this idle, the toast, the dialog
        // dismissal and the count update would not have happened yet when the assertions run.
        idle();
    }

    private String shownCount() {
        return ((TextView) activity.findViewById(R.id.txtCount)).getText().toString();
    }

    @Test
    public void loginStoresTheCredentialsAndSyncsAllContacts() {
        assertNotNull(context.getSystemService(NotificationManager.class)
                .getNotificationChannel(context.getString(R.string.default_notification_channel_id)));
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The address book is empty before any login, so the count is 0.
        assertEquals("Eşitlenen kişi sayısı: 0", shownCount());

        login("ahmet", "Rehber2026");

        // A login fills both the phone's address book and the app's own table with the server's
        // three contacts.
        assertEquals(SERVER_CONTACTS, addressBookNames());
        assertEquals(SERVER_CONTACTS, tableNames());
        assertEquals("ahmet", preferences().getString(context.getString(R.string.SHAREDUSERNAME), null));
        assertEquals("Rehber2026", preferences().getString(context.getString(R.string.SHAREDPASSWORD), null));
        // The stored time follows the dd.MM.yyyy-HH:mm pattern that MainActivity writes and
        // RestReader.getContacts parses back.
        assertTrue(preferences().getString(context.getString(R.string.SHAREDLASTUPDATE), "")
                .matches("\\d\\d\\.\\d\\d\\.\\d{4}-\\d\\d:\\d\\d"));
        assertEquals("Eşitlenen kişi sayısı: 3", shownCount());
    }

    @Test
    public void aServerAnswerWithoutLastUpdateStillLogsIn() throws Exception {
        // Login must accept a null LastUpdate without a sync_failed toast and still sync every
        // contact.
        serverSendsNoLastUpdate();
        login("ahmet", "Rehber2026");

        // A null toast means onPostExecute received 0.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("Eşitlenen kişi sayısı: 3", shownCount());
    }

    @Test
    public void anEmptyFieldOrAWrongPasswordIsToldAndStoresNothing() {
        // An empty password is stopped in onButtonClick, before any task starts.
        login("ahmet", "");
        assertEquals(context.getString(R.string.empty_fields), ShadowToast.getTextOfLatestToast());
        // The server refuses this password, so login returns wrong_login before anything is
        // stored.
        login("ahmet", "yanlış");
        assertEquals(context.getString(R.string.wrong_login), ShadowToast.getTextOfLatestToast());

        // Neither attempt may write a preference or a contact.
        assertTrue(preferences().getAll().isEmpty());
        assertTrue(addressBookNames().isEmpty());
    }

    @Test
    public void updateAllBringsBackAContactDeletedByHand() {
        login("ahmet", "Rehber2026");
        // Looks up the raw contact id through the given-name data row, then removes its data rows
        // and the raw contact itself, as a user deleting the contact would.
        Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI, new String[]{Data.RAW_CONTACT_ID},
                StructuredName.GIVEN_NAME + " = ?", new String[]{"Mehmet"}, null);
        cursor.moveToFirst();
        String[] mehmet = {cursor.getString(0)};
        context.getContentResolver().delete(Data.CONTENT_URI, Data.RAW_CONTACT_ID + " = ?", mehmet);
        context.getContentResolver().delete(RawContacts.CONTENT_URI, RawContacts._ID + " = ?", mehmet);

        // Update all must write the missing contact back.
        click(R.id.btnUpdateAll);

        assertEquals(SERVER_CONTACTS, addressBookNames());
    }

    @Test
    public void removeAllEmptiesTheAddressBookAndTheTable() {
        login("ahmet", "Rehber2026");
        // Remove all must empty both the address book and the table, and the refreshed count must
        // drop to 0.
        click(R.id.btnRemoveAll);

        assertTrue(addressBookNames().isEmpty());
        assertTrue(tableNames().isEmpty());
        assertEquals("Eşitlenen kişi sayısı: 0", shownCount());
    }
}
