package com.galvalia.rehber.Utils;

import com.galvalia.rehber.Models.ContactListModel;
import com.galvalia.rehber.Models.TokenModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the company's REST contact server. Its base address is the setting (system property)
 * "rehber.server".
 */
public class RestReader {

    public static final String SERVER_SETTING = "rehber.server";

    /**
     * The login of the current sync; getContacts sends its token.
     */
    public static TokenModel token;

    /**
     * Logs in with the user name and the password, which is sent encrypted by CryptoHandler. A
     * refused login gives a model whose Token is "".
     */
    public static TokenModel getToken(String username, String password)
            throws JSONException, UnsupportedEncodingException, NoSuchAlgorithmException,
            NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException {
        String body = "username=" + URLEncoder.encode(username, "UTF-8")
                + "&password=" + URLEncoder.encode(CryptoHandler.getInstance().encrypt(password), "UTF-8");
        return new TokenModel(request("token", body, null));
    }

    /**
     * Fetches the contacts changed since lastUpdate, the dd.MM.yyyy-HH:mm text that a sync
     * stores; "" fetches all.
     */
    public static ContactListModel getContacts(String lastUpdate)
            throws JSONException, ParseException, UnsupportedEncodingException {
        String since = "";
        if (!lastUpdate.isEmpty()) {
            SimpleDateFormat stored = new SimpleDateFormat("dd.MM.yyyy-HH:mm");
            since = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(stored.parse(lastUpdate));
        }
        return new ContactListModel(request("contacts?lastUpdate=" + URLEncoder.encode(since, "UTF-8"), null, token.Token));
    }

    /**
     * GET, or POST of a form when body is given, with the bearer token when one is given. A
     * request that fails answers like a refused one, {"result":0,"err":...}: the callers catch no
     * IOException.
     */
    private static JSONObject request(String path, String body, String bearer) throws JSONException {
        try {
            URL url = new URL(System.getProperty(SERVER_SETTING, "http://localhost:8080/") + path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if (bearer != null) connection.setRequestProperty("Authorization", "Bearer " + bearer);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream output = connection.getOutputStream();
                output.write(body.getBytes("UTF-8"));
                output.close();
            }
            InputStream input = connection.getResponseCode() < 400
                    ? connection.getInputStream() : connection.getErrorStream();
            if (input == null) throw new IOException("HTTP " + connection.getResponseCode());
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) text.append(line);
            reader.close();
            return new JSONObject(text.toString());
        } catch (IOException e) {
            JSONObject error = new JSONObject();
            error.put("result", 0);
            error.put("err", String.valueOf(e.getMessage()));
            return error;
        }
    }
}
