/*
 * Reacts to Firebase Cloud Messaging pushes by either resyncing the local contact store or showing
 * a test notification. onMessageReceived reads two data flags and, for ordinary pushes, starts
 * SyncContactTask, which logs in again with credentials kept in SharedPreferences, fetches
 * contacts changed since the stored last-update mark (or all of them on reset), hands them to
 * DbHelper, saves the new mark and posts a notification. Test pushes skip the sync and go to
 * sendNotification. The token obtained is placed on RestReader before the contact fetch.
 */
package com.galvalia.rehber;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.galvalia.rehber.Models.ContactListModel;
import com.galvalia.rehber.Models.TokenModel;
import com.galvalia.rehber.Utils.DbHelper;
import com.galvalia.rehber.Utils.RestReader;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Both flags default to false; a flag is set only when its data key holds exactly the
        // string "1", so values such as "true" or "01" are ignored.
        boolean isReset = false;
        boolean isTestMessage = false;

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {

            // Example: data {reset1:"1"} with no testmsg gives isReset true and isTestMessage
            // false, so a full resync starts.
            if(remoteMessage.getData().containsKey("reset1") && remoteMessage.getData().get("reset1").equals("1"))
                isReset = true;

            if(remoteMessage.getData().containsKey("testmsg") && remoteMessage.getData().get("testmsg").equals("1"))
                isTestMessage = true;

            Log.d(TAG, "RESET: " + isReset);
        }else{
            isReset = false;
        }

        // A test push never syncs, and a test push without a notification part does nothing at
        // all; any other push syncs whether or not it carries a notification.
        if(!isTestMessage)
        {
            new SyncContactTask(isReset).execute();
        }else if (remoteMessage.getNotification() != null){
            // Test messages are only shown as a notification, if they have one
            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }



    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param title FCM message title received.
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String title, String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT lets the pending intent open MainActivity once, and
        // CLEAR_TOP closes activities above an existing MainActivity in the task instead of
        // stacking a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);


        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.cits)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new test notification replace the previous one, while the sync
        // notification uses id 1 and is kept apart.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());

    }

    /**
     * Runs the re-login, fetch and database sync in doInBackground, off the main thread. The reset
     * flag is fixed at construction, and the two model fields hold the results of the run.
     */
    private class SyncContactTask extends AsyncTask<Void, Void, Void> {
        TokenModel tokenModel;
        ContactListModel resultModel;
        boolean _resetData;
        public SyncContactTask(boolean resetData){
            _resetData=resetData;

        }




        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Log.d("PUSH", "PUSH SYNC");
                //Login info from store
                SharedPreferences sharedPref = getSharedPreferences(
                        getString(R.string.SHAREDKEY), Context.MODE_PRIVATE);

                String last_update = sharedPref.getString(getString(R.string.SHAREDLASTUPDATE), "");
                String username = sharedPref.getString(getString(R.string.SHAREDUSERNAME), "");
                String password = sharedPref.getString(getString(R.string.SHAREDPASSWORD), "");

                // Without both a stored username and a stored password nothing happens: no
                // request, no database change, no notification.
                if(!username.isEmpty() && !password.isEmpty()){
                    tokenModel = RestReader.getToken(username, password);

                    // A null or empty token counts as a failed login, and the task ends silently.
                    if(tokenModel.Token != null && tokenModel.Token.length() > 0){

                        //Save model to RestReader
                        RestReader.token = tokenModel;

                        // A reset asks for everything by passing an empty mark instead of the
                        // stored one, and syncContacts receives the same flag.
                        resultModel = RestReader.getContacts(_resetData ? "" : last_update);

                        //SAVE using dbHelper
                        DbHelper dbHelper = new DbHelper(getApplicationContext(), getContentResolver());
                        dbHelper.syncContacts(resultModel,_resetData,null);

                        SharedPreferences.Editor editor = sharedPref.edit();
                        // Stores day.month.year-hour:minute, so the seconds of LastUpdate are
                        // dropped. This pattern differs from the one ContactListModel parses.
                        // Without a LastUpdate the stored time stays.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy-HH:mm");
                        String dateTime = resultModel.LastUpdate == null ? last_update : simpleDateFormat.format(resultModel.LastUpdate);
                        editor.putString(getString(R.string.SHAREDLASTUPDATE), dateTime);

                        // commit writes synchronously, which is acceptable here because this code
                        // runs on the background thread.
                        editor.commit();

                        Log.d("PUSH", "PUSH SYNC DONE");

                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                                getString(R.string.default_notification_channel_id))
                                .setSmallIcon(R.drawable.cits)
                                .setContentTitle(getString(R.string.PushSyncUpdateTitle))
                                .setContentText(getString(R.string.PushSyncUpdateBody))
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                        // Id 1 keeps the sync notice separate from test notifications, and each
                        // later sync replaces the earlier notice.
                        notificationManager.notify(1, notificationBuilder.build());


                    }

                }

            } catch (JSONException e) {
                // Each listed checked exception is only printed. One thrown by the login, fetch or
                // database step skips the timestamp write and the notification, so the next push
                // starts again from the old mark.
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }


}
