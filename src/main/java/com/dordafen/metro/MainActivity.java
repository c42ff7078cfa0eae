/*
 * Builds the planner screen from the static metro document that MyApplication loaded, so that
 * application must have finished onCreate first. onCreate puts the map view inside the c_2 layout
 * and registers it for that layout's callbacks, then builds one station list that both pickers and
 * the map view share. Pressing plan runs RoutePlanner, which leaves its routes in
 * MyApplication.routes, and appends one described row per route. Picking a row stores its position
 * in MyApplication.selectedRoute and redraws the map. Rows are only ever added here; only a
 * ResetRouteEvent, received between onStart and onStop, empties them.
 */
package com.dordafen.metro;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.dordafen.metro.budapest.R;
import com.xkey.tileview.widgets.c_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import model.Station;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: two station pickers, a button that plans the routes between them, the list of
 * the routes found, and the map in its zoom and pan layout.
 */
public class MainActivity extends Activity {
    private MetroMapView mapView;
    private ArrayAdapter<String> routeRows;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MyApplication app = (MyApplication) getApplication();

        mapView = new MetroMapView(this);
        mapView.setBackgroundColor(getColor(R.color.schemeBG));
        c_2 map = findViewById(R.id.map);
        map.addView(mapView);
        // The view is both the layout's child and its listener, so pan and zoom callbacks reach
        // the view that is drawn.
        map.addListener(mapView);
        mapView.loadLines();

        // Only stations with a non-empty localized name enter the list, each labelled with its
        // line, so station_name X on line_name M2 shows as "X (M2)".
        mapView.stationList = new LinkedList<>();
        try {
            JSONObject metro = MyApplication.metroData.getJSONObject("metro");
            JSONObject stations = metro.getJSONObject("stations");
            JSONObject lines = metro.getJSONObject("lines");
            for (Iterator<String> ids = stations.keys(); ids.hasNext(); ) {
                JSONObject station = stations.getJSONObject(ids.next());
                String name = app.getLocalized(station, "station_name");
                if (name.length() > 0) {
                    String lineName = app.getLocalized(lines.getJSONObject(station.getString("line_id")), "line_name");
                    mapView.stationList.add(new Station(station.getString("station_id"), name + " (" + lineName + ")"));
                }
            }
        } catch (JSONException e) {
            // A JSON error ends the loop, but the stations read so far stay and the pickers are
            // still built.
            e.printStackTrace();
        }
        Spinner fromPicker = findViewById(R.id.from);
        Spinner toPicker = findViewById(R.id.to);
        // Both spinners show Station.toString, which is the labelled name.
        fromPicker.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mapView.stationList));
        toPicker.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mapView.stationList));

        routeRows = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView routeList = findViewById(R.id.routes);
        routeList.setAdapter(routeRows);
        // Rows are appended in the order of MyApplication.routes, so the clicked position is used
        // directly as the route index.
        routeList.setOnItemClickListener((parent, view, position, id) -> {
            MyApplication.selectedRoute = position;
            mapView.invalidate();
        });

        findViewById(R.id.plan).setOnClickListener(view -> {
            // buildRoutes leaves its result in MyApplication.routes, which the loop below reads
            // right after it.
            new RoutePlanner(this, ((Station) fromPicker.getSelectedItem()).id,
                    ((Station) toPicker.getSelectedItem()).id).buildRoutes();
            for (Route route : MyApplication.routes) routeRows.add(describe(app, route));
            mapView.invalidate();
        });
    }

    /**
     * One row of the list: time and price, then the stations, with each direction label after an
     * arrow and each transfer with its line and minutes.
     */
    String describe(MyApplication app, Route route) {
        List<String> items = new ArrayList<>();
        try {
            for (JSONObject item : route.items) {
                // Transfer items join name, line and minutes, giving text such as "Transfer M4 5
                // min".
                if (item.has("transfer_time")) {
                    items.add(item.getString("station_name") + " " + item.getString("line_name") + " "
                            + item.getString("transfer_time"));
                } else if (!item.has("station_id")) {
                    items.add("→ " + item.getString("station_name"));
                } else {
                    // Ordinary stations use the device-language name when the item has one.
                    items.add(app.getLocalized(item, "station_name"));
                }
            }
        } catch (JSONException e) {
            // A malformed item stops the loop, but the row still gets its time, price and the
            // items built before it.
            e.printStackTrace();
        }
        // The result is, for example, "00:11  450.00 HUF", a newline, then the items joined by ",
        // ".
        return route.timeText + "  " + route.price + "\n" + TextUtils.join(", ", items);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with onStop, so the activity is never registered twice; EventBus
        // throws on a second register.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onResetRoute(ResetRouteEvent event) {
        // The map is redrawn too, so the highlight does not linger after the rows are gone.
        routeRows.clear();
        mapView.invalidate();
    }
}
