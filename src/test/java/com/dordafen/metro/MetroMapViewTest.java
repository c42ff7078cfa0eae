/*
 * Draws a MetroMapView on its own, without an activity, into a bitmap of the map size that
 * MyApplication read. Pixels are sampled at positions taken from mapJson's jlines: a station's
 * ring and the middle of its first label box. The tests cover line colours and the dimming of
 * stations off a selected route, by day and with the night qualifier. They also cover label boxes
 * below scale 0.3, reached by calling the view's zoom callbacks directly, and the alternate_labels
 * setting.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.xkey.tileview.widgets.c_2.d_2.a_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Draws the shipped map. A station's ring shows its colour 9 px right of its centre.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MetroMapViewTest {
    static final int RED = 0xFFE41F18;

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private MetroMapView view;

    @Before
    public void setUp() {
        // selectedRoute is static, so a route selected by an earlier test would otherwise dim
        // stations here.
        MyApplication.selectedRoute = -1;
        view = new MetroMapView(app);
        view.loadLines();
    }

    /**
     * Searches every line's stations in order and returns the first match; an unknown id throws a
     * JSONException whose message is the id.
     */
    static JSONObject station(MyApplication app, String id) throws JSONException {
        JSONArray lines = app.mapJson.getJSONArray("jlines");
        for (int l = 0; l < lines.length(); l++) {
            JSONArray stations = lines.getJSONObject(l).getJSONArray("stations");
            for (int s = 0; s < stations.length(); s++) {
                if (stations.getJSONObject(s).getString("station_id").equals(id)) return stations.getJSONObject(s);
            }
        }
        throw new JSONException(id);
    }

    static int ring(MyApplication app, Bitmap map, String id) throws JSONException {
        // Uses the station's pixel coordinates x_p and y_p in map space.
        return map.getPixel(station(app, id).getInt("x_p") + 9, station(app, id).getInt("y_p"));
    }

    /**
     * The middle of the first label box of a station, below its text's baseline.
     */
    static int labelBox(MyApplication app, Bitmap map, String id, int fromRight) throws JSONException {
        JSONObject label = station(app, id).getJSONArray("t").getJSONObject(0);
        // Samples fromRight px inside the right edge at half the height; a label at x 100 with w
        // 80 and fromRight 20 is sampled at x 160.
        return map.getPixel(label.getInt("x") + label.getInt("w") - fromRight, label.getInt("y") + label.getInt("h") / 2);
    }

    static Bitmap draw(MetroMapView view) {
        Bitmap map = Bitmap.createBitmap(MyApplication.mapWidth, MyApplication.mapHeight, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(map));
        return map;
    }

    /**
     * Sums the three channels, from 0 to 765, so a dimmed colour can be compared as lighter or
     * darker than RED.
     */
    private static int brightness(int color) {
        return Color.red(color) + Color.green(color) + Color.blue(color);
    }

    @Test
    public void drawsEachStationInItsLineColour() throws Exception {
        Bitmap map = draw(view);
        assertEquals(RED, ring(app, map, "201"));
        assertEquals(0xFFFFD800, ring(app, map, "104"));
        assertEquals(0xFF005CA5, ring(app, map, "308"));
        assertEquals(0xFF4CA22F, ring(app, map, "403"));
    }

    @Test
    public void aSelectedRouteDimsTheStationsOffIt() throws Exception {
        // buildRoutes selects route 0, so 201 on that route keeps RED while Astoria, 206, is off
        // it and dimmed.
        new RoutePlanner(app, "201", "308").buildRoutes();
        Bitmap map = draw(view);

        assertEquals(RED, ring(app, map, "201"));
        int astoria = ring(app, map, "206");
        assertNotEquals(RED, astoria);
        assertTrue(brightness(astoria) > brightness(RED));
    }

    @Test
    @Config(qualifiers = "night")
    public void atNightDimmingGoesTowardBlack() throws Exception {
        new RoutePlanner(app, "201", "308").buildRoutes();
        int astoria = ring(app, draw(view), "206");

        assertNotEquals(RED, astoria);
        assertTrue(brightness(astoria) < brightness(RED));
    }

    @Test
    public void belowScaleZeroPointThreeLabelsBecomeBoxes() throws Exception {
        int box = app.getColor(com.dordafen.metro.budapest.R.color.colorPrimaryTextSimplify);
        assertNotEquals(box, labelBox(app, draw(view), "206", 20));

        // Calls the view's zoom begin, update and end callbacks directly: an update to 0.2 gives
        // boxes, and an end at 1 brings the text back.
        view.f(0.5f, a_2.PINCH);
        view.g(0.2f, a_2.PINCH);
        assertEquals(box, labelBox(app, draw(view), "206", 20));

        view.d(1f, a_2.PINCH);
        assertNotEquals(box, labelBox(app, draw(view), "206", 20));
    }

    @Test
    public void alternateLabelsReplaceTheNamesThatHaveThem() throws Exception {
        // A zoom begin at 0.2 alone is enough to switch to boxes.
        view.f(0.2f, a_2.PINCH);
        int box = app.getColor(com.dordafen.metro.budapest.R.color.colorPrimaryTextSimplify);
        assertEquals(box, labelBox(app, draw(view), "202", 2));

        // The setting is read while drawing, so no reload is needed: 202's box point changes,
        // while 203's stays the box colour.
        MyApplication.settings.put("alternate_labels", true);
        assertNotEquals(box, labelBox(app, draw(view), "202", 2));
        assertEquals(box, labelBox(app, draw(view), "203", 2));
    }
}
