/*
 * Runs the launcher screen, where the user logs in, resyncs or removes the synced contacts, and
 * sees how many are synced. onCreate builds the views and the DbHelper, creates the notification
 * channel, asks for contact permissions and shows the count. Each button click starts a fresh
 * ContactTask. The task shows a progress dialog, does the work on a background thread and returns
 * a string resource id (0 when there is nothing to say). Back on the main thread it closes the
 * dialog, shows that id as a toast and refreshes the count. A login stores the credentials, sets
 * RestReader.token, fetches every contact and saves the server's LastUpdate.
 */
package com.galvalia.rehber;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalia.rehber.Models.ContactListModel;
import com.galvalia.rehber.Models.TokenModel;
import com.galvalia.rehber.Utils.DbHelper;
import com.galvalia.rehber.Utils.RestReader;

import java.text.SimpleDateFormat;

/**
 * The launcher screen: login with the first sync, Update all and Remove all, and the count of
 * synced contacts.
 */
public class MainActivity extends Activity {

    private EditText txtUsername;
    private EditText txtPassword;
    private TextView txtCount;
    /**
     * A single helper, built in onCreate, serves the count and all three branches of ContactTask.
     */
    private DbHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        txtUsername = findViewById(R.id.txtUsername);
        txtPassword = findViewById(R.id.txtPassword);
        txtCount = findViewById(R.id.txtCount);
        // Must exist before showCount at the end of onCreate, which reads the count through it.
        dbHelper = new DbHelper(getApplicationContext(), getContentResolver());

        // Both notifications of MyFirebaseMessagingService are posted on this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id),
                    getString(R.string.channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // From API 23 these are runtime permissions. Below that they are granted at install, so no
        // request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS}, 1);
        }
        showCount();
    }

    /**
     * The login, Update all and Remove all buttons (android:onClick in the layout).
     */
    public void onButtonClick(View view) {
        String username = txtUsername.getText().toString();
        String password = txtPassword.getText().toString();
        // Only the login button needs both fields. Update all and Remove all never read them, so
        // they run even when the fields are empty.
        if (view.getId() == R.id.btnLogin && (username.isEmpty() || password.isEmpty())) {
            Toast.makeText(this, R.string.empty_fields, Toast.LENGTH_LONG).show();
        } else {
            // An AsyncTask can run only once, so every click builds a new one.
            new ContactTask(view.getId(), username, password).execute();
        }
    }

    private void showCount() {
        // The count fills the format argument of contacts_count. For example, three synced
        // contacts give the text that the tests compare against.
        txtCount.setText(getString(R.string.contacts_count, dbHelper.getContactsCount()));
    }

    /**
     * Runs the button's work off the main thread; DbHelper sets the dialog's text as it goes.
     * The result is the string of a message for the user, or 0.
     */
    private class ContactTask extends AsyncTask<Void, Void, Integer> {
        /**
         * The clicked view's id picks the branch in doInBackground.
         */
        int button;
        String username;
        String password;
        ProgressDialog dialog;

        public ContactTask(int button, String username, String password) {
            this.button = button;
            this.username = username;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            // An indeterminate dialog. doInBackground hands it to DbHelper, so it must exist
            // before the background work starts.
            dialog = ProgressDialog.show(MainActivity.this, null, getString(R.string.please_wait), true);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // Any id other than these two is treated as a login.
                if (button == R.id.btnUpdateAll) {
                    dbHelper.syncDbContacts(dialog);
                } else if (button == R.id.btnRemoveAll) {
                    dbHelper.resetAllContacts(dialog);
                } else {
                    return login();
                }
            } catch (Exception e) {
                // Every exception in the three branches, including one thrown inside login, ends
                // up here as sync_failed. A refused login is not an exception; login returns
                // wrong_login instead.
                Log.e("SYNC", "sync failed", e);
                return R.string.sync_failed;
            }
            // 0 tells onPostExecute to show no toast.
            return 0;
        }

        private Integer login() throws Exception {
            TokenModel tokenModel = RestReader.getToken(username, password);
            // Returning here, before any preference is written, keeps a refused login from storing
            // anything.
            if (tokenModel.Token == null || tokenModel.Token.isEmpty()) return R.string.wrong_login;

            SharedPreferences sharedPref = getSharedPreferences(getString(R.string.SHAREDKEY), Context.MODE_PRIVATE);
            // commit writes synchronously. The credentials are saved before the contacts are
            // fetched, so they stay saved even if the fetch or the sync below throws.
            sharedPref.edit()
                    .putString(getString(R.string.SHAREDUSERNAME), username)
                    .putString(getString(R.string.SHAREDPASSWORD), password)
                    .commit();

            // getContacts sends the bearer token from this static field, so it must be set before
            // the next line.
            RestReader.token = tokenModel;
            // An empty lastUpdate asks the server for all contacts, not just recent changes.
            ContactListModel resultModel = RestReader.getContacts("");
            dbHelper.syncContacts(resultModel, true, dialog);

            // Stored as MyFirebaseMessagingService stores it; without a LastUpdate the next sync
            // fetches all.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy-HH:mm");
            // The pattern keeps whole minutes only. A LastUpdate of 10:30:15 is stored as …-10:30,
            // so the next getContacts asks for changes from 10:30:00 onward.
            sharedPref.edit()
                    .putString(getString(R.string.SHAREDLASTUPDATE),
                            resultModel.LastUpdate == null ? "" : simpleDateFormat.format(resultModel.LastUpdate))
                    .commit();
            return 0;
        }

        @Override
        protected void onPostExecute(Integer message) {
            // The dialog is closed on every result, including failures.
            dialog.dismiss();
            // message is a string resource id, which is why Toast.makeText receives an int here.
            if (message != 0) Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
            // The count is refreshed after every outcome, since a failed sync may still have
            // written some contacts.
            showCount();
        }
    }
}
