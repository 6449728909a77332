/*
 * Turns one JSON contact-sync response into public fields: a result code, an error text, a
 * last-update time, and two lists of ContactResultModel for current and deleted contacts. The
 * empty constructor leaves everything at Java defaults, so its lists stay null.
 */
package com.galvalia.rehber.Models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactListModel {
    public int Result;
    public String Err;
    public Date LastUpdate;
    public List<ContactResultModel> Items;
    public List<ContactResultModel> DeletedItems;

    public ContactListModel(JSONObject json) throws JSONException {
        if (!json.isNull("result")) {
            Result = json.getInt("result");
        } else {
            Result = 0;
        }

        if (!json.isNull("err")) {
            Err = json.getString("err");
        } else {
            Err = "";
        }

        // A missing, null or unparseable lastUpdate all leave LastUpdate null, and the pattern has
        // no zone, so the text is read in the device's default time zone.
        if (!json.isNull("lastUpdate")) {
            String _str = json.getString("lastUpdate");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            try {
                LastUpdate = format.parse(_str);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            LastUpdate = null;
        }

        Items = new ArrayList<>();
        // Unlike the scalar fields, a missing contacts or deletedContacts array is not defaulted:
        // getJSONArray throws JSONException and the whole constructor fails.
        JSONArray _itemsArray = json.getJSONArray("contacts");
        for (int i = 0; i < _itemsArray.length(); i++) {
            ContactResultModel _item = new ContactResultModel(_itemsArray.getJSONObject(i));
            Items.add(_item);
        }

        DeletedItems = new ArrayList<>();
        JSONArray _delItemsArray = json.getJSONArray("deletedContacts");
        for (int i = 0; i < _delItemsArray.length(); i++) {
            ContactResultModel _item = new ContactResultModel(_delItemsArray.getJSONObject(i));
            DeletedItems.add(_item);
        }
    }

    public ContactListModel() {
    }

}
