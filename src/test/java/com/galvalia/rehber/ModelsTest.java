/*
 * Checks how each model reads its JSON without a device. Numbers given as text are converted, and
 * missing or null strings become "". A date in an unexpected format becomes null, while a missing
 * required key or a non-numeric id throws JSONException. Each model looks up its keys by exact
 * name.
 */
package com.galvalia.rehber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.galvalia.rehber.Models.ContactListModel;
import com.galvalia.rehber.Models.ContactResultModel;
import com.galvalia.rehber.Models.TokenModel;
import com.galvalia.rehber.Models.UserInfoModel;
import com.galvalia.rehber.Models.VersionModel;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** Job 7: the models' JSON rules. */
public class ModelsTest {

    @Test
    public void modelsParseTheirJsonAndDefaultMissingOrNullFields() throws Exception {
        // id arrives as the string "5", email as JSON null, and the deleted contact's id as a
        // number.
        ContactListModel list = new ContactListModel(new JSONObject("{\"result\":1,\"lastUpdate\":\"2026-12-17T10:30:15\","
                + "\"contacts\":[{\"id\":\"5\",\"firstName\":\"Ali\",\"email\":null}],\"deletedContacts\":[{\"id\":6}]}"));
        assertEquals(1, list.Result);
        // With no err key, Err defaults to "".
        assertEquals("", list.Err);
        // lastUpdate is read with the yyyy-MM-dd'T'HH:mm:ss pattern that the server sends.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse("2026-12-17T10:30:15"), list.LastUpdate);
        ContactResultModel contact = list.Items.get(0);
        assertEquals(5, contact.Id);
        assertEquals("Ali", contact.FirstName);
        assertEquals("", contact.Email);
        // A field missing from the JSON defaults to "", just as a null one does.
        assertEquals("", contact.ManagerPhoneShort);
        assertEquals(6, list.DeletedItems.get(0).Id);
        // A lastUpdate in another format gives a null LastUpdate, not an exception.
        assertNull(new ContactListModel(new JSONObject("{\"lastUpdate\":\"17.12.2026\",\"contacts\":[],\"deletedContacts\":[]}")).LastUpdate);
        // Without the rest of its keys, a list cannot be built at all.
        assertThrows(JSONException.class, () -> new ContactListModel(new JSONObject("{\"contacts\":[]}")));
        assertThrows(JSONException.class, () -> new ContactResultModel(new JSONObject("{\"id\":\"x\"}")));

        // A null token becomes "", a missing result becomes 0, and an unparsable expires becomes
        // null.
        TokenModel token = new TokenModel(new JSONObject("{\"token\":null,\"userId\":\"7\",\"expires\":\"bad\"}"));
        assertEquals("", token.Token);
        assertEquals("7", token.UserId);
        assertEquals(0, token.Result);
        assertNull(token.Expires);

        // The model reads imageUrl from the "image" key and phoneShort from "phoneSort". The
        // "imageUrl" and "phoneShort" values in this JSON are ignored.
        UserInfoModel user = new UserInfoModel(new JSONObject("{\"image\":\"a.png\",\"imageUrl\":\"b.png\",\"phoneSort\":\"12\",\"phoneShort\":\"34\"}"));
        assertEquals("a.png", user.imageUrl);
        assertEquals("12", user.phoneShort);
        assertEquals("", user.firstName);

        assertEquals("1.2", new VersionModel(new JSONObject("{\"Version\":\"1.2\"}")).Version);
        // The key lookup is case-sensitive, so a lowercase "version" leaves Version as "".
        assertEquals("", new VersionModel(new JSONObject("{\"version\":\"1.2\"}")).Version);
    }
}
