/*
 * Reads a user's profile fields from JSON, turning each missing or JSON-null key into an empty
 * string. It has no no-argument constructor, so every instance comes from a JSONObject, and its
 * field names are lower camel case unlike the other models.
 */
package com.galvalia.rehber.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoModel {
    public String firstName;
    public String lastName;
    public String email;
    public String imageUrl;
    public String phone;
    public String phoneShort;

    public UserInfoModel(JSONObject json)throws JSONException {
        if (!json.isNull("firstName")) {
            firstName = json.getString("firstName");
        } else {
            firstName = "";
        }

        if (!json.isNull("lastName")) {
            lastName = json.getString("lastName");
        } else {
            lastName = "";
        }

        if (!json.isNull("email")) {
            email = json.getString("email");
        } else {
            email = "";
        }

        // The image address comes from the key image, not imageUrl as in ContactResultModel.
        if (!json.isNull("image")) {
            imageUrl = json.getString("image");
        } else {
            imageUrl = "";
        }

        if (!json.isNull("phone")) {
            phone = json.getString("phone");
        } else {
            phone = "";
        }

        if (!json.isNull("phoneSort")) {
            phoneShort = json.getString("phoneSort");
        } else {
            phoneShort = "";
        }
    }


}
