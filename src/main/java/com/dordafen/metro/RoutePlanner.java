/*
 * Finds up to four alternative metro routes between two stations from the station and line data in
 * MyApplication.metroData, and turns each into display items, distance, fare text and line-colour
 * segments stored in MyApplication.routes. buildRoutes drives everything: it widens the start and
 * end stations through interchange links, then repeats a shortest-time search in which
 * getOrAddNode builds the graph lazily and expandNode adds track and transfer edges as each node
 * is first swept. Each search step runs with a set of stations that may not be started from or
 * transferred into, taken from plans that earlier steps append when their best path used a
 * transfer. Accepted routes are filtered against earlier ones, priced by the rules table and
 * finally sorted by time with a bias toward fewer transfers.
 */
package com.dordafen.metro;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.dordafen.metro.budapest.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoutePlanner {

    static String LOG_TAG = "route";

    /**
     * Station ids used as keys into the stations object; buildRoutes reads both when it starts.
     */
    public String fromStation;
    public String toStation;
    /**
     * Default transfer time in minutes, replaced by the "transfer" setting in buildRoutes;
     * multiplied by 60 wherever it becomes an edge or route cost in seconds.
     */
    int transferMinutes = 5;

    /**
     * Both are assigned at the start of buildRoutes; getOrAddNode and expandNode read them, so
     * they must only run after that assignment.
     */
    JSONObject stationsJson;
    JSONObject linesJson;
    private final Context context;
    private final MyApplication app;

    /**
     * Graph nodes of the current plan step, addressed by index; edges and prevNode refer to these
     * indices, so the list is cleared and rebuilt at the start of every step.
     */
    ArrayList<RouteNode> nodes;

    /**
     * Number of node slots handed out by getOrAddNode; the sweep loop runs up to it, so nodes
     * added during a sweep are visited in that same sweep.
     */
    int nodeCount = 0;
    /**
     * Index of the node being swept; reset to 0 before each step and each sweep.
     */
    int currentNode = 0;

    /**
     * Stations excluded in the current step: they are neither seeded as start nodes nor used as
     * transfer targets in expandNode, though plain track edges still reach them.
     */
    Set<String> visited;

    /**
     * Only stores its arguments; all the work happens in buildRoutes.
     */
    public RoutePlanner(Context context, String fromStation, String toStation) {
        this.fromStation = fromStation;
        this.toStation = toStation;
        this.context = context;
        app = (MyApplication)context.getApplicationContext();
    }

    /**
     * Returns the index of the node for a station, creating an unexpanded, unreached node (cost
     * Integer.MAX_VALUE, no predecessor) at the end of the list when none exists yet.
     */
    int getOrAddNode(String stationId) {
        // Linear search over the nodes handed out so far, so each station gets at most one node
        // per plan step.
        for (int nn = 0; nn < nodeCount; nn++) {
            if (nodes.get(nn).stationId.equals(stationId)) return nn;
        }
        try {
            JSONObject jStation = stationsJson.getJSONObject(stationId);
            JSONObject jLine = linesJson.getJSONObject(jStation.getString("line_id"));

            RouteNode node = new RouteNode();
            node.lineId = jStation.getString("line_id");
            node.noCross = jStation.getInt("nocross") != 0;
            node.lineGroup = jLine.getString("line_group");
            node.stationId = stationId;
            node.cost = Integer.MAX_VALUE;
            node.prevNode = -1;
            nodes.add(node);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The new node's index is the old count, e.g. with three nodes the fourth gets index 3.
        nodeCount++;
        return nodeCount - 1;
    }

    /**
     * Adds outgoing edges for one node: track edges to the next and previous stations on its line,
     * and transfer edges to interchange stations, then marks the node expanded so the sweep loop
     * does this once.
     */
    void expandNode(int nodeIndex) {
        RouteNode node = nodes.get(nodeIndex);

        try {
            JSONObject jStation = stationsJson.getJSONObject(node.stationId);
            // Mode 0 allows travel in both directions, 1 only toward next_station_id and 2 only
            // toward parent_station_id; "0" as a station id means there is no neighbour that way.
            int mode = jStation.getInt("m");

            String nextStation = jStation.getString("next_station_id");
            if ((mode == 0 || mode == 1) && !nextStation.equals("0")) {
                RouteEdge edge = new RouteEdge();
                edge.stationId = nextStation;
                // A station's time_sec is the running time to its next station, so for A with next
                // B and time_sec 120, the edge A to B costs 120 s.
                edge.time = jStation.getInt("time_sec");
                edge.nodeIndex = getOrAddNode(nextStation);
                node.edges.add(edge);
                node.edgeCount++;
            }

            String parentStation = jStation.getString("parent_station_id");
            if ((mode == 0 || mode == 2) && !parentStation.equals("0")) {
                RouteEdge edge = new RouteEdge();
                edge.stationId = parentStation;

                JSONObject parentObj = stationsJson.getJSONObject(parentStation);
                // The reverse direction uses the parent's time_sec, so B back to A also costs the
                // 120 s stored on A and both directions of a segment are equal.
                edge.time = parentObj.getInt("time_sec");
                edge.nodeIndex = getOrAddNode(parentStation);
                node.edges.add(edge);
                node.edgeCount++;
            }

            // Stations with a non-zero tunnel flag get no transfer edges at all.
            if (jStation.getInt("tunnel") == 0) {

                Set<String> linkedStationsInGroup = new HashSet<>();
                Set<String> linkedStations = new HashSet<>();

                if (jStation.has("cross")) {
                    JSONArray jCross = jStation.getJSONArray("cross");
                    for (int cc = 0; cc < jCross.length(); cc++) {
                        // Interchange targets in the current exclusion set are skipped, which is
                        // how each plan step forces a route that avoids an earlier transfer.
                        if (visited.contains(jCross.getString(cc))) continue;

                        JSONObject jStationCross = stationsJson.getJSONObject(jCross.getString(cc));
                        // Interchange stations with d equal to 1 are never used as transfer
                        // targets.
                        if (jStationCross.getInt("d") == 1) continue;

                        linkedStations.add(jCross.getString(cc));

                        JSONObject jLineCross = linesJson.getJSONObject(jStationCross.getString("line_id"));
                        String crossLineGroup = jLineCross.getString("line_group");

                        // Targets whose line group matches a group of the destination side are
                        // collected separately so the search prefers transferring toward the
                        // destination group.
                        if (toGroups.contains(crossLineGroup)) {
                            linkedStationsInGroup.add(jCross.getString(cc));
                        }
                    }
                }

                // If no target lies in a destination group, every allowed interchange target is
                // used instead.
                if (linkedStationsInGroup.size() <= 0) linkedStationsInGroup = linkedStations;
                for (String stationInGroup : linkedStationsInGroup) {

                    RouteEdge edge = new RouteEdge();
                    edge.stationId = stationInGroup;
                    // Default transfer cost, e.g. 5 minutes gives 300 s; the per-target "ct" table
                    // below overrides it in minutes.
                    edge.time = transferMinutes * 60;
                    edge.transfer = 1;

                    if (jStation.has("ct")) {
                        JSONObject jct = jStation.getJSONObject("ct");
                        if (jct.has(stationInGroup)) edge.time = jct.getInt(stationInGroup) * 60;
                    }

                    int targetNodeIndex = getOrAddNode(stationInGroup);

                    // Moving between a noCross and a non-noCross station is treated as staying on
                    // board: no time and no transfer count, matching the path builder, which adds
                    // no transfer marker for such a change.
                    boolean targetNoCross = nodes.get(targetNodeIndex).noCross;
                    if ((nodes.get(nodeIndex).noCross && !targetNoCross) ||
                            (!nodes.get(nodeIndex).noCross && targetNoCross)) {
                        edge.time = 0;
                        edge.transfer = 0;
                    }

                    // An interchange link to a station on the same line is likewise free and not
                    // counted as a transfer.
                    if (nodes.get(nodeIndex).lineId.equals(nodes.get(targetNodeIndex).lineId)) {
                        edge.time = 0;
                        edge.transfer = 0;
                    }

                    edge.nodeIndex = targetNodeIndex;
                    nodes.get(nodeIndex).edges.add(edge);
                    nodes.get(nodeIndex).edgeCount++;
                }

            }

            nodes.get(nodeIndex).expanded = true;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Start stations, destination stations and the destination lines and non-zero line groups,
     * each filled by buildRoutes before the searches and kept in insertion order.
     */
    LinkedHashSet<String> fromStations;
    LinkedHashSet<String> toStations;
    LinkedHashSet<String> toLines;
    LinkedHashSet<String> toGroups;

    /**
     * Exclusion sets for later plan steps; step t uses plans[t-1], and the loop ends once the step
     * counter passes the number of plans queued so far.
     */
    ArrayList<Set> plans;

    /**
     * Resets the shared route list, builds the start and end station sets, then runs up to 16
     * search steps, each producing at most one route; the fourth accepted route ends the loop
     * before the list is sorted.
     */
    public void buildRoutes() {

        Log.d(LOG_TAG, "Route begin");
        // Listeners are told to clear the old result before MyApplication.routes is emptied and
        // refilled.
        EventBus.getDefault().post(new ResetRouteEvent("resetRoute"));

        MyApplication.selectedRoute = -1;
        MyApplication.routes.clear();

        try {
            // A missing or unreadable setting keeps the current transferMinutes.
            if (MyApplication.settings.has("transfer")) transferMinutes = MyApplication.settings.getInt("transfer");
        } catch (JSONException e) {}

        try {
            linesJson = MyApplication.metroData.getJSONObject("metro").getJSONObject("lines");
            stationsJson = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations");

            // The endpoint station objects get a line_color entry from their lines, stored into
            // the station objects obtained from stationsJson.
            MyApplication.fromStationData = stationsJson.getJSONObject(fromStation);
            JSONObject jLineFrom = linesJson.getJSONObject(MyApplication.fromStationData.getString("line_id"));
            MyApplication.fromStationData.put("line_color", jLineFrom.getString("line_color") );

            MyApplication.toStationData = stationsJson.getJSONObject(toStation);
            JSONObject jLineTo = linesJson.getJSONObject(MyApplication.toStationData.getString("line_id"));
            MyApplication.toStationData.put("line_color", jLineTo.getString("line_color") );

            JSONObject jStation = stationsJson.getJSONObject(fromStation);
            JSONObject jLine = linesJson.getJSONObject(jStation.getString("line_id"));

            fromStations = new LinkedHashSet<>();
            toStations = new LinkedHashSet<>();
            toLines = new LinkedHashSet<>();
            toGroups = new LinkedHashSet<>();

            // The start set holds the chosen station plus interchange stations up to two links
            // away, following links only from stations whose tunnel flag is 0, so the search may
            // begin on any platform of the same interchange.
            fromStations.add(fromStation);
            if (stationsJson.getJSONObject(fromStation).has("cross") &&
                stationsJson.getJSONObject(fromStation).getInt("tunnel") == 0) {
                    JSONArray jCross = stationsJson.getJSONObject(fromStation).getJSONArray("cross");
                    for (int cstep1 = 0; cstep1 < jCross.length(); cstep1++) {
                        fromStations.add(jCross.getString(cstep1));
                        if (stationsJson.getJSONObject(jCross.getString(cstep1)).has("cross")&&
                                stationsJson.getJSONObject(jCross.getString(cstep1)).getInt("tunnel") == 0) {
                            JSONArray jCrossLvl2 = stationsJson
                                .getJSONObject(jCross.getString(cstep1))
                                .getJSONArray("cross");

                            for(int cstep2 = 0; cstep2 < jCrossLvl2.length(); cstep2++)
                                    fromStations.add(jCrossLvl2.getString(cstep2));
                        }
                    }
                }

            Log.d(LOG_TAG, "allFrom = " + fromStations.toString());

            // The destination set is widened the same way, so arriving at any linked platform
            // counts as reaching the destination.
            toStations.add(toStation);
            if (stationsJson.getJSONObject(toStation).has("cross")) {
                JSONArray jCross = stationsJson.getJSONObject(toStation).getJSONArray("cross");
                if (stationsJson.getJSONObject(toStation).getInt("tunnel") == 0) {
                    for (int cstep1 = 0; cstep1 < jCross.length(); cstep1++) {
                        toStations.add(jCross.getString(cstep1));
                        if (stationsJson.getJSONObject(jCross.getString(cstep1)).has("cross") &&
                                    stationsJson.getJSONObject(jCross.getString(cstep1)).getInt("tunnel") == 0) {
                            JSONArray jCrossLvl2 =
                                stationsJson.getJSONObject(jCross.getString(cstep1)).getJSONArray("cross");
                            for (int cstep2 = 0; cstep2 < jCrossLvl2.length(); cstep2++) {
                                    toStations.add(jCrossLvl2.getString(cstep2));
                            }
                        }
                    }
                }

            }

            Log.d(LOG_TAG, "allTo = " + toStations.toString());

            // Line group "0" is left out of toGroups, so stations in no group never steer transfer
            // choices in expandNode.
            for (String stationTo : toStations) {
                JSONObject jStationTo = stationsJson.getJSONObject(stationTo);
                toLines.add(jStationTo.getString("line_id"));
                JSONObject jLineTo1 = linesJson.getJSONObject(jStationTo.getString("line_id"));
                String lineGroup = jLineTo1.getString("line_group");
                if (!lineGroup.equals("0")) {
                    toGroups.add(lineGroup);
                }
            }

            Log.d(LOG_TAG, "toLines = " + toLines.toString());
            Log.d(LOG_TAG, "toGroups = " + toGroups.toString());

            visited = new HashSet<>();
            nodes = new ArrayList<>();
            plans = new ArrayList<>();

            // minCost is the best destination cost seen over all steps; transferLimit is fixed by
            // the first accepted route.
            int minCost = Integer.MAX_VALUE;
            int t = -1;
            int transferLimit = -1;

            // Each pass is one plan step; t counts steps, and step 0 runs with no exclusions.
            for (int s = 0; s < 16; s++) {

                nodes.clear();

                t++;
                if (t > 0) {
                    // No further queued exclusion set exists, so the alternatives are exhausted.
                    if (t > plans.size()) break;
                    visited = plans.get(t - 1);
                }

                Log.d(LOG_TAG, "Plan step " + t + " X:" + visited.toString());

                nodeCount = 0;
                currentNode = 0;

                // Every start station not excluded is seeded with cost 0 and marked reached.
                for (String startNodeId : fromStations) {
                    if (visited.contains(startNodeId)) continue;
                    RouteNode startNode = nodes.get(getOrAddNode(startNodeId));
                    startNode.stationId = startNodeId;
                    startNode.cost = 0;
                    startNode.updated = true;
                }

                // Relaxation sweeps over all reached nodes in index order, at most 10 sweeps,
                // stopping early once a sweep lowers no cost.
                for (int sweep = 0; sweep < 10; sweep++) {

                    int newPath = 0;
                    currentNode = 0;

                    while (currentNode < nodeCount) {
                        // Expanding here appends unseen neighbours to the list, so the while loop
                        // reaches them later in the same sweep.
                        if (!nodes.get(currentNode).expanded) expandNode(currentNode);
                        // Nodes never reached have no cost to pass on.
                        if (!nodes.get(currentNode).updated) {
                            currentNode++;
                            continue;
                        }

                        int selfCost = nodes.get(currentNode).cost;
                        for (int e = 0; e < nodes.get(currentNode).edgeCount; e++) {

                            int targetNodeIndex = nodes.get(currentNode).edges.get(e).nodeIndex;
                            int targetCost = selfCost + nodes.get(currentNode).edges.get(e).time;
                            // Standard relaxation: a cheaper total replaces the cost, records this
                            // node as predecessor and records whether the edge used was a
                            // transfer.
                            if (targetCost < nodes.get(targetNodeIndex).cost) {
                                nodes.get(targetNodeIndex).cost = targetCost;
                                nodes.get(targetNodeIndex).updated = true;
                                nodes.get(targetNodeIndex).prevNode = currentNode;

                                nodes.get(targetNodeIndex).viaTransfer =
                                    nodes.get(currentNode).edges.get(e).transfer;
                                newPath = 1;
                            }
                        }

                        currentNode++;
                    }

                    if (newPath == 0) break;
                }

                int minCostToStation = Integer.MAX_VALUE;
                int minIndex = -1;
                // Picks the reached destination with the lowest cost; on a tie the first in
                // toStations order wins because only a strictly lower cost replaces the current
                // pick.
                for (String endNodeId : toStations) {
                    int n = getOrAddNode(endNodeId);
                    if (!nodes.get(n).updated) continue;
                    if (minCostToStation <= nodes.get(n).cost) continue;
                    minCostToStation = nodes.get(n).cost;
                    minIndex = n;
                }

                // An unreachable destination in this step just moves on to the next queued plan.
                if (minCostToStation == Integer.MAX_VALUE) continue;
                // Stops the whole search when a step's best is worse than the overall best by more
                // than 660 s or by a ratio above 1.7; e.g. best 1200 s, a 1800 s result passes
                // (600 s, 1.5) but 1900 s stops (700 s). On the first step minCost is
                // Integer.MAX_VALUE, so the difference is negative and the ratio tiny, and any
                // result passes.
                if (minCostToStation - minCost > 660 || (float) minCostToStation / minCost > 1.7) break;
                if (minCost > minCostToStation) minCost = minCostToStation;

                if (minIndex < 0) continue;

                // Travel time in seconds of the chosen route; the path builder below may add
                // transfer time to it.
                int ccost = nodes.get(minIndex).cost;

                List<String> route = new ArrayList<>();
                int pathNodeIndex = minIndex;
                int createPlans = 0;

                // Walks predecessors back from the destination, so route lists stations from
                // destination to start.
                while (true) {

                    // For each node entered by a transfer, queues a new exclusion set equal to the
                    // current one plus that station, so a later step looks for a route without
                    // that transfer; createPlans counts the transfers on the path.
                    if (nodes.get(pathNodeIndex).viaTransfer > 0) {

                        Set graphKey = new HashSet<>(visited);
                        graphKey.add(nodes.get(pathNodeIndex).stationId);
                        boolean inGraph = false;

                        // A queued set that already contains every station of the new one makes it
                        // redundant, so only sets not covered by an existing plan are added.
                        for (Set testGraph: plans) {
                            if (testGraph.containsAll(graphKey)) {
                                inGraph = true;
                                break;
                            }
                        }

                        if (!inGraph) plans.add(graphKey);
                        createPlans += 1;
                    }

                    route.add(nodes.get(pathNodeIndex).stationId);

                    // Stops at the first node with cost 0, which is a start node or one reached
                    // from it only by zero-time edges, or at a node with no predecessor.
                    if (nodes.get(pathNodeIndex).cost == 0 || nodes.get(pathNodeIndex).prevNode < 0) break;
                    pathNodeIndex = nodes.get(pathNodeIndex).prevNode;
                }

                // A route of one station, such as a destination that is itself a start station, is
                // not shown.
                if (route.size() < 2) continue;

                // A route whose station set contains every station of an already accepted route is
                // dropped as a variant of it.
                Set graphKey = new HashSet<>(route);
                boolean inGraph = false;
                for (int test = 0; test < MyApplication.routes.size(); test++) {
                    if (graphKey.containsAll(MyApplication.routes.get(test).stationSet)) {
                        inGraph = true;
                        break;
                    }
                }

                if (inGraph) continue;

                // The first accepted route's transfer count becomes the ceiling for all later
                // ones.
                if (transferLimit < 0) transferLimit = createPlans;
                // A route with no transfers queues an exclusion set holding only its first
                // station, the last entry of the reversed list, so a later step must start
                // elsewhere.
                if (createPlans == 0) {
                    Set lastPlan = new HashSet<>();
                    lastPlan.add(route.get(route.size() - 1));
                    plans.add(lastPlan);
                }

                // Routes needing more transfers than the first accepted one are dropped.
                if (createPlans > transferLimit) continue;

                Route r = new Route();
                r.stationSet = graphKey;
                r.fromStation = stationsJson.getJSONObject(fromStation);
                r.toStation = stationsJson.getJSONObject(toStation);
                r.stations = new ArrayList<>();
                r.path = new ArrayList<>();

                // stations holds the route in travel order.
                for (int r1 = route.size() - 1; r1 >= 0; r1--) {
                    String stationId = route.get(r1);
                    r.stations.add(stationId);
                }

                // The path list follows travel order and adds a marker at each line change,
                // tracking the previous station's line and noCross flag.
                String prevLine = null;
                boolean prevNocross = false;

                // "-1" в пути отмечает пересадку
                for (int r1 = route.size() - 1; r1 >= 0; r1--) {
                    String stationId = route.get(r1);
                    boolean nocross = stationsJson.getJSONObject(stationId).getInt("nocross") > 0;
                    if (prevLine != null) {
                        // Only a change of line_id can add a marker.
                        if (!stationsJson.getJSONObject(stationId).getString("line_id").equals(prevLine)) {

                            if (r1 > 0) {
                                String transferFrom = route.get(r1 - 1);
                                boolean lastNocross = stationsJson.getJSONObject(transferFrom).getInt("nocross") > 0;

                                // For a line change onto a non-noCross station that sits between
                                // two noCross stations, the path gets one marker, this station and
                                // then skips the following station; the route time grows by one
                                // transfer interval.
                                if (lastNocross && !nocross && prevNocross) {
                                    r.path.add("-1");
                                    ccost += transferMinutes * 60;
                                    r1--;
                                    prevLine = stationsJson.getJSONObject(transferFrom).getString("line_id");
                                    r.path.add(stationId);
                                    prevNocross = false;
                                    continue;
                                }
                            }

                            // This holds only when both stations share the same noCross flag, so a
                            // change between a noCross and a non-noCross station adds no marker.
                            if ((!nocross || prevNocross) && (nocross || !prevNocross)) { r.path.add("-1"); }

                        }
                    }

                    prevNocross = stationsJson.getJSONObject(stationId).getInt("nocross") > 0;
                    prevLine = stationsJson.getJSONObject(stationId).getString("line_id");

                    r.path.add(stationId);
                }

                Log.d("rawRoute", r.stations.toString());

                r.items = new ArrayList<>();

                // Builds display items and statistics keyed by each station's z value: visits and
                // kilometres per z value, the first and last station per z value, the transfer
                // count and the total length.
                if (r.path.size() > 1) {

                    Map<Integer, Integer> statsLineVisits = new HashMap<>();
                    Map<Integer, Double> statsLineKm = new HashMap<>();
                    Set<Integer> statsLines = new HashSet<>();
                    Map<Integer, String> firstStationByLine = new HashMap<>();
                    Map<Integer, String> lastStationByLine = new HashMap<>();

                    JSONObject jStation1 = stationsJson.getJSONObject(r.path.get(0));
                    Location loc0 = new Location("");
                    loc0.setLatitude(jStation1.getDouble("lat"));
                    loc0.setLongitude(jStation1.getDouble("lon"));

                    // Straight-line distance in km from the centre station to the first station of
                    // the path; only the "kmi" fare unit uses it.
                    JSONObject jCityCenter = stationsJson.getJSONObject(MyApplication.centerStation);
                    Location locCity = new Location("");
                    locCity.setLatitude(jCityCenter.getDouble("lat"));
                    locCity.setLongitude(jCityCenter.getDouble("lon"));
                    double distanceFromCityCenter = locCity.distanceTo(loc0) / 1000;

                    String prevLineGroup = "0";
                    double statsTrackLength = 0.0;
                    int statsTransfersCount = 0;
                    boolean newSegment = true;
                    int statsStationsCount = 0;
                    int position = 0;
                    boolean justTransferred = false;
                    int lastLine = 0;
                    int currentLine = 0;
                    int firstLine = -1;
                    JSONObject prevStation = null;

                    // position is incremented first, so it is the 1-based index of the current
                    // entry and r.path.get(position) is the entry after it.
                    for (String stationId : r.path) {
                        position++;
                        // A transfer marker adds a transfer item labelled with the name and colour
                        // of the line being entered.
                        if (Integer.parseInt(stationId) < 0) {
                            statsTransfersCount++;

                            JSONObject jNextStation = stationsJson.getJSONObject(r.path.get(position));
                            jLine = linesJson.getJSONObject(jNextStation.getString("line_id"));
                            // A non-zero line_link makes the item show the linked line's name and
                            // colour instead.
                            if (jLine.getInt("line_link") != 0) {
                                jLine = linesJson.getJSONObject(jLine.getString("line_link"));
                            }
                            String lineName = app.getLocalized(jLine, "line_name");

                            // The "ct" table of the last station before the transfer, in minutes,
                            // overrides the default shown time.
                            int transferTime = transferMinutes;
                            if (jStation1.has("ct")) {
                                JSONObject jct = jStation1.getJSONObject("ct");
                                if (jct.has(jNextStation.getString("station_id"))) {
                                    transferTime = jct.getInt(jNextStation.getString("station_id"));
                                }
                            }

                            r.items.add(new JSONObject()
                                    .put("station_name", context.getString(R.string.Transfer))
                                    .put("station_name_en", "")
                                    .put("transfer_time", transferTime + " " + context.getString(R.string.m))
                                    .put("line_name", lineName)
                                    .put("line_color", jLine.getString("line_color")));

                            // The next station starts a new segment with no previous station, so
                            // no span distance is taken across a transfer and the next named
                            // station is checked for same-group transfers.
                            newSegment = true;
                            prevStation = null;
                            justTransferred = true;
                            continue;
                        }

                        jStation1 = stationsJson.getJSONObject(stationId);
                        String lineGroup = linesJson.getJSONObject(jStation1.getString("line_id")).getString("line_group");

                        // The first station of each segment gets a direction label item before it.
                        if (newSegment) {
                            String segmentLabel = "";

                            // подпись направления: line_hint другой линии той же группы
                            for (int k = position; k < r.path.size(); k++) {
                                String segmentStationId = r.path.get(k);
                                if (Integer.parseInt(segmentStationId) < 0) break;
                                JSONObject jSegmentStation = stationsJson.getJSONObject(segmentStationId);
                                JSONObject jSegmentLine = linesJson.getJSONObject(jSegmentStation.getString("line_id"));
                                // The scan stops at the next marker or the first station of
                                // another group; the last station of a different line within the
                                // group supplies the label.
                                if (!jSegmentLine.getString("line_group").equals(lineGroup)) break;
                                if (!jSegmentStation.getString("line_id").equals(jStation1.getString("line_id"))) {
                                    segmentLabel = jSegmentLine.getString("line_hint");
                                }
                            }

                            // иначе подпись — конечная станция в направлении движения
                            if (segmentLabel.length() == 0) {
                                // Walks from this station toward the next path station to the end
                                // of the line and uses the last non-empty station name found as
                                // the label.
                                try {
                                    JSONObject jWalk = stationsJson.getJSONObject(r.path.get(position));
                                    if (jStation1.getString("line_id").equals(jWalk.getString("line_id"))) {
                                        jLine = linesJson.getJSONObject(jWalk.getString("line_id"));

                                        boolean adjacent;
                                        boolean forward;
                                        // Direction is forward when the next path station is this
                                        // station's next_station_id, backward when it is its
                                        // parent_station_id; otherwise no walk happens.
                                        if (jStation1.getInt("next_station_id") == jWalk.getInt("station_id")) {
                                            adjacent = true;
                                            forward = true;
                                        } else {
                                            adjacent = jStation1.getInt("parent_station_id") == jWalk.getInt("station_id");
                                            forward = false;
                                        }

                                        if (adjacent) {
                                            String directionKey = forward ? "next_station_id" : "parent_station_id";
                                            String walkName = app.getLocalized(jWalk, "station_name");

                                            // Follows directionKey until it is 0, keeping the last
                                            // non-empty localized name.
                                            while (true) {
                                                if (walkName.length() > 0) segmentLabel = walkName;

                                                if (jWalk.getInt(directionKey) != 0) {
                                                    jWalk = stationsJson.getJSONObject(jWalk.getString(directionKey));
                                                    walkName = app.getLocalized(jWalk, "station_name");
                                                    continue;
                                                }

                                                String terminusName = app.getLocalized(jWalk, "station_name");
                                                if (terminusName.length() > 0) segmentLabel = terminusName;

                                                // на конечной продолжаем по пересадке на линию той же группы
                                                if (jWalk.has("cross") && !lineGroup.equals("0")) {
                                                    // At the terminus the walk continues into each
                                                    // interchange station of the same group in the same
                                                    // direction, so the label can name the far end of a
                                                    // through service.
                                                    JSONArray jCross = jWalk.getJSONArray("cross");
                                                    for (int cc = 0; cc < jCross.length(); cc++) {
                                                        JSONObject jCrossStation = stationsJson.getJSONObject(jCross.getString(cc));
                                                        if (linesJson.getJSONObject(jCrossStation.getString("line_id"))
                                                                .getString("line_group").equals(lineGroup)) {
                                                            String crossName = app.getLocalized(jCrossStation, "station_name");
                                                            while (true) {
                                                                if (crossName.length() > 0) segmentLabel = crossName;

                                                                if (jCrossStation.getInt(directionKey) != 0) {
                                                                    jCrossStation = stationsJson.getJSONObject(jCrossStation.getString(directionKey));
                                                                    crossName = app.getLocalized(jCrossStation, "station_name");
                                                                    continue;
                                                                }

                                                                String crossTerminusName = app.getLocalized(jCrossStation, "station_name");
                                                                if (crossTerminusName.length() > 0) segmentLabel = crossTerminusName;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    // When this is the last station of the path there is no next
                                    // entry to read, and the label stays empty.
                                    ex.printStackTrace();
                                }
                            }

                            // The label item takes its colour from jLine as last assigned, which
                            // the walk branch sets to this line but the hint branch leaves
                            // unchanged.
                            if (segmentLabel.length() > 0) {
                                r.items.add(new JSONObject()
                                        .put("station_name", segmentLabel)
                                        .put("station_name_en", "")
                                        .put("line_color", jLine.getString("line_color")));
                            }
                            newSegment = false;
                        }

                        // A loop station with a name and interchange links is shown as its first
                        // linked station, unless that station is already on the path.
                        if (jStation1.getInt("loop") > 0 && jStation1.has("cross") &&
                            jStation1.getString("station_name").length() > 0) {

                            String looppedStation = jStation1.getJSONArray("cross").getString(0);
                            if (!r.path.contains(looppedStation)) {
                                jStation1 = stationsJson.getJSONObject(looppedStation);
                            }
                        }

                        int stationLine;

                        // Stations with an empty name produce no item of their own.
                        if (jStation1.getString("station_name").length() > 0) {
                            jLine = linesJson.getJSONObject(jStation1.getString("line_id"));
                            // Adds line_color to the station object, which the duplicate check
                            // below and the segment builder read.
                            jStation1.put("line_color", jLine.getString("line_color"));

                            // A station with the same name and colour as the previous one is not
                            // shown or counted, and its position and previous-station data are not
                            // updated either.
                            if (prevStation != null && prevStation.getString("station_name").equals(jStation1.get("station_name")) &&
                                prevStation.getString("line_color").equals(jStation1.get("line_color"))) {
                                prevLineGroup = lineGroup;
                                continue;
                            }

                            statsStationsCount++;
                            r.items.add(jStation1);

                            stationLine = jStation1.getInt("z");

                            if (justTransferred) {
                                // After a transfer, a change within the same non-zero line group
                                // is not counted as a transfer, and if the new station has the
                                // same z value as before, its visit count and station count are
                                // taken back so the two spans count as one.
                                if (prevLineGroup.equals(lineGroup) && Integer.parseInt(prevLineGroup) > 0) statsTransfersCount -= 1;

                                // Два перегона без пересадки между ними объединяем
                                if (currentLine == stationLine) {

                                    // Уменьшаем количество заходов в эту линию
                                    if (statsLineVisits.get(stationLine) > 0) statsLineVisits.put(stationLine, statsLineVisits.get(stationLine) - 1);

                                    // Уменьшаем количество станций по маршруту
                                    statsStationsCount -= 1;

                                }

                                justTransferred = false;
                            }

                            // firstLine and lastLine feed the "start" and "stop" fare limits; the
                            // per-z first and last stations feed the "TABLE" fare lookup.
                            if (firstLine < 0) firstLine = stationLine;
                            statsLines.add(stationLine);

                            if (!firstStationByLine.containsKey(stationLine)) {
                                firstStationByLine.put(stationLine, jStation1.getString("station_id"));
                            }

                            lastStationByLine.put(stationLine, jStation1.getString("station_id"));

                            // Инкрементируем количество заходов на этой линии
                            if (!statsLineVisits.containsKey(stationLine)) {
                                statsLineVisits.put(stationLine, 1);
                                statsLineKm.put(stationLine, 0.0);
                            } else {
                                statsLineVisits.put(stationLine, statsLineVisits.get(stationLine) + 1);
                            }

                            lastLine = stationLine;

                        } else {
                            // A nameless station keeps the previous z value; when it is the final
                            // entry, the destination station object is added as the last item.
                            stationLine = currentLine;
                            if (position == r.path.size()) r.items.add(stationsJson.getJSONObject(toStation));
                        }

                        // Updated on every station so the route holds the final count when the
                        // loop ends.
                        r.transfers = statsTransfersCount;

                        double lat = jStation1.getDouble("lat");
                        double lon = jStation1.getDouble("lon");
                        Location loc1;
                        double statsSelfTrackLength;

                        // Coordinates of 0,0 count as missing: the position stays put and no
                        // straight-line length is taken.
                        if (lat == 0.0 && lon == 0.0) {
                            loc1 = loc0;
                            statsSelfTrackLength = 0.0;
                        } else {
                            loc1 = new Location("");
                            loc1.setLatitude(lat);
                            loc1.setLongitude(lon);
                            statsSelfTrackLength = loc1.distanceTo(loc0);
                        }

                        double statsStationDistance;

                        // distance_m on a station is the length to its next station, so the
                        // recorded length is used only when this station and the previous one are
                        // direct neighbours, and the span is booked under the z value of the
                        // station other than the one holding distance_m.
                        if (prevStation != null) {

                            int p = jStation1.getInt("parent_station_id");
                            int n = jStation1.getInt("next_station_id");
                            int s1 = prevStation.getInt("station_id");

                            if (p == s1) {
                                statsStationDistance = prevStation.getDouble("distance_m");
                                stationLine = jStation1.getInt("z");
                            } else {
                                statsStationDistance = 0.0;
                            }

                            if (n == s1) {
                                statsStationDistance = jStation1.getDouble("distance_m");
                                stationLine = prevStation.getInt("z");
                            }

                        } else {
                            statsStationDistance = 0.0;
                        }

                        // A recorded length wins; straight-line length is used only when none is
                        // recorded, e.g. no record and 850 m straight gives 850 m, while a record
                        // of 1200 m gives 1200 m.
                        if (statsStationDistance != 0.0 || !(statsSelfTrackLength > 0.0)) statsSelfTrackLength = statsStationDistance;

                        if (statsSelfTrackLength > 0) {

                            if (!statsLineKm.containsKey(stationLine)) {
                                statsLineKm.put(stationLine, 0.0);
                            }

                            // Lengths are summed in km, per z value and in total.
                            double segmentKm = statsSelfTrackLength / 1000.0;
                            statsLineKm.put(stationLine, statsLineKm.get(stationLine) + segmentKm);

                            statsTrackLength += segmentKm;
                        }

                        loc0 = loc1;
                        prevStation = jStation1;
                        prevLineGroup = lineGroup;
                        currentLine = stationLine;
                    }

                    r.distance = statsTrackLength;

                    // Covered stations are the route's stations plus every interchange station
                    // linked to them.
                    r.coveredStations = new HashSet<>();

                    for (String statsFoundStationId: r.stations) {

                        r.coveredStations.add(statsFoundStationId);
                        if (stationsJson.getJSONObject(statsFoundStationId).has("cross")) {
                            for (int foundCross = 0;
                                 foundCross < stationsJson.getJSONObject(statsFoundStationId).getJSONArray("cross").length(); foundCross++) {
                                r.coveredStations.add(stationsJson.getJSONObject(statsFoundStationId).getJSONArray("cross").getString(foundCross));
                            }
                        }

                    }

                    String priceText;

                    try {
                        // Each fare rule is an array of a condition list of line ids ("#N" in the
                        // first entry means a count of lines), a list of price terms and an
                        // optional limits object.
                        JSONArray jPrices = app.toJSONArray(MyApplication.metroData.get("rules"));

                        double pr_cost_gl = 0.0;

                        // First pass: a single-line rule with one "p" term for a line on the route
                        // sets a base price and removes that line from later matching; if several
                        // match, the last one wins.
                        for (int pr = 0; pr < jPrices.length(); pr++) {

                            JSONArray jWhen = jPrices.getJSONArray(pr).getJSONArray(0);
                            JSONArray jWhat = app.toJSONArray(jPrices.getJSONArray(pr).get(1));

                            if (jWhen.length() == 1 && jWhat.length() == 1) {
                                int jRuleId = Integer.parseInt(jWhen.getString(0).replace("#",""));

                                if (statsLines.contains(jRuleId) && (jWhat.getJSONObject(0).getString("t").equals("p"))) {

                                    pr_cost_gl = jWhat.getJSONObject(0).getDouble("1");
                                    statsLines.remove(jRuleId);

                                }

                            }

                        }

                        if (statsLines.size() > 1) { statsLines.remove(0); }

                        ArrayList<Double> sectionPrices = new ArrayList<>();

                        // tableprices holds prices of single-line rules by line id and
                        // tablepricest2 prices of any rule by its condition key, both fed to later
                        // rules, so rule order matters.
                        Map<Integer, Double> tableprices = new HashMap<>();
                        Map<String, Double> tablepricest2 = new HashMap<>();

                        for (int pr = 0; pr < jPrices.length(); pr++) {

                            JSONArray jRule = jPrices.getJSONArray(pr);

                            // правило "#N" действует при N линиях на маршруте
                            boolean lineCountRule;

                            if (jRule.getJSONArray(0).getString(0).indexOf("#") >= 0) {
                                // A "#N" rule applies only when the route has exactly N lines left
                                // in statsLines, e.g. "#2" with lines {3,5}.
                                if (Integer.parseInt(jRule.getJSONArray(0).getString(0).replace("#","")) != statsLines.size()) continue;
                                lineCountRule = true;
                            } else {
                                lineCountRule = false;
                            }

                            JSONArray jWhen0 = jRule.getJSONArray(0);
                            JSONArray jWhat = app.toJSONArray(jRule.get(1));

                            Set<Integer> currentRulesGraph = new HashSet<>();
                            String ruleKey = "";

                            // The key is the condition entries joined with "|", e.g. ["3","5"]
                            // gives "3|5|", and the set is {3,5}.
                            for (int rule = 0; rule < jWhen0.length(); rule++) {
                                ruleKey = ruleKey + jWhen0.getString(rule) + "|";
                                currentRulesGraph.add(Integer.parseInt(jWhen0.getString(rule).replace("#","")));
                            }

                            ArrayList<Double> rulePrices = new ArrayList<>();
                            double parseDistance = 0.0;
                            int parseStations = 0;

                            // Distance and visit counts are summed over the rule's lines only.
                            for (int rule = 0; rule < jWhen0.length(); rule++) {
                                if (statsLineKm.containsKey(Integer.parseInt(jWhen0.getString(rule).replace("#","") ))) {
                                    parseDistance += statsLineKm.get(Integer.parseInt(jWhen0.getString(rule).replace("#","") ));
                                }

                                if (statsLineVisits.containsKey(Integer.parseInt(jWhen0.getString(rule).replace("#","") ))) {
                                    parseStations += statsLineVisits.get(Integer.parseInt(jWhen0.getString(rule).replace("#","") ));
                                }
                            }

                            double linkedPrice = 0.0;
                            double extraPrice = 0.0;

                            for (int rule = 0; rule < jWhat.length(); rule++) {

                                JSONObject jRuleWhat = jWhat.getJSONObject(rule);

                                // A term of type "l" reuses the stored price of the rule whose key
                                // is in its "0" field, which must appear earlier in the list.
                                if (jRuleWhat.getString("t").equals("l")) {

                                    if (tablepricest2.containsKey(jRuleWhat.getString("0"))) {
                                        linkedPrice += tablepricest2.get(jRuleWhat.getString("0"));
                                    }

                                } else

                                if ( jRuleWhat.has("0") && jRuleWhat.getString("0").length() != 0) {
                                    double rule0 = jRuleWhat.has("0") ? jRuleWhat.getDouble("0") : 0;
                                    String rulem = jRuleWhat.has("m") ? jRuleWhat.getString("m") : "";
                                    String ruleu = jRuleWhat.has("u") ? jRuleWhat.getString("u") : "";

                                    // With no known unit, validated stays at this large value, so
                                    // a "<" term never matches and a ">" term matches any smaller
                                    // threshold.
                                    double validated = 9.999999E06;
                                    // Transfer terms add price per transfer, with "<" capping the
                                    // count at threshold minus one; e.g. threshold 3, 0.5 each, 4
                                    // transfers gives 2 counted and 1.0 added.
                                    if (ruleu.equals("transfer")) {
                                        validated = statsTransfersCount;
                                        if (rulem.equals("<") && validated >= rule0) validated = rule0 - 1;
                                        extraPrice += validated * jRuleWhat.getDouble("1");
                                        continue;
                                    }

                                    if (ruleu.equals("st")) {
                                        validated = lineCountRule ? statsStationsCount : parseStations;
                                    }

                                    // Minutes from the route time in seconds, rounded down by
                                    // integer division.
                                    if (ruleu.equals("min")) validated = ccost / 60;

                                    if (ruleu.equals("km")) validated = parseDistance;

                                    if (ruleu.equals("mi")) validated = parseDistance * 0.621371192;

                                    // Average of the route length and the start's distance from
                                    // the centre, converted to miles.
                                    if (ruleu.equals("kmi")) validated = 0.621371192 * (0.5 * (parseDistance + distanceFromCityCenter));

                                    // A matching "<" term becomes a candidate price; the cheapest
                                    // candidate wins later.
                                    if (rulem.equals("<") && validated < rule0) {
                                        rulePrices.add(jRuleWhat.getDouble("1"));
                                    }

                                    if (rulem.equals(">") && validated > rule0) {

                                        // A "p" term in km above the threshold charges per whole
                                        // step of length d, e.g. 13.5 km, threshold 10, d 2 gives
                                        // floor(1.75)=1 step; a d of 0 is treated as 1.
                                        if (jRuleWhat.getString("t").equals("p") && ruleu.equals("km")) {

                                            double pr_step_length = jRuleWhat.getDouble("d");
                                            double pr_step_counter = (parseDistance - jRuleWhat.getDouble("0"));

                                            if (pr_step_length == 0) pr_step_length = 1;
                                            extraPrice += (Math.floor( pr_step_counter / pr_step_length )) * jRuleWhat.getDouble("1");

                                        } else {

                                            rulePrices.add(jRuleWhat.getDouble("1"));

                                        }

                                    }

                                    // A range term charges steps from the threshold up to the
                                    // upper bound "3", rounded up, e.g. 13.5 km, range 10 to 12, d
                                    // 1 gives 2 steps.
                                    if (rulem.equals("...")) {

                                        double pr0 = jRuleWhat.getDouble("3");
                                        if (validated >= rule0 && jRuleWhat.getString("t").equals("p")) {

                                            double pr_step_length = jRuleWhat.getDouble("d");
                                            double pr_step_counter = (parseDistance > pr0 ? pr0 : parseDistance) - rule0;

                                            if (pr_step_length == 0) pr_step_length = 1;
                                            extraPrice += (Math.ceil( pr_step_counter / pr_step_length )) * jRuleWhat.getDouble("1");

                                        }

                                    }

                                } else

                                    if (jRuleWhat.get("t").equals("p")) {

                                        // A "p" term without a threshold adds a fixed extra price,
                                        // or with an empty price sums the stored single-line
                                        // prices of the rule's lines as a candidate.
                                        if (jRuleWhat.has("1") && jRuleWhat.getString("1").length() > 0) {
                                            extraPrice += jRuleWhat.getDouble("1");
                                        } else {
                                            double autoPrice = 0;
                                            for (int urule = 0; urule < jWhen0.length(); urule++) {
                                                int rulenum = Integer.parseInt(jWhen0.getString(urule).replace("#",""));
                                                if (tableprices.get(rulenum) != null) autoPrice += tableprices.get(rulenum);
                                            }

                                            rulePrices.add(autoPrice);
                                        }

                                    } else

                                        if (jRuleWhat.has("1") && jRuleWhat.getString("1").equals("free")) {

                                            // "free" adds a very negative candidate that wins the
                                            // minimum and makes the total negative, shown as Free.
                                            rulePrices.add(Double.valueOf(-1000000));

                                        } else

                                        // если table
                                        if (jRuleWhat.has("1") && jRuleWhat.getString("1").equals("TABLE")) {

                                            // "TABLE" looks up the price table by the first and
                                            // last station seen on the rule's first line; with no
                                            // such station the term is skipped.
                                            int currentTableRuleId = Integer.parseInt(jWhen0.getString(0).replace("#",""));

                                            String tableFrom = firstStationByLine.get(currentTableRuleId);
                                            String tableTo = lastStationByLine.get(currentTableRuleId);

                                            if (tableFrom == null || tableTo == null) continue;
                                            if (MyApplication.metroData.getJSONObject("pricetable").has(tableFrom)) {
                                                if (MyApplication.metroData.getJSONObject("pricetable").getJSONObject(tableFrom).has(tableTo)) {
                                                    rulePrices.add(MyApplication.metroData.getJSONObject("pricetable").getJSONObject(tableFrom).getDouble(tableTo));
                                                }
                                            }

                                        } else {

                                            rulePrices.add(jRuleWhat.getDouble("1"));

                                        }
                            }

                            if (linkedPrice > 0.0) rulePrices.add(linkedPrice);

                            double sectionPrice;
                            if (rulePrices.size() > 0) {
                                // The rule's section price is its cheapest candidate, or 0 with
                                // none.
                                sectionPrice = Collections.min(rulePrices);
                            } else {
                                sectionPrice = 0.0;
                            }

                            // Rules whose lines are all on the route may be cancelled by start or
                            // stop limits, which zero the price unless the given line is the first
                            // or last line used; a non-zero result is stored for later rules.
                            if (!lineCountRule && statsLines.containsAll(currentRulesGraph)) {

                                // ограничения start/stop: цена только если линия первая/последняя на маршруте
                                if (jRule.length() >= 3) {
                                    for (int limit = 0; limit < jRule.getJSONObject(2).names().length(); limit++) {
                                        String limitKey = jRule.getJSONObject(2).names().getString(limit);
                                        int limitLine = Integer.parseInt(limitKey);
                                        JSONObject jLimit = jRule.getJSONObject(2).getJSONObject(limitKey);

                                        if (jLimit.getString("1").equals("start") && limitLine != firstLine) {
                                            sectionPrice = 0.0;
                                            extraPrice = 0.0;
                                        }

                                        if (jLimit.getString("1").equals("stop") && limitLine != lastLine) {
                                            sectionPrice = 0.0;
                                            extraPrice = 0.0;
                                        }
                                    }
                                }

                                if (sectionPrice != 0.0) {
                                    if (jWhen0.length() == 1) tableprices.put(jWhen0.getInt(0), sectionPrice + extraPrice);
                                    tablepricest2.put(ruleKey, sectionPrice + extraPrice);
                                }
                            }

                            // Beyond storing prices, a line-set rule counts only when its lines
                            // equal the route's lines exactly; "#N" rules count whenever they
                            // matched.
                            if (!lineCountRule && !statsLines.equals(currentRulesGraph)) continue;

                            if (sectionPrice != 0.0) sectionPrices.add(sectionPrice);

                            // Extra prices from counted rules accumulate on top of the base price.
                            pr_cost_gl += extraPrice;

                        }

                        // Total is the cheapest counted section price plus all extras and the base
                        // price.
                        double priceTotal = (sectionPrices.size() > 0 ? Collections.min(sectionPrices) : 0.0) + pr_cost_gl;

                        // Text is shown only when the data has a currency and the total is
                        // positive.
                        if (MyApplication.metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).has("currency") && priceTotal > 0.0) {
                            priceText = String.format("%.2f %s", priceTotal,
                                MyApplication.metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).getString("currency"));
                        } else {
                            priceText = "";
                        }

                        if (MyApplication.metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).has("currency")) {
                            if (priceTotal < 0.0) priceText = "Free";
                        }

                    } catch (Exception ex) {
                        // Any failure while reading the rules leaves the price text empty rather
                        // than dropping the route.
                        priceText = "";
                        ex.printStackTrace();
                    }

                    r.price = priceText;
                    r.time = ccost;

                    // Seconds become hours and minutes, e.g. 3725 s gives 1 h and (3725-3600)/60 =
                    // 2 min, shown as "01:02".
                    int hours = ccost / 3600;
                    int minutes = (ccost - hours * 60 * 60) / 60;
                    r.timeText = String.format("%02d:%02d", hours, minutes);

                    // Groups consecutive station items into coloured segments for the route bar,
                    // counting stations per segment.
                    r.segmentSizes = new ArrayList<>();
                    r.segmentColors = new ArrayList<>();

                    String currentLineId = "";
                    int currentStationsCount = 0;
                    int itemCount = 0;

                    for (int c = 0; c < r.items.size(); c++) {

                        JSONObject line = r.items.get(c);

                        // Only station objects carry line_id; transfer and label items are left
                        // out of counts.
                        if (!line.has("line_id")) {
                            continue;
                        }

                        String lineId = line.getString("line_id");

                        if (!lineId.equals(currentLineId)) {

                            if (currentLineId.length() > 0) {

                                String lineColor1 = linesJson.getJSONObject(currentLineId).getString("line_color");
                                String lineColor2 = linesJson.getJSONObject(lineId).getString("line_color");

                                // A line change closes a segment only when the colour changes too,
                                // so same-coloured lines form one segment.
                                if (!lineColor1.equals(lineColor2)) {
                                    r.segmentSizes.add(currentStationsCount);
                                    r.segmentColors.add(lineColor1);
                                    currentStationsCount = 0;
                                }
                            }

                            currentLineId = lineId;
                        }

                        currentStationsCount++;
                        itemCount++;
                    }

                    // Closes the last open segment.
                    if (currentStationsCount > 0 && currentLineId.length() > 0) {
                        r.segmentSizes.add(currentStationsCount);
                        r.segmentColors.add(linesJson.getJSONObject(currentLineId).getString("line_color"));
                    }

                    r.itemCount = itemCount;

                    MyApplication.routes.add(r);
                    // The first added route becomes the selected one by moving the index from -1
                    // to 0.
                    if (MyApplication.selectedRoute < 0) MyApplication.selectedRoute++;

                    Log.d(LOG_TAG, "Route: " + r.stations.toString());

                    // The fourth route ends the search entirely, not just this step.
                    if (MyApplication.routes.size() >= 4) break;

                }

            } // for all steps

            Collections.sort(MyApplication.routes, new Comparator<Route>() {
                @Override
                public int compare(Route r1, Route r2) {

                    // A route with fewer transfers goes first unless it is more than 180 s slower,
                    // otherwise the faster one leads; e.g. 2 transfers in 1500 s versus 1 in 1620
                    // s puts the second first, but at 1700 s the first leads.
                    if (r2.transfers < r1.transfers && r2.time - 180 <= r1.time) return 1;
                    if (r1.transfers < r2.transfers && r1.time - 180 <= r2.time) return -1;

                    return (r1.time - r2.time);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(LOG_TAG, "Route end");
    }

    /**
     * Per-step graph node for one station, created by getOrAddNode and given edges by expandNode.
     */
    class RouteNode {
        ArrayList<RouteEdge> edges;
        int edgeCount;
        String stationId;
        String lineId;
        String lineGroup;
        /**
         * Best known time from a start station in seconds; Integer.MAX_VALUE while unreached.
         */
        int cost;
        /**
         * Index of the predecessor on the best path, -1 for none; used to walk the route back.
         */
        int prevNode;
        /**
         * Set once a node gets a cost and never cleared within a step, so it means reached rather
         * than changed in the last sweep.
         */
        boolean updated;
        boolean expanded;
        boolean noCross;
        /**
         * Transfer flag of the edge that last lowered this node's cost; a positive value marks a
         * transfer when tracing the path.
         */
        int viaTransfer;

        RouteNode() {
            edges = new ArrayList<>();
        }

        @Override
        public String toString() {
            return "#" + this.stationId + ", done: " + this.updated;
        }

    }

    /**
     * Directed edge to another node, with its cost in seconds and the target's index in the node
     * list.
     */
    class RouteEdge {
        String stationId;
        int time;
        int nodeIndex;
        /**
         * 1 for a counted transfer, 0 for track edges and for free interchange links.
         */
        int transfer;
    }

}
