/*
 * Parses a login-token response into an expiry date, result code, error text, token and user id,
 * with the same empty-string and zero defaults as the other models. MyFirebaseMessagingService
 * treats a non-empty Token as a successful login.
 */
package com.galvalia.rehber.Models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenModel {
    public Date Expires;
    public int Result;
    public String Err;
    public String Token;
    public String UserId;

    public TokenModel (JSONObject json) throws JSONException {
        // Expires uses the same zone-less pattern as ContactListModel, and missing, null or
        // unparseable values all leave it null.
        if(!json.isNull("expires")){
            String _str = json.getString("expires");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            try {
                Expires = format.parse(_str);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }else{
            Expires = null;
        }

        if(!json.isNull("result")){
            Result = json.getInt("result");
        }else{
            Result = 0;
        }

        if(!json.isNull("err")){
            Err = json.getString("err");
        }else{
            Err = "";
        }

        if(!json.isNull("token")){
            Token = json.getString("token");
        }else{
            Token = "";
        }

        if(!json.isNull("userId")){
            UserId = json.getString("userId");
        }else{
            UserId = "";
        }
    }

    public TokenModel() {
    }
}
