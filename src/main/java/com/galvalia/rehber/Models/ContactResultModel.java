/*
 * Holds one contact read from a JSON object, the form used for each entry of ContactListModel's
 * current and deleted lists. Every text field follows one rule: a missing or JSON-null key becomes
 * an empty string, so objects built from JSON never carry null text, and a missing id becomes 0.
 * The empty constructor instead leaves all strings null and all ints 0.
 */
package com.galvalia.rehber.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactResultModel {
    public int Id;
    public String FirstName;
    public String LastName;
    public String Phone;
    public String PhoneShort;
    public String Email;
    public String Company;
    public String JobTitle;
    public String ImageUrl;
    public String Manager;
    public String ManagerPhone;
    public String ManagerPhoneShort;
    public int ContactStoreId;

    /**
     * Each key is checked with isNull before it is read, so only a present, non-null value reaches
     * getInt or getString. A present value of the wrong type can still throw JSONException, for
     * example a non-numeric id.
     */
    public ContactResultModel(JSONObject json) throws JSONException {
        if (!json.isNull("id")) {
            Id = json.getInt("id");
        } else {
            Id = 0;
        }

        if (!json.isNull("firstName")) {
            FirstName = json.getString("firstName");
        } else {
            FirstName = "";
        }

        if (!json.isNull("lastName")) {
            LastName = json.getString("lastName");
        } else {
            LastName = "";
        }

        // Phone and its short form are separate, independently defaulted strings; for example
        // {"phone":"123"} gives Phone "123" and PhoneShort "".
        if (!json.isNull("phone")) {
            Phone = json.getString("phone");
        } else {
            Phone = "";
        }

        if (!json.isNull("phoneShort")) {
            PhoneShort = json.getString("phoneShort");
        } else {
            PhoneShort = "";
        }

        if (!json.isNull("email")) {
            Email = json.getString("email");
        } else {
            Email = "";
        }

        if (!json.isNull("company")) {
            Company = json.getString("company");
        } else {
            Company = "";
        }

        if (!json.isNull("jobTitle")) {
            JobTitle = json.getString("jobTitle");
        } else {
            JobTitle = "";
        }

        if (!json.isNull("imageUrl")) {
            ImageUrl = json.getString("imageUrl");
        } else {
            ImageUrl = "";
        }

        if (!json.isNull("manager")) {
            Manager = json.getString("manager");
        } else {
            Manager = "";
        }

        if (!json.isNull("managerPhone")) {
            ManagerPhone = json.getString("managerPhone");
        } else {
            ManagerPhone = "";
        }

        if (!json.isNull("managerPhoneShort")) {
            ManagerPhoneShort = json.getString("managerPhoneShort");
        } else {
            ManagerPhoneShort = "";
        }
    }

    public ContactResultModel() {

    }
}
