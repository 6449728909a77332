/*
 * Wraps a version string read from the capitalised Version key, defaulting to an empty string when
 * that key is missing or null.
 */
package com.galvalia.rehber.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionModel {
    public String Version;
    public VersionModel(JSONObject json) throws JSONException {
        if (!json.isNull("Version")) {
            Version = json.getString("Version");
        } else {
            Version = "";
        }
    }

    public VersionModel() {

    }
}
