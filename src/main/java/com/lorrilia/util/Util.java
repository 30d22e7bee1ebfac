/*
 * Static helpers for the registration code: a reversible URL-safe text encoding, per-user
 * preference storage, a form-encoded POST and a lookup of the machine's hardware addresses. None
 * of them keeps state of its own; preferences live in the user node for this class's package.
 */
package com.lorrilia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.json.JSONObject;

public class Util {

    /**
     * A reversible text encoding (URL-safe Base64 of the UTF-8 text), short enough for a
     * preferences key.
     */
    public static String encode(String text) {
        // No padding and no '+' or '/': "a" encodes as "YQ".
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        // The URL decoder accepts input without padding, as encode produces; text that isn't
        // URL-safe Base64 throws IllegalArgumentException.
        return new String(Base64.getUrlDecoder().decode(text), StandardCharsets.UTF_8);
    }

    /**
     * The user's preferences (the registry on Windows); null when the key is absent.
     */
    public static String getRegistryKey(String name) {
        return Preferences.userNodeForPackage(Util.class).get(name, null);
    }

    public static void setRegistryKey(String name, String value) {
        Preferences preferences = Preferences.userNodeForPackage(Util.class);
        // Preferences throws on a null name or value and on names longer than 80 characters.
        preferences.put(name, value);
        try {
            // flush writes the change to the backing store now; if that fails, the value still
            // sits in the in-memory node.
            preferences.flush();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * POSTs each parameter as a URL-encoded form field and returns the response body.
     */
    public static String sendHttpRequest(String url, JSONObject parameters) throws IOException {
        StringBuilder form = new StringBuilder();
        for (String name : parameters.keySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            // Example: {"n": 1, "q": "a b"} gives "n=1&q=a+b", with the fields in the order of the
            // object's key set.
            form.append(URLEncoder.encode(name, "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(parameters.get(name)), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        out.close();
        // Error statuses make getInputStream throw an IOException to the caller.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static String getMacAddress() {
        ArrayList addresses = getAvailableMacAddresses();
        // The first address in interface enumeration order, or "" when none qualifies.
        return addresses.isEmpty() ? "" : (String) addresses.get(0);
    }

    /**
     * The hardware addresses of this machine's non-loopback interfaces, as "00-1A-2B-3C-4D-5E".
     */
    public static ArrayList getAvailableMacAddresses() {
        ArrayList addresses = new ArrayList();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                // Loopback interfaces and those reporting no hardware address are skipped.
                if (ni.isLoopback() || mac == null || mac.length == 0) {
                    continue;
                }
                StringBuilder text = new StringBuilder();
                for (byte b : mac) {
                    // %02X pads each byte to two upper-case hex digits and prints negative bytes
                    // as unsigned: -1 gives "FF" and 10 gives "0A".
                    text.append(text.length() > 0 ? "-" : "").append(String.format("%02X", b));
                }
                addresses.add(text.toString());
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return addresses;
    }
}
