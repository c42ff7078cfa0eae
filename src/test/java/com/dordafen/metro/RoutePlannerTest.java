/*
 * Runs RoutePlanner on the metro.json that the Robolectric application loads and checks the
 * selected route left in MyApplication.routes. It checks station ids, list items, transfer count,
 * time text, price and covered stations. Several tests edit the shared metroData or settings in
 * place, adding rule arrays, a price table, or tunnel and z values, to reach fare and transfer
 * cases. Rule strings are written with single quotes, which org.json's parser accepts.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plans on the shipped Budapest network as MyApplication loads it. Station ids: M1 101 Vörösmarty
 * tér to 111, M2 201 Déli pályaudvar to 211, M3 301 Újpest-központ to 320, M4 401 Kelenföld to 410.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutePlannerTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    private Route plan(String from, String to) {
        new RoutePlanner(app, from, to).buildRoutes();
        // Returns null when nothing was planned; otherwise returns the route at selectedRoute,
        // which buildRoutes sets to 0.
        return MyApplication.routes.isEmpty() ? null : MyApplication.routes.get(MyApplication.selectedRoute);
    }

    private String price(String from, String to, String rules) throws JSONException {
        // Replaces metroData's rules before planning, so only the fare differs from the shipped
        // data.
        MyApplication.metroData.put("rules", new JSONArray(rules));
        return plan(from, to).price;
    }

    private static List<String> items(Route route) throws JSONException {
        List<String> items = new ArrayList<>();
        for (JSONObject item : route.items) {
            // Builds the same text as MainActivity's rows, but without arrows or localization.
            items.add(item.has("transfer_time") ? item.getString("station_name") + " " + item.getString("line_name")
                    + " " + item.getString("transfer_time") : item.getString("station_name"));
        }
        return items;
    }

    @Test
    public void plansARouteOnOneLine() throws Exception {
        Route route = plan("101", "109");

        assertEquals(Arrays.asList("101", "102", "103", "104", "105", "106", "107", "108", "109"), route.stations);
        // There is one item more than there are stations: the first item is the direction label.
        assertEquals(Arrays.asList("Mexikói út", "Vörösmarty tér", "Deák Ferenc tér", "Bajcsy-Zsilinszky út", "Opera",
                "Oktogon", "Vörösmarty utca", "Kodály körönd", "Bajza utca", "Hősök tere"), items(route));
        assertEquals(0, route.transfers);
        assertEquals("00:07", route.timeText);
        assertEquals("450.00 HUF", route.price);
        assertEquals(0, MyApplication.selectedRoute);
    }

    @Test
    public void plansARouteWithATransfer() throws Exception {
        Route route = plan("201", "308");

        assertEquals(Arrays.asList("201", "202", "203", "204", "205", "310", "309", "308"), route.stations);
        // The transfer station appears twice, once as each line's stop, with the transfer item and
        // the new direction label between them.
        assertEquals(Arrays.asList("Örs vezér tere", "Déli pályaudvar", "Széll Kálmán tér", "Batthyány tér",
                "Kossuth Lajos tér", "Deák Ferenc tér", "Transfer M3 5 min", "Újpest-központ", "Deák Ferenc tér",
                "Arany János utca", "Nyugati pályaudvar"), items(route));
        assertEquals(1, route.transfers);
        assertEquals("00:15", route.timeText);
        assertEquals("450.00 HUF", route.price);
        // Covered stations include cross stations, such as 102 for the transfer at 205.
        assertTrue(route.coveredStations.containsAll(Arrays.asList("102", "205", "310")));

        // A tunnel destination offers no cross stations to end at, whatever the start is.
        MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject("205").put("tunnel", 1);
        assertEquals(Arrays.asList("101", "102", "205"), plan("101", "205").stations);
    }

    @Test
    public void theSameStationAtBothEndsGivesNoRoute() {
        assertEquals(null, plan("205", "205"));
        // With no route, selectedRoute stays -1.
        assertEquals(-1, MyApplication.selectedRoute);
    }

    @Test
    public void transferMinutesComeFromCtElseFromTheSetting() throws Exception {
        Route viaM1 = plan("101", "309");
        // This transfer has its own minutes in the data, 6.
        assertTrue(items(viaM1).contains("Transfer M3 6 min"));
        assertEquals("00:08", viaM1.timeText);

        MyApplication.settings.put("transfer", 2);
        Route viaM2 = plan("201", "308");
        assertTrue(items(viaM2).contains("Transfer M3 2 min"));
        // Earlier 201 to 308 took 00:15 with a 5-minute transfer; with the setting at 2 it takes
        // 15 − 5 + 2 = 12 minutes.
        assertEquals("00:12", viaM2.timeText);
    }

    @Test
    public void shippedFaresSellTheSectionTicketUpToThreeStops() {
        // From 206, two stops further costs 350.00 and one stop more costs 450.00.
        assertEquals("350.00 HUF", plan("206", "208").price);
        assertEquals("450.00 HUF", plan("206", "209").price);
    }

    @Test
    public void flatAndPerTransferFares() throws Exception {
        assertEquals("300.00 HUF", price("101", "109", "[[['1'], [{'t': 'p', '1': '300'}]]]"));
        String perTransfer = "[[['1'], [{'t': 'c', '1': '400'}, {'t': 'p', '0': '%s', 'm': '%s', 'u': 'transfer', '1': '100'}]]]";
        // 201 to 308 has one transfer, so the 100 is added under '>' with 0, giving 500, and not
        // under '<' with 1, leaving 400.
        assertEquals("500.00 HUF", price("201", "308", String.format(perTransfer, "0", ">")));
        assertEquals("400.00 HUF", price("201", "308", String.format(perTransfer, "1", "<")));
    }

    @Test
    public void distanceFaresCountWholeStepsPastTheThreshold() throws Exception {
        // Vörösmarty tér to Hősök tere is 3.41 km of track.
        String steps = "[[['1'], [{'t': 'c', '1': '100'}, {'t': 'p', '0': '1', 'm': '%s', 'u': 'km', 'd': '1', '3': '%s', '1': '10'}]]]";
        // The 100 base plus 10 per whole km past 1: 3.41 km gives two steps and 120; capping at 2
        // km leaves one step and 110.
        assertEquals("120.00 HUF", price("101", "109", String.format(steps, ">", "0")));
        assertEquals("130.00 HUF", price("101", "109", String.format(steps, "...", "5")));
        assertEquals("110.00 HUF", price("101", "109", String.format(steps, "...", "2")));
    }

    @Test
    public void freeAndTableFares() throws Exception {
        // The later 'free' effect replaces the 100, and the price text becomes "Free".
        assertEquals("Free", price("101", "109", "[[['1'], [{'t': 'c', '1': '100'}, {'t': 'c', '1': 'free'}]]]"));

        MyApplication.metroData.put("pricetable", new JSONObject("{'101': {'109': 280}}"));
        assertEquals("280.00 HUF", price("101", "109", "[[['1'], [{'t': 'c', '1': 'TABLE'}]]]"));
        // The table has only 101 to 109, so the reverse trip finds no entry and the price is "".
        assertEquals("", price("109", "101", "[[['1'], [{'t': 'c', '1': 'TABLE'}]]]"));
    }

    @Test
    public void lineCountRulesAddLinkedPricesWithinTheirLimits() throws Exception {
        for (int id = 301; id <= 320; id++) {
            // Every M3 station gets z 3, so the second rule covers the M3 part of 201 to 308.
            MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject("" + id).put("z", 3);
        }
        String rules = "[[['1'], [{'t': 'c', '1': '200'}]], [['3'], [{'t': 'c', '1': '150'}], {'3': {'1': '%s'}}],"
                + " [['#2'], [{'t': 'l', '0': '1|'}, {'t': 'l', '0': '3|'}]]]";
        // The '#2' rule links the two prices: 200 + 150 = 350 when its value is 'stop', and only
        // 200 when it is 'start'.
        assertEquals("350.00 HUF", price("201", "308", String.format(rules, "stop")));
        assertEquals("200.00 HUF", price("201", "308", String.format(rules, "start")));
    }
}
