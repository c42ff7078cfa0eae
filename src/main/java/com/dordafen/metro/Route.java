/*
 * A mutable record with no behaviour: RoutePlanner fills its fields, and MainActivity, the map and
 * the tests read them. Every field stays null or 0 until the planner sets it.
 */
package com.dordafen.metro;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * One planned route, as RoutePlanner fills it. time is in seconds, distance in kilometres.
 */
public class Route {
    public Set<String> stationSet;
    public JSONObject fromStation;
    public JSONObject toStation;
    /**
     * Station ids from start to destination.
     */
    public ArrayList<String> stations;
    /**
     * The stations with "-1" marking each transfer.
     */
    public ArrayList<String> path;
    /**
     * What a list shows: stations, direction labels and transfers.
     */
    public ArrayList<JSONObject> items;
    public int transfers;
    public double distance;
    /**
     * The route's stations with their cross stations.
     */
    public HashSet<String> coveredStations;
    /**
     * Display text such as "450.00 HUF" or "Free", or "" when a table fare has no entry.
     */
    public String price;
    public int time;
    /**
     * Shown as hours and minutes, for example "00:07".
     */
    public String timeText;
    public ArrayList<Integer> segmentSizes;
    public ArrayList<String> segmentColors;
    public int itemCount;
}
