/*
 * Reads settings.json and metro.json from assets once, when the process starts, into static fields
 * that the activity, the map and the planner read directly. The metro object is also kept in the
 * instance field mapJson. The map size and the center station come from the first entry of the
 * nested metro.metro array. A failed load is only printed: every field from the failing step on
 * keeps its default of null or 0.
 */
package com.dordafen.metro;

import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the shared state of the map and the planner: the metro document from assets (it serves as
 * both mapJson and metroData), the settings, and the routes of the last plan.
 */
public class MyApplication extends Application {
    public static int mapWidth;
    public static int mapHeight;
    public static JSONObject metroData;
    public static JSONObject settings;
    /**
     * -1 means no route is selected; any other value indexes routes.
     */
    public static int selectedRoute = -1;
    public static ArrayList<Route> routes = new ArrayList<>();
    public static JSONObject fromStationData;
    public static JSONObject toStationData;
    /**
     * The station_id whose distance the "kmi" fare unit measures from.
     */
    public static String centerStation;
    public JSONObject mapJson;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            settings = readAsset("settings.json");
            // Settings are read first, so when that read fails metroData and the map fields stay
            // unset.
            metroData = readAsset("metro.json");
            mapJson = metroData;
            // The path is metroData, then the "metro" object, then its "metro" array, then index
            // 0.
            JSONObject metro = metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0);
            mapWidth = metro.getInt("map_width");
            mapHeight = metro.getInt("map_height");
            centerStation = metro.getString("center_station");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    JSONObject readAsset(String name) throws IOException, JSONException {
        try (InputStream in = getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies 8192 bytes at a time until read returns -1 at the end of the stream; the
            // whole asset is then decoded once as UTF-8.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) out.write(buffer, 0, n);
            return new JSONObject(out.toString("UTF-8"));
        }
    }

    /**
     * The key's value in the device's language (key + "_" + language) where the object holds a
     * non-empty one, else the key's own value.
     */
    public String getLocalized(JSONObject object, String key) throws JSONException {
        // With key "station_name" on a device set to Hungarian, this looks up "station_name_hu";
        // optString gives "" when that key is absent, so a missing or empty translation falls back
        // to the key itself, and getString throws if the key is missing too.
        String localized = object.optString(key + "_" + Locale.getDefault().getLanguage());
        return localized.length() > 0 ? localized : object.getString(key);
    }

    public boolean useAlternateLabels() {
        // Gives false when the setting is absent.
        return settings.optBoolean("alternate_labels");
    }

    /**
     * Rules and their effects come either as arrays or as objects: an object gives its values.
     */
    public JSONArray toJSONArray(Object value) throws JSONException {
        if (value instanceof JSONArray) return (JSONArray) value;
        JSONObject object = (JSONObject) value;
        // An object becomes an array of its values in names() order; for an empty object names()
        // is null, and the result is null. Any value that is neither type fails the cast.
        return object.toJSONArray(object.names());
    }
}
