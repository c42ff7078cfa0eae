/*
 * Drives the real MainActivity under Robolectric, with native graphics on a 1280 by 800 landscape
 * screen. The tests pick stations by id, click plan, read the route rows and sample pixels of the
 * drawn map through MetroMapViewTest's helpers. Zoom is tested by feeding synthetic MotionEvents
 * to the c_2 layout rather than by calling the view's callbacks. MyApplication.selectedRoute is
 * static and outlives each activity, so it is reset before every test.
 */
package com.dordafen.metro;

import static com.dordafen.metro.MetroMapViewTest.RED;
import static com.dordafen.metro.MetroMapViewTest.draw;
import static com.dordafen.metro.MetroMapViewTest.labelBox;
import static com.dordafen.metro.MetroMapViewTest.ring;
import static com.dordafen.metro.MetroMapViewTest.station;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.Spinner;

import com.dordafen.metro.budapest.R;
import com.xkey.tileview.widgets.c_2;

import model.Station;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MainActivityTest {
    static final int GREEN = 0xFF4CA22F;

    private MainActivity activity;
    private MyApplication app;
    private c_2 map;
    private MetroMapView mapView;
    private ListView routes;

    @Before
    public void setUp() {
        MyApplication.selectedRoute = -1;
        // setup takes the activity through create, start and resume, so onStart has already
        // registered it on EventBus.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (MyApplication) activity.getApplication();
        map = activity.findViewById(R.id.map);
        // The map view is the layout's only child, added in onCreate.
        mapView = (MetroMapView) map.getChildAt(0);
        routes = activity.findViewById(R.id.routes);
    }

    private void plan(String from, String to) {
        pick(R.id.from, from);
        pick(R.id.to, to);
        activity.findViewById(R.id.plan).performClick();
    }

    /**
     * If no entry has the id, the selection stays where it was; setSelection runs on every match,
     * so the last match wins.
     */
    private void pick(int picker, String stationId) {
        Spinner spinner = activity.findViewById(picker);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((Station) spinner.getItemAtPosition(i)).id.equals(stationId)) spinner.setSelection(i);
        }
    }

    private String row(int position) {
        return (String) routes.getAdapter().getItem(position);
    }

    @Test
    public void theMapShowsOnStart() throws Exception {
        // The whole window is drawn, so map coordinates must be shifted by the layout's position
        // in that window.
        Bitmap screen = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
        activity.getWindow().getDecorView().draw(new Canvas(screen));
        int[] origin = new int[2];
        map.getLocationInWindow(origin);

        // Újpest-központ, the north end of M3, lies in the corner that the map shows first.
        assertEquals(0xFF005CA5, screen.getPixel(origin[0] + station(app, "301").getInt("x_p") + 9,
                origin[1] + station(app, "301").getInt("y_p")));
    }

    @Test
    public void pickedStationsListTheirRoutesAndTheMapHighlightsTheSelectedOne() throws Exception {
        plan("313", "208");
        // Planning twice must still give two rows, not four, so the second plan has to drop the
        // first plan's rows.
        plan("313", "208");

        assertEquals(2, routes.getCount());
        assertTrue(row(0), row(0).startsWith("00:11  450.00 HUF\n→ Újpest-központ, Corvin-negyed, Kálvin tér, Transfer M4 5 min, → Keleti railway station"));
        assertTrue(row(1), row(1).startsWith("00:14  450.00 HUF\n"));
        assertTrue(row(1), row(1).contains("Transfer M2 5 min, → Örs vezér tere, Deák Ferenc tér, Astoria"));
        // After planning, route 0 is selected: its M4 station 408 keeps its full colour, and 206,
        // which is off that route, does not.
        assertEquals(GREEN, ring(app, draw(mapView), "408"));
        assertNotEquals(RED, ring(app, draw(mapView), "206"));

        // Picking row 1 swaps the highlight: 206 turns red and 408 is dimmed.
        routes.performItemClick(routes.getChildAt(1), 1, 1);
        assertEquals(1, MyApplication.selectedRoute);
        assertEquals(RED, ring(app, draw(mapView), "206"));
        assertNotEquals(GREEN, ring(app, draw(mapView), "408"));
    }

    @Test
    public void theSameStationTwiceListsNoRoute() {
        plan("205", "205");
        assertEquals(0, routes.getCount());
    }

    /**
     * Each value in xs becomes one pointer with ids 0, 1 and so on, all at y 100; the pointer
     * count and action tell the layout which finger changed.
     */
    private void touch(int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void pinch(float from, float to) {
        // The pointer index goes into the action bits, so POINTER_DOWN and POINTER_UP refer to the
        // second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(MotionEvent.ACTION_DOWN, 100);
        // The span goes from `from` to `to`, so the layout's scale becomes start scale times to /
        // from: 100 / 500 gives 0.2, and later 0.2 × 500 / 100 gives 1.
        touch(MotionEvent.ACTION_POINTER_DOWN | second, 100, 100 + from);
        touch(MotionEvent.ACTION_MOVE, 100, 100 + to);
        touch(MotionEvent.ACTION_POINTER_UP | second, 100, 100 + to);
        touch(MotionEvent.ACTION_UP, 100);
    }

    @Test
    public void pinchingBelowScaleZeroPointThreeSimplifiesTheMap() throws Exception {
        // Label boxes are filled with this colour when the map is simplified.
        int box = activity.getColor(R.color.colorPrimaryTextSimplify);

        pinch(500, 100);
        assertEquals(0.2f, mapView.getScaleX(), 0.001f);
        // At 0.2, below 0.3, station 206's label becomes a box, sampled 20 px inside its right
        // edge.
        assertEquals(box, labelBox(app, draw(mapView), "206", 20));

        pinch(100, 500);
        assertEquals(1f, mapView.getScaleX(), 0.001f);
        assertNotEquals(box, labelBox(app, draw(mapView), "206", 20));
    }
}
