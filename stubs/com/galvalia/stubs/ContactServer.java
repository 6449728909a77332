/*
 * STAND-IN for the company's REST contact server, which can't be had here: a small HTTP server on
 * this machine (the JDK's com.sun.net.httpserver) that answers RestReader.
 *   POST /token     form username, password (encrypted as CryptoHandler does): a token, or 401.
 *   GET  /contacts  with "Authorization: Bearer TOKEN": the contacts changed since ?lastUpdate=
 *                   (yyyy-MM-dd'T'HH:mm:ss, empty for all) and the deleted ones; else 401.
 *   GET  /images/N  the image file N beside the data file.
 * Users and contacts come from a JSON data file (stubs/contacts.json), read on each request: each
 * contact holds the fields of the app's ContactResultModel, "changed" (the time of its last
 * change), "deleted": true once removed, and "image", a file name that becomes imageUrl. A
 * "lastUpdate" in the file is sent in place of the server's time.
 */
package com.galvalia.stubs;

import com.galvalia.rehber.Utils.CryptoHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactServer {
    private final Path data;
    private final HttpServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    /** Starts the server on a free port of the loopback address. */
    public ContactServer(Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address to give RestReader. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] body;
        try {
            if (path.startsWith("/images/")) {
                body = Files.readAllBytes(data.resolveSibling(Path.of(path).getFileName()));
            } else {
                JSONObject file = new JSONObject(Files.readString(data));
                JSONObject answer = path.equals("/token")
                        ? token(file, form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))
                        : contacts(file, exchange);
                if (answer.getInt("result") == 0) status = 401;
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = e instanceof NoSuchFileException ? 404 : 500;
            body = ("{\"result\":0,\"err\":" + JSONObject.quote(e.toString()) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private JSONObject token(JSONObject file, Map<String, String> form) throws Exception {
        String password;
        try {
            password = decrypt(form.get("password"));
        } catch (Exception e) {
            password = null;
        }
        JSONArray users = file.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("userName").equals(form.get("username")) && user.getString("password").equals(password)) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                return new JSONObject().put("result", 1).put("token", token).put("userId", user.getString("userId"))
                        .put("expires", format().format(new Date(System.currentTimeMillis() + 86400000L)));
            }
        }
        return new JSONObject().put("result", 0).put("err", "Kullanıcı adı veya şifre hatalı");
    }

    private JSONObject contacts(JSONObject file, HttpExchange exchange) throws Exception {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            return new JSONObject().put("result", 0).put("err", "Oturum geçersiz");
        }
        String since = form(exchange.getRequestURI().getRawQuery()).getOrDefault("lastUpdate", "");
        SimpleDateFormat format = format();
        Date from = since.isEmpty() ? null : format.parse(since);
        String images = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/images/";
        JSONArray contacts = new JSONArray();
        JSONArray deleted = new JSONArray();
        JSONArray all = file.getJSONArray("contacts");
        for (int i = 0; i < all.length(); i++) {
            JSONObject contact = all.getJSONObject(i);
            Object changed = contact.remove("changed");
            if (from != null && format.parse((String) changed).before(from)) continue;
            if (contact.has("image")) contact.put("imageUrl", images + contact.remove("image"));
            (Boolean.TRUE.equals(contact.remove("deleted")) ? deleted : contacts).put(contact);
        }
        return new JSONObject().put("result", 1).put("lastUpdate", file.has("lastUpdate") ? file.get("lastUpdate") : format.format(new Date()))
                .put("contacts", contacts).put("deletedContacts", deleted);
    }

    private static SimpleDateFormat format() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    /** Undoes CryptoHandler.encrypt with its key and IV: base64 of hex of AES/CBC. */
    private static String decrypt(String value) throws Exception {
        byte[] encrypted = HexFormat.of().parseHex(new String(Base64.getMimeDecoder().decode(value), StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret("SecretKey", 32), "AES"),
                new IvParameterSpec(secret("IV", 16)));
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }

    private static byte[] secret(String name, int length) throws Exception {
        Field field = CryptoHandler.class.getDeclaredField(name);
        field.setAccessible(true);
        return ((String) field.get(CryptoHandler.getInstance())).substring(0, length).getBytes();
    }
}
