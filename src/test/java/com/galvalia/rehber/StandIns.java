/*
 * Sets up each test's environment and gives the tests shared helpers. Before each test, the data
 * file and image are copied into a fresh temporary folder, the ContactServer is started on that
 * copy and its address is put where RestReader reads it. The contacts provider is registered, and
 * AsyncTask work is made to run inline. Helpers drain the main looper, open the app's preferences,
 * edit the server's data file and list the sorted names in the address book and in the app's
 * table. The server is stopped after each test.
 */
package com.galvalia.rehber;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.galvalia.rehber.Models.ContactResultModel;
import com.galvalia.rehber.Utils.DbHelper;
import com.galvalia.rehber.Utils.RestReader;
import com.galvalia.stubs.AddressBookProvider;
import com.galvalia.stubs.ContactServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs a test against the stand-ins: the contact server on a copy of stubs/contacts.json, and the
 * address book. AsyncTasks run at once on the calling thread.
 */
public abstract class StandIns {
    /**
     * The server's contacts as the two name helpers return them: first and last name, sorted.
     */
    static final List<String> SERVER_CONTACTS = List.of("Ayşe Yılmaz", "Mehmet Kaya", "Zeynep Çelik");

    /**
     * A new folder for each test, so edits to the data file never reach stubs/contacts.json.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Path data;
    ContactServer server;
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startStandIns() throws Exception {
        data = folder.getRoot().toPath().resolve("contacts.json");
        // Resolved against the working directory the tests run in.
        Files.copy(Path.of("stubs/contacts.json"), data);
        // The image goes beside the data file, because the server serves /images/N from the data
        // file's folder.
        Files.copy(Path.of("stubs/ayse.png"), data.resolveSibling("ayse.png"));
        server = new ContactServer(data);
        // RestReader reads this setting on every request, so each test talks to its own server.
        System.setProperty(RestReader.SERVER_SETTING, server.url());
        Robolectric.setupContentProvider(AddressBookProvider.class, ContactsContract.AUTHORITY);
        // Background work then runs on the calling thread; only the main-thread callbacks still
        // wait for idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        // The server gives up its port; the next test starts a new one.
        server.stop();
    }

    static void idle() {
        // Runs every task queued on the main looper, such as onPostExecute.
        shadowOf(Looper.getMainLooper()).idle();
    }

    SharedPreferences preferences() {
        // The same file that MainActivity and the push service write to.
        return context.getSharedPreferences(context.getString(R.string.SHAREDKEY), Context.MODE_PRIVATE);
    }

    /** Edits the server's data file as a person would: each change replaces the contact of its id, or is added. */
    void editServerData(JSONObject... changes) throws Exception {
        JSONObject file = new JSONObject(Files.readString(data));
        JSONArray contacts = file.getJSONArray("contacts");
        for (JSONObject change : changes) {
            // Defaults to the array's length, so put appends when no id matches. For example, with
            // three contacts a change to id 4 goes to index 3, while a change to an id found at
            // index 1 replaces that entry.
            int at = contacts.length();
            for (int i = 0; i < contacts.length(); i++) {
                if (contacts.getJSONObject(i).getInt("id") == change.getInt("id")) at = i;
            }
            contacts.put(at, change);
        }
        Files.writeString(data, file.toString());
    }

    void serverSendsNoLastUpdate() throws Exception {
        // JSONObject.NULL keeps the key, so the server's has check is true and it sends null
        // instead of its own time.
        Files.writeString(data, new JSONObject(Files.readString(data)).put("lastUpdate", JSONObject.NULL).toString());
    }

    /** The names in the address book, sorted. */
    List<String> addressBookNames() {
        List<String> names = new ArrayList<>();
        // Only the structured-name rows, read as given name then family name.
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME},
                ContactsContract.Data.MIMETYPE + " = ?", new String[]{StructuredName.CONTENT_ITEM_TYPE}, null);
        while (cursor.moveToNext()) names.add(cursor.getString(0) + " " + cursor.getString(1));
        cursor.close();
        // Sorted so that the insertion order doesn't matter in the comparisons.
        Collections.sort(names);
        return names;
    }

    /** The names in the app's table, sorted. */
    List<String> tableNames() {
        List<String> names = new ArrayList<>();
        // A new helper on each call reads what the app's table holds right now.
        for (ContactResultModel contact : new DbHelper(context, context.getContentResolver()).getAllContacts()) {
            names.add(contact.FirstName + " " + contact.LastName);
        }
        Collections.sort(names);
        return names;
    }
}
