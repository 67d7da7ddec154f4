/*
 * Plans up to four alternative metro routes between two stations, using the station and line data
 * in MyApplication.metroData, and publishes them as Route objects in MyApplication.overlays.
 * planRoute drives the work: it widens the origin and destination to their connected platforms,
 * then runs repeated passes of a relaxation search over a graph built on demand. In that graph,
 * getOrAddNode gives each station one RouteNode per pass, and expandNode adds its ride and
 * transfer edges. Each pass bans a different set of transfer targets taken from stepSets, which
 * earlier routes' transfers fill. Every accepted route is turned into display steps, a distance,
 * zone tallies, a fare, a time text and colour segments, and the list is finally sorted. planRoute
 * must run before the other methods, because it loads the lines and stations they read.
 */
package com.dordafen.metro;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.dordafen.metro.bangkok.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoutePlanner {
    /**
     * Application object resolved in the constructor; used for getCleanedString and toJsonArray
     * while steps and fares are built.
     */
    private MyApplication app;
    /**
     * Station ids used as keys into the stations JSON object; if either is missing, the lookup
     * throws and planRoute ends in its outer catch.
     */
    public String fromStationId;
    public String toStationId;
    /**
     * Both are set at the start of planRoute from metroData; getOrAddNode and expandNode read
     * them, so neither may be called before that.
     */
    JSONObject lines;
    JSONObject stations;
    /**
     * Origin platforms, all seeded at cost 0 in each pass, so moving between them costs nothing.
     */
    LinkedHashSet<String> fromSet;
    /**
     * Destination platforms; the cheapest one reached ends a pass.
     */
    LinkedHashSet<String> toSet;
    LinkedHashSet<String> toLines;
    /**
     * Line groups of the destination platforms, excluding group "0"; expandNode prefers transfers
     * into these groups.
     */
    LinkedHashSet<String> toGroups;
    /**
     * Transfer time in minutes, replaced by the config value "transfer" when present; it is
     * multiplied by 60 wherever it is used because all costs are in seconds.
     */
    int transferMinutes = 5;

    /**
     * Search state of one station in the current pass: cost is seconds from the nearest seed,
     * prevIndex points back along the best path, and transferCount is 0 or 1 depending on whether
     * the edge that last lowered cost was a paid transfer.
     */
    class RouteNode {
        String stationId;
        int cost;
        /**
         * Marks cost as finite; only reached nodes relax their edges.
         */
        boolean reached;
        /**
         * Ensures a node's edges are built once per pass.
         */
        boolean expanded;
        ArrayList<RouteEdge> edges = new ArrayList<>();
        /**
         * Kept equal to edges.size() by every add; the relaxation loop iterates up to it.
         */
        int edgeCount;
        int prevIndex;
        int transferCount;
        String lineId;
        /**
         * Mirrors the station's "nocross" flag; a cross edge between a flagged and an unflagged
         * station is free and is not a transfer.
         */
        boolean noCross;
        @Override
        public String toString() {
            return "#" + stationId + ", done: " + reached;
        }
    }
    /**
     * One directed edge: targetIndex indexes nodes, time is in seconds, and countsAsTransfer is 1
     * only for cross edges that keep their transfer time.
     */
    class RouteEdge {
        int targetIndex;
        int time;
        int countsAsTransfer;
    }

    /**
     * Station ids that cross edges may not lead into during the current pass and that are not
     * seeded; next and parent ride edges still reach them.
     */
    Set<String> visited;
    /**
     * Nodes of the current pass, cleared when a pass starts, so indexes held in edges and
     * prevIndex are valid only within one pass.
     */
    ArrayList<RouteNode> nodes;
    /**
     * Queue of banned-station sets: pass k (k ≥ 1) uses stepSets.get(k - 1) as visited, and the
     * search stops when a pass finds no set left.
     */
    ArrayList<Set> stepSets;
    /**
     * Mirrors nodes.size(); getOrAddNode returns nodeCount - 1 as the index of a new node.
     */
    int nodeCount = 0;
    /**
     * Shared with the scan loop in planRoute, so nodes that expandNode appends during a sweep are
     * scanned in that same sweep.
     */
    int scanIndex = 0;
    static String logTag = "route";
    private Context context;

    /**
     * Stores the endpoints and resolves the application; no search runs until planRoute.
     */
    public RoutePlanner(Context context, String fromStationId, String toStationId) {
        this.fromStationId = fromStationId;
        this.toStationId = toStationId;
        this.context = context;
        // The cast requires the application object to be a MyApplication.
        app = (MyApplication) this.context.getApplicationContext();
    }

    /**
     * Returns the index of the node for stationId, creating it when absent. The lookup is a linear
     * scan over this pass's nodes, so a station gets one node per pass. A new node starts
     * unreached, at Integer.MAX_VALUE cost with prevIndex -1, so any finite relaxation beats it.
     */
    int getOrAddNode(String stationId) {
        for (int ni = 0; ni < nodeCount; ni++)
            if (nodes.get(ni).stationId.equals(stationId))
                return ni;

        try {
            JSONObject sj = stations.getJSONObject(stationId);
            JSONObject lj = lines.getJSONObject(sj.getString("line_id"));

            RouteNode rn = new RouteNode();
            rn.lineId = sj.getString("line_id");
            // Any nonzero "nocross" value counts as flagged.
            rn.noCross = (sj.getInt("nocross") != 0);
            String lineGroup = lj.getString("line_group");
            rn.stationId = stationId;
            // Integer.MAX_VALUE means not reached; planRoute tests the destination cost against
            // it.
            rn.cost = Integer.MAX_VALUE;
            rn.prevIndex = -1;
            nodes.add(rn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        nodeCount++;
        return nodeCount - 1;
    }

    /**
     * Builds the outgoing edges of one node from its station JSON and marks it expanded. Ride
     * edges follow the line: "m" 0 or 1 allows travel to next_station_id, "m" 0 or 2 allows travel
     * back to parent_station_id, and "0" as an id means there is no neighbour. Transfer edges come
     * from "cross", but only when the station's "tunnel" is 0. Targets are interned through
     * getOrAddNode, which may append nodes that the caller's sweep then visits.
     */
    void expandNode(int nodeIndex) {
        RouteNode rn = nodes.get(nodeIndex);
        try {
            JSONObject sj = stations.getJSONObject(rn.stationId);
            int metroType = sj.getInt("m");
            String nextId = sj.getString("next_station_id");
            if ((metroType == 0 || metroType == 1) && !nextId.equals("0")) {
                RouteEdge re = new RouteEdge();
                // The forward ride time is this station's time_sec, so each station holds the
                // seconds to its next station.
                re.time = sj.getInt("time_sec");
                re.targetIndex = getOrAddNode(nextId);
                rn.edges.add(re);
                rn.edgeCount++;
            }

            String parentId = sj.getString("parent_station_id");
            if ((metroType == 0 || metroType == 2) && !parentId.equals("0")) {
                RouteEdge re = new RouteEdge();
                JSONObject psj = stations.getJSONObject(parentId);
                // The backward ride uses the parent's time_sec, which is the same segment timed
                // from its other end, so both directions cost the same.
                re.time = psj.getInt("time_sec");
                re.targetIndex = getOrAddNode(parentId);
                rn.edges.add(re);
                rn.edgeCount++;
            }

            if (sj.getInt("tunnel") == 0) {
                // The first set collects candidates on a destination line group; the second
                // collects every usable candidate.
                Set<String> groupCrossIds = new HashSet<>();
                Set<String> usableCrossIds = new HashSet<>();
                if (sj.has("cross")) {
                    JSONArray ja = sj.getJSONArray("cross");
                    // Stations banned in visited are dropped here, which is how each pass forces a
                    // different transfer.
                    for (int ci = 0; ci < ja.length(); ci++) if (!visited.contains(ja.getString(ci)))
                    {
                        JSONObject sj2 = stations.getJSONObject(ja.getString(ci));
                        // Cross stations with "d" equal to 1 are never offered as transfer
                        // targets.
                        if (sj2.getInt("d") != 1) {
                            usableCrossIds.add(ja.getString(ci));
                            JSONObject lj2 = lines.getJSONObject(sj2.getString("line_id"));
                            String lineGroup = lj2.getString("line_group");
                            if (toGroups.contains(lineGroup))
                                groupCrossIds.add(ja.getString(ci));
                        }
                    }
                }
                // If no cross station belongs to a destination group, every usable one is offered;
                // otherwise only the group-matching ones are, which prunes transfers that lead
                // away from the destination's groups.
                if (groupCrossIds.size() <= 0)
                    groupCrossIds = usableCrossIds;
                for (String crossId: groupCrossIds) {
                    RouteEdge re = new RouteEdge();
                    // Default transfer cost in seconds; a minute value in this station's "ct"
                    // keyed by the target id overrides it, e.g. a value of 3 gives 180 s.
                    re.time = transferMinutes * 60;
                    re.countsAsTransfer = 1;

                    if (sj.has("ct")) {
                        JSONObject ctSj = sj.getJSONObject("ct");
                        if (ctSj.has(crossId)) {
                            re.time = ctSj.getInt(crossId) * 60;
                        }
                    }
                    int crossI = getOrAddNode(crossId);

                    // If exactly one of the two stations is flagged noCross, the edge becomes free
                    // and does not count as a transfer.
                    if ((nodes.get(nodeIndex).noCross && !nodes.get(crossI).noCross) || (!nodes.get(nodeIndex).noCross && nodes.get(crossI).noCross)) {
                        re.time = 0;
                        re.countsAsTransfer = 0;
                    }
                    // A cross edge whose two ends share a line is also free; either this check or
                    // the noCross one is enough to zero the edge.
                    if (nodes.get(nodeIndex).lineId.equals(nodes.get(crossI).lineId)) {
                        re.time = 0;
                        re.countsAsTransfer = 0;
                    }

                    re.targetIndex = crossI;
                    nodes.get(nodeIndex).edges.add(re);
                    nodes.get(nodeIndex).edgeCount++;
                }
            }
            // Set only when every lookup above succeeded.
            nodes.get(nodeIndex).expanded = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the whole search and fills MyApplication.overlays with up to four routes, setting
     * selectedIndex to 0 once one is found. Any exception stops planning at that point and keeps
     * the routes added so far, unsorted.
     */
    public void planRoute() {

        Log.d(logTag , "Route begin");
        // Listeners get "resetRoute" before the shared route list is cleared and refilled.
        EventBus.getDefault().post(new MessageEvent("resetRoute"));
        MyApplication.selectedIndex = -1;
        MyApplication.overlays.clear();

        // At most 16 passes: the unbanned search plus up to 15 banned variants.
        int maxSteps = 16;

        // Cost in seconds of the fastest route found so far; it starts at Integer.MAX_VALUE so the
        // first route always passes the limits below.
        int perfectCost = Integer.MAX_VALUE;

        // A later route is rejected, and searching stops, when it is more than 660 s slower or
        // more than 1.7 times as slow as the fastest. With a best of 1200 s, a 1900 s route stops
        // the search (700 s over), while 1800 s continues (600 s over, ratio 1.5).
        int rate_limit = 660;
        double ratio_limit = 1.7;

        // With no "transfer" entry the 5-minute default stays; a malformed value is ignored.
        try {
            if (MyApplication.config.has("transfer"))
                transferMinutes = MyApplication.config.getInt("transfer");
        } catch (JSONException ignore) { }

        try {
            lines = MyApplication.metroData.getJSONObject("metro").getJSONObject("lines");
            stations = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations");
            // The origin station JSON gets its line colour written in and is published as
            // MyApplication.departure; the destination likewise as MyApplication.destination. These objects
            // belong to metroData, so the colour stays on them.
            JSONObject si = stations.getJSONObject(fromStationId);
            JSONObject li = lines.getJSONObject(si.getString("line_id"));
            si.put("line_color", li.getString("line_color"));
            MyApplication.departure = si;

            JSONObject si2 = stations.getJSONObject(toStationId);
            // line of the current route segment, reused while the route steps are built
            JSONObject currentLine = lines.getJSONObject(si2.getString("line_id"));
            si2.put("line_color", currentLine.getString("line_color"));
            MyApplication.destination = si2;

            fromSet = new LinkedHashSet<>();
            toSet = new LinkedHashSet<>();
            toLines = new LinkedHashSet<>();
            toGroups = new LinkedHashSet<>();
            // fromSet gathers the origin, its cross stations and their cross stations, each hop
            // only through stations whose "tunnel" is 0. LinkedHashSet drops duplicates while
            // keeping insertion order for logging and seeding.
            fromSet.add(fromStationId);
            if (stations.getJSONObject(fromStationId).has("cross") && stations.getJSONObject(fromStationId).getInt("tunnel") == 0) {
                JSONArray ca = stations.getJSONObject(fromStationId).getJSONArray("cross");
                for (int cai = 0; cai < ca.length(); cai++) {
                    fromSet.add(ca.getString(cai));
                    if (stations.getJSONObject(ca.getString(cai)).has("cross") && stations.getJSONObject(ca.getString(cai)).getInt("tunnel") == 0) {
                        JSONArray ca2 = stations.getJSONObject(ca.getString(cai)).getJSONArray("cross");
                        for (int ca2i = 0; ca2i < ca2.length(); ca2i++)
                            fromSet.add(ca2.getString(ca2i));
                    }
                }
            }
            Log.d(logTag , "allFrom = " + fromSet.toString());
            // toSet widens the destination by the same two hops, each through stations whose own
            // "tunnel" is 0.
            toSet.add(toStationId);
            if (stations.getJSONObject(toStationId).has("cross")) {
                JSONArray ca = stations.getJSONObject(toStationId).getJSONArray("cross");
                if (stations.getJSONObject(toStationId).getInt("tunnel") == 0) {
                    for (int cai = 0; cai < ca.length(); cai++) {
                        toSet.add(ca.getString(cai));
                        if (stations.getJSONObject(ca.getString(cai)).has("cross") && stations.getJSONObject(ca.getString(cai)).getInt("tunnel") == 0) {
                            JSONArray ca2 = stations.getJSONObject(ca.getString(cai)).getJSONArray("cross");
                            for (int ca2i = 0; ca2i < ca2.length(); ca2i++)
                                toSet.add(ca2.getString(ca2i));
                        }
                    }
                }
            }
            Log.d(logTag , "allTo = " + toSet.toString());

            // For each destination platform, records its line and, unless the group is "0", its
            // line group for expandNode's transfer preference.
            for (String stToId: toSet) {
                JSONObject stToJ = stations.getJSONObject(stToId);
                toLines.add(stToJ.getString("line_id"));
                JSONObject lToJ = lines.getJSONObject(stToJ.getString("line_id"));
                String lToGroup = lToJ.getString("line_group");
                if (!lToGroup.equals("0")) {
                    toGroups.add(lToGroup);
                }
            }
            Log.d(logTag , "toLines = " + toLines.toString());
            Log.d(logTag , "toGroups = " + toGroups.toString());

            // Reset on every call so that nothing from an earlier planRoute carries over.
            visited = new HashSet<>();
            nodes = new ArrayList<>();
            stepSets = new ArrayList<>();

            // scanStep always equals pass, so pass 0 runs with an empty visited set and pass k
            // runs with stepSets.get(k - 1).
            int scanStep = -1;
            // Transfer count of the first route kept; -1 until then.
            int minTransfers = -1;
            for (int pass = 0; pass < maxSteps; pass++) {
                nodes.clear();
                scanStep++;
                if (scanStep > 0) {
                    // No queued banned set for this pass means there are no further alternatives,
                    // so searching stops.
                    if (scanStep > stepSets.size()) {
                        break;
                    }
                    visited = stepSets.get(scanStep - 1);
                }

                Log.d(logTag , "Plan step " + scanStep + " X:" + visited.toString());
                // Resetting nodeCount together with nodes.clear() keeps node indexes starting at
                // 0.
                nodeCount = 0;
                scanIndex = 0;

                // Every origin platform that is not banned becomes a reached seed at cost 0.
                for (String fromId: fromSet) if (!visited.contains(fromId)) {
                    int ni = getOrAddNode(fromId);
                    RouteNode srn = nodes.get(ni);
                    srn.stationId = fromId;
                    srn.cost = 0;
                    srn.reached = true;
                }

                // Bellman-Ford-style relaxation over the growing node list, with at most 10 full
                // sweeps; a sweep that lowers no cost ends it early. Because nodeCount is re-read
                // at every step, a chain of stations discovered one after another is covered
                // within a single sweep.
                for (int iter = 0; iter < 10; iter++) {
                    boolean anotherIteration = false;
                    for (scanIndex = 0; scanIndex < nodeCount; scanIndex++) {
                        // Lazy expansion: edges are built only for nodes the sweep reaches.
                        if (!nodes.get(scanIndex).expanded)
                            expandNode(scanIndex);

                        if (nodes.get(scanIndex).reached) {
                            int cost = nodes.get(scanIndex).cost;
                            for (int ei = 0; ei < nodes.get(scanIndex).edgeCount; ei++) {
                                int targetNode = nodes.get(scanIndex).edges.get(ei).targetIndex;
                                int targetCost = cost + nodes.get(scanIndex).edges.get(ei).time;
                                // The strict < keeps the first-found predecessor on ties.
                                // transferCount copies the winning edge's flag, so it describes
                                // only the last step into the node.
                                if (targetCost < nodes.get(targetNode).cost) {
                                    nodes.get(targetNode).cost = targetCost;
                                    nodes.get(targetNode).reached = true;
                                    nodes.get(targetNode).prevIndex = scanIndex;
                                    nodes.get(targetNode).transferCount = nodes.get(scanIndex).edges.get(ei).countsAsTransfer;
                                    anotherIteration = true;
                                }
                            }
                        }
                    }
                    if (!anotherIteration)
                        break;
                }

                int gotIndex = -1;
                int gotCost = Integer.MAX_VALUE;

                // Picks the reached destination platform with the lowest cost; on a tie the
                // earlier toSet entry stays. getOrAddNode may add an unreached node here, and it
                // is ignored.
                for (String toId: toSet) {
                    int ni = getOrAddNode(toId);
                    if (nodes.get(ni).reached && gotCost > nodes.get(ni).cost) {
                        gotCost = nodes.get(ni).cost;
                        gotIndex = ni;
                    }
                }

                // Integer.MAX_VALUE here means no destination platform was reached; the pass ends
                // without a route and the next banned set is tried.
                if (gotCost != Integer.MAX_VALUE) {

                    // stop when the route found is much slower than the best one
                    if (gotCost - perfectCost > rate_limit || (float) gotCost / perfectCost > ratio_limit)
                        break;

                    // Updated after the limit check, so the first route sets the reference that
                    // every later route is compared against.
                    if (perfectCost > gotCost)
                        perfectCost = gotCost;

                    // Backtracks from the destination along prevIndex, collecting station ids
                    // destination first. Every station entered through a paid transfer yields a
                    // new banned set: the current visited set plus that station.
                    if (gotIndex >= 0) {
                        ArrayList<String> path = new ArrayList<>();
                        boolean startFromBeginning = true;
                        int transferCount = 0;
                        while (true) {

                            if (nodes.get(gotIndex).transferCount > 0) {
                                // Banning the transfer target makes a later pass look for a route
                                // that transfers somewhere else.
                                Set<String> newStepSet = new HashSet<>(visited);
                                newStepSet.add(nodes.get(gotIndex).stationId);

                                boolean newStepSetIsDuplicate = false;
                                // The new set is skipped when an existing set already contains all
                                // of it; e.g. {A} is skipped if {A, B} is already queued.
                                for (Set<String> existingStepSet : stepSets) {
                                    if (existingStepSet.containsAll(newStepSet)) {
                                        newStepSetIsDuplicate = true;
                                        break;
                                    }
                                }

                                if (!newStepSetIsDuplicate)
                                    stepSets.add(newStepSet);

                                if (startFromBeginning)
                                    startFromBeginning = false;
                                // Counts the paid transfers along this path.
                                transferCount++;
                            }

                            path.add(nodes.get(gotIndex).stationId);
                            // Stops at a seed (cost 0) or at a node without a predecessor; a node
                            // reached from a seed over zero-time edges only also has cost 0 and
                            // ends the walk there.
                            if (nodes.get(gotIndex).cost == 0 || nodes.get(gotIndex).prevIndex < 0)
                                break;
                            gotIndex = nodes.get(gotIndex).prevIndex;
                        }
                        // A single-station path means origin and destination coincide, and no
                        // route is built.
                        if (path.size() >= 2) {
                            Set<String> routeSet = new HashSet<>(path);

                            boolean duplicateRoute = false;
                            for (int i=0; i<MyApplication.overlays.size(); i++) {
                                Route route = MyApplication.overlays.get(i);
                                // The route counts as a duplicate when it passes through every
                                // station of a route already listed.
                                if (routeSet.containsAll(route.routeSet)) {
                                    duplicateRoute = true;
                                    break;
                                }
                            }

                            if (!duplicateRoute) {
                                // The first non-duplicate route fixes minTransfers; later routes
                                // with more transfers are not listed, though the banned sets they
                                // produced stay queued.
                                if (minTransfers < 0)
                                    minTransfers = transferCount;
                                // A direct route has no transfer to ban, so its origin platform
                                // (the last path entry) is banned alone; a later pass then seeds
                                // only the other origin platforms. This set skips the duplicate
                                // check.
                                if (transferCount == 0) {
                                    Set<String> newStepSet = new HashSet<>();
                                    newStepSet.add(path.get(path.size()-1));
                                    stepSets.add(newStepSet);
                                }
                                if (transferCount <= minTransfers) {
                                    Route rt = new Route();
                                    rt.routeSet = routeSet;
                                    // from and to are always the requested stations, not the
                                    // platforms the route actually used.
                                    rt.from = stations.getJSONObject(fromStationId);
                                    rt.to = stations.getJSONObject(toStationId);
                                    rt.rawRoute = new ArrayList<>();
                                    rt.path = new ArrayList<>();
                                    // rawRoute reverses path into travel order, origin first.
                                    for (int i=path.size()-1; i>=0; i--) {
                                        String stationId = path.get(i);
                                        rt.rawRoute.add(stationId);
                                    }

                                    // rt.path becomes the display path: station ids in travel
                                    // order, with "-1" inserted where a line change is shown as a
                                    // transfer. lastNoCross is 1 when the previously
                                    // appended station is flagged nocross and 0 otherwise;
                                    // prevLine is that station's line.
                                    int lastNoCross = 0;
                                    String prevLine = null;

                                    // Walks path from its end, which is the origin.
                                    int nci=path.size()-1;
                                    while (nci>=0) {
                                        String pathStationId = path.get(nci);

                                        boolean thisNoCross = (stations.getJSONObject(path.get(nci)).getInt("nocross") > 0);

                                        // Only a change of line_id from the previous station can
                                        // insert a marker.
                                        if (prevLine != null && !stations.getJSONObject(path.get(nci)).getString("line_id").equals(prevLine)) {
                                            if (nci > 0) {
                                                String prevStationId = path.get(nci-1);
                                                boolean prevStationNoCross = (stations.getJSONObject(prevStationId).getInt("nocross") > 0);

                                                // Case where this station is unflagged, the one
                                                // before it was flagged and the next one is flagged:
                                                // a marker and this station are appended and
                                                // transferMinutes * 60 is added to gotCost. The next
                                                // station is then consumed without being appended,
                                                // and its line becomes prevLine.
                                                if (prevStationNoCross) {
                                                    if (!thisNoCross && (lastNoCross != 0)) {
                                                        rt.path.add("-1");
                                                        gotCost = gotCost + transferMinutes * 60;
                                                        nci--;

                                                        prevLine = stations.getJSONObject(prevStationId).getString("line_id");
                                                        rt.path.add(pathStationId);

                                                        nci--;
                                                        lastNoCross = 0;
                                                        continue;
                                                    }
                                                }
                                            }
                                            // Otherwise a marker is added when both or neither of
                                            // this station and the previous one are flagged
                                            // nocross, as for the paid transfers of the search; a
                                            // flagged-unflagged link is free and shows none.
                                            if (!thisNoCross || (lastNoCross != 0))
                                                if (thisNoCross  || (lastNoCross == 0))
                                                rt.path.add("-1");
                                        }

                                        // Recorded for the comparison at the next station.
                                        lastNoCross = !thisNoCross ? 0 : 1;
                                        prevLine = stations.getJSONObject(path.get(nci)).getString("line_id");

                                        rt.path.add(pathStationId);
                                        nci--;
                                    }

                                    Log.d("rawRoute", rt.rawRoute.toString());

                                    // steps is the list shown to the user: station JSONs plus
                                    // synthetic transfer and "toward" entries.
                                    rt.steps = new ArrayList<>();

                                    // Everything below, including adding the route to overlays,
                                    // sits inside this block, so a display path with a single
                                    // entry yields no listed route.
                                    if (rt.path.size() > 1) {
                                        double totalKm = 0.0;
                                        int stationsCounter = 0;
                                        int stationsCounterF = 0;
                                        int transfersCounter = 0;
                                        boolean transferBefore = false;
                                        boolean needDirection = true;
                                        // prevZone, firstZone and lastZone track fare zones ("z")
                                        // along the route; firstZone -1 means no zone has been
                                        // seen yet.
                                        int prevZone = 0;
                                        int firstZone = -1;
                                        int lastZone = 0;
                                        JSONObject prevStation = null;

                                        // Per-zone tallies for the fare rules: stations counted,
                                        // kilometres travelled, the set of zones, and the first
                                        // and last station id seen in each zone.
                                        HashMap<Integer, Integer> zoneStations = new HashMap<>();
                                        HashMap<Integer, Double> zoneKm = new HashMap<>();
                                        HashSet<Integer> zones = new HashSet<>();
                                        HashMap<Integer, String> startStations = new HashMap<>();
                                        HashMap<Integer, String> endStations = new HashMap<>();

                                        // st starts as the first display station and afterwards
                                        // always holds the last station processed; transfer
                                        // entries read its "ct".
                                        JSONObject st = stations.getJSONObject(rt.path.get(0));
                                        Location prevLocation = new Location("");
                                        prevLocation.setLatitude(st.getDouble("lat"));
                                        prevLocation.setLongitude(st.getDouble("lon"));

                                        // distanceKm is the straight-line distance from the
                                        // station whose id is MyApplication.destinationId to the first
                                        // station; only the "kmi" fare unit uses it.
                                        JSONObject st2 = stations.getJSONObject(MyApplication.destinationId);
                                        Location source = new Location("");
                                        source.setLatitude(st2.getDouble("lat"));
                                        source.setLongitude(st2.getDouble("lon"));
                                        float distanceKm = source.distanceTo(prevLocation) / 1000;

                                        // Group of the previous station entry, "0" at the start;
                                        // used to drop the transfer count between lines of one
                                        // group.
                                        String prevGroup = "0";
                                        for (String rtPath:rt.path) {
                                            // Incremented first, so it is one past the current
                                            // index and rt.path.get(stationsCounterF) is the next
                                            // entry.
                                            stationsCounterF++;
                                            // "-1" is the only negative entry, so this branch
                                            // handles transfer markers.
                                            if (Integer.parseInt(rtPath) < 0) {
                                                transfersCounter++;
                                                // The transfer entry takes the line of the station
                                                // after it; a nonzero line_link redirects to the
                                                // linked line for the name and colour.
                                                JSONObject rst = stations.getJSONObject(rt.path.get(stationsCounterF));
                                                currentLine = lines.getJSONObject(rst.getString("line_id"));
                                                if (currentLine.getInt("line_link") != 0)
                                                    currentLine = lines.getJSONObject(currentLine.getString("line_link"));
                                                String lineName = app.getCleanedString(currentLine, "line_name");

                                                // Minutes come from the previous station's "ct" for
                                                // the target station id, else the configured
                                                // default; here the value is only displayed, not
                                                // added to the time.
                                                int transfer_time = transferMinutes;

                                                if (st.has("ct")) {
                                                    JSONObject cT = st.getJSONObject("ct");
                                                    if (cT.has(rst.getString("station_id")))
                                                        transfer_time = cT.getInt(rst.getString("station_id"));
                                                }
                                                JSONObject tStep = new JSONObject();
                                                tStep.put("station_name", context.getString(R.string.Transfer));
                                                tStep.put("station_name_en", "");
                                                tStep.put("transfer_time", transfer_time + " " + context.getString(R.string.m));
                                                tStep.put("line_name", lineName);
                                                tStep.put("line_color", currentLine.getString("line_color"));
                                                rt.steps.add(tStep);

                                                // Clearing prevStation keeps the next station from
                                                // being merged with or measured against the station
                                                // before the transfer; needDirection requests a
                                                // "toward" entry, and transferBefore triggers the
                                                // count corrections below.
                                                prevStation = null;
                                                needDirection = true;
                                                transferBefore = true;
                                            }
                                            else {
                                                st = stations.getJSONObject(rtPath);
                                                String group = lines.getJSONObject(st.getString("line_id")).getString("line_group");

                                                // At the first station of each leg, a "toward" entry
                                                // is added before the station itself.
                                                if (needDirection) {
                                                    // direction hint: line hint of a following line in the same group, else the terminal station
                                                    String hint = "";
                                                    // Scans ahead to the next marker while the line
                                                    // group stays the same; the last station found on a
                                                    // different line of that group supplies its
                                                    // line_hint.
                                                    for (int hi = stationsCounterF; hi < rt.path.size(); hi++) {
                                                        String hintId = rt.path.get(hi);
                                                        if (Integer.parseInt(hintId) < 0)
                                                            break;
                                                        JSONObject hintStation = stations.getJSONObject(hintId);
                                                        JSONObject hintStationLine = lines.getJSONObject(hintStation.getString("line_id"));
                                                        if (!hintStationLine.getString("line_group").equals(group))
                                                            break;
                                                        if (!hintStation.getString("line_id").equals(st.getString("line_id")))
                                                            hint = hintStationLine.getString("line_hint");
                                                    }
                                                    // Without a hint, the terminal of the current line
                                                    // in the travel direction is used, but only when the
                                                    // next entry is on the same line. If next_station_id
                                                    // points at the next station the travel is forward;
                                                    // if parent_station_id does, it is backward.
                                                    if (hint.length() == 0) {
                                                        JSONObject hintLine = currentLine;
                                                        try {
                                                            JSONObject next = stations.getJSONObject(rt.path.get(stationsCounterF));
                                                            if (st.getString("line_id").equals(next.getString("line_id"))) {
                                                                hintLine = lines.getJSONObject(next.getString("line_id"));
                                                                boolean onLine;
                                                                boolean forward;
                                                                if (st.getInt("next_station_id") == next.getInt("station_id")) {
                                                                    onLine = true;
                                                                    forward = true;
                                                                } else {
                                                                    onLine = st.getInt("parent_station_id") == next.getInt("station_id");
                                                                    forward = false;
                                                                }
                                                                if (onLine) {
                                                                    String directionKey = forward ? "next_station_id" : "parent_station_id";
                                                                    // walk to the terminal station in the travel direction
                                                                    while (next.getInt(directionKey) != 0)
                                                                        next = stations.getJSONObject(next.getString(directionKey));
                                                                    hint = app.getCleanedString(next, "station_name");
                                                                    // On a grouped line, the terminals of same-group
                                                                    // lines that cross at that terminal are appended,
                                                                    // e.g. "A / B".
                                                                    if (next.has("cross") && !group.equals("0")) {
                                                                        JSONArray crossIds = next.getJSONArray("cross");
                                                                        for (int ci = 0; ci < crossIds.length(); ci++) {
                                                                            JSONObject crossStation = stations.getJSONObject(crossIds.getString(ci));
                                                                            if (lines.getJSONObject(crossStation.getString("line_id")).getString("line_group").equals(group)) {
                                                                                while (crossStation.getInt(directionKey) != 0)
                                                                                    crossStation = stations.getJSONObject(crossStation.getString(directionKey));
                                                                                hint = hint + " / " + app.getCleanedString(crossStation, "station_name");
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                // hintLine ends up as the current station's line, so
                                                                // the "toward" colour matches this leg.
                                                                currentLine = hintLine;
                                                            }
                                                        } catch (Exception e) {
                                                            // Reached e.g. when the station is the last entry
                                                            // and get(stationsCounterF) is out of range; the
                                                            // hint then stays empty and no entry is added.
                                                            currentLine = hintLine;
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    if (hint.length() > 0) {
                                                        JSONObject hStep = new JSONObject();
                                                        hStep.put("station_name", context.getString(R.string.toward) + " " + hint);
                                                        hStep.put("station_name_en", "");
                                                        hStep.put("line_color", currentLine.getString("line_color"));
                                                        rt.steps.add(hStep);
                                                    }
                                                    needDirection = false;
                                                }

                                                // At a loop station with a name, the first cross
                                                // station stands in for it unless that station is
                                                // already on the display path.
                                                if (st.getInt("loop") > 0 && st.has("cross") && st.getString("station_name").length() > 0) {
                                                    String loopCrossId = st.getJSONArray("cross").getString(0);
                                                    if (!rt.path.contains(loopCrossId))
                                                        st = stations.getJSONObject(loopCrossId);
                                                }

                                                int zone;
                                                // Stations with an empty name are neither shown nor
                                                // counted.
                                                if (st.getString("station_name").length() > 0) {
                                                    currentLine = lines.getJSONObject(st.getString("line_id"));
                                                    // Writes the colour into the shared station JSON;
                                                    // the duplicate check below and the segment building
                                                    // read it.
                                                    st.put("line_color", currentLine.getString("line_color"));
                                                    // the same station twice in a row is shown once
                                                    if (prevStation != null && prevStation.getString("station_name").equals(st.get("station_name"))
                                                            && prevStation.getString("line_color").equals(st.get("line_color"))) {
                                                        // A merged duplicate also skips the distance, zone
                                                        // and prevStation updates.
                                                        prevGroup = group;
                                                        continue;
                                                    }
                                                    stationsCounter++;
                                                    rt.steps.add(st);
                                                    zone = st.getInt("z");
                                                    // At the first station after a transfer, a transfer
                                                    // between two lines of the same positive group is
                                                    // uncounted. If the zone did not change, the station
                                                    // is not counted twice, either for its zone or
                                                    // overall.
                                                    if (transferBefore) {
                                                        if (prevGroup.equals(group) && Integer.parseInt(prevGroup) > 0)
                                                            transfersCounter--;
                                                        if (prevZone == zone) {
                                                            if (zoneStations.get(zone) > 0)
                                                                zoneStations.put(zone, zoneStations.get(zone) - 1);
                                                            stationsCounter--;
                                                        }
                                                        transferBefore = false;
                                                    }
                                                    if (firstZone < 0)
                                                        firstZone = zone;
                                                    zones.add(zone);
                                                    // startStations keeps the first station per zone and
                                                    // endStations the last; the TABLE fare looks these
                                                    // up.
                                                    if (!startStations.containsKey(zone))
                                                        startStations.put(zone, st.getString("station_id"));
                                                    endStations.put(zone, st.getString("station_id"));
                                                    if (!zoneStations.containsKey(zone)) {
                                                        zoneStations.put(zone, 1);
                                                        zoneKm.put(zone, 0.0);
                                                    } else {
                                                        zoneStations.put(zone, zoneStations.get(zone) + 1);
                                                    }
                                                    lastZone = zone;
                                                } else {
                                                    // An unnamed last entry is replaced by the
                                                    // destination station JSON, so the steps end on it.
                                                    if (stationsCounterF == rt.path.size())
                                                        rt.steps.add(stations.getJSONObject(toStationId));
                                                    zone = prevZone;
                                                }
                                                // Refreshed at every station, so it holds the final
                                                // count after the loop.
                                                rt.transfers = transfersCounter;

                                                double lat = st.getDouble("lat");
                                                double lon = st.getDouble("lon");
                                                double segmentM;
                                                Location here;
                                                // Coordinates of 0,0 mean an unknown position: the
                                                // segment counts as 0 m and the previous location is
                                                // kept.
                                                if (lat == 0.0 && lon == 0.0) {
                                                    here = prevLocation;
                                                    segmentM = 0.0;
                                                } else {
                                                    here = new Location("");
                                                    here.setLatitude(lat);
                                                    here.setLongitude(lon);
                                                    segmentM = here.distanceTo(prevLocation);
                                                }
                                                // track distance between neighbour stations wins over the straight line
                                                double trackM = 0.0;
                                                if (prevStation != null) {
                                                    int parentId = st.getInt("parent_station_id");
                                                    int nextId = st.getInt("next_station_id");
                                                    int prevId = prevStation.getInt("station_id");
                                                    // When the previous station is a direct neighbour,
                                                    // the stored distance_m replaces the straight line.
                                                    // distance_m is read from the station at the parent
                                                    // end of the segment, and the kilometres go to the
                                                    // zone of the station at its next end, whichever way
                                                    // the route travels.
                                                    if (parentId == prevId) {
                                                        trackM = prevStation.getDouble("distance_m");
                                                        zone = st.getInt("z");
                                                    }
                                                    if (nextId == prevId) {
                                                        trackM = st.getDouble("distance_m");
                                                        zone = prevStation.getInt("z");
                                                    }
                                                }
                                                // A nonzero track distance always wins; otherwise
                                                // the straight line stays unless it is not positive.
                                                // E.g. a straight line of 1,180 m with 1,420 m of
                                                // track books 1.42 km.
                                                if (trackM != 0.0 || !(segmentM > 0.0))
                                                    segmentM = trackM;
                                                // Zero-length segments add nothing to the zone or
                                                // the total.
                                                if (segmentM > 0.0) {
                                                    if (!zoneKm.containsKey(zone))
                                                        zoneKm.put(zone, 0.0);
                                                    double segmentKm = segmentM / 1000.0;
                                                    zoneKm.put(zone, zoneKm.get(zone) + segmentKm);
                                                    totalKm += segmentKm;
                                                }
                                                prevZone = zone;
                                                prevLocation = here;
                                                prevStation = st;
                                                prevGroup = group;
                                            }
                                        }

                                        // Total kilometres, straight-line wherever no neighbour
                                        // distance applied.
                                        rt.distanceKm = totalKm;
                                        // rawRouteLabels adds every cross station of each raw path
                                        // station, so interchanges are covered as a whole.
                                        rt.rawRouteLabels = new HashSet<>();
                                        for (String stationId : rt.rawRoute) {
                                            rt.rawRouteLabels.add(stationId);
                                            JSONObject rawStation = stations.getJSONObject(stationId);
                                            if (rawStation.has("cross")) {
                                                for (int ci = 0; ci < rawStation.getJSONArray("cross").length(); ci++)
                                                    rt.rawRouteLabels.add(rawStation.getJSONArray("cross").getString(ci));
                                            }
                                        }

                                        // ticket price from the fare rules
                                        String price = "";
                                        try {
                                            // Each rule is read as [keys, values, optional
                                            // conditions]. Keys are zone numbers as strings, and
                                            // "#n" marks a rule for routes through n zones. Value
                                            // entries carry "t" (type), "0" (threshold), "1"
                                            // (amount), "m" (comparison), "u" (unit), "d" (block
                                            // size) and "3" (range end).
                                            JSONArray rules = app.toJsonArray(MyApplication.metroData.get("rules"));
                                            // Surcharges kept outside the cheapest-rule choice and
                                            // added to the final total.
                                            double extraPrice = 0.0;

                                            // fixed price of a single zone replaces the zone
                                            for (int i = 0; i < rules.length(); i++) {
                                                JSONArray key = rules.getJSONArray(i).getJSONArray(0);
                                                JSONArray value = app.toJsonArray(rules.getJSONArray(i).get(1));
                                                // A one-key, one-value price rule for a zone on the
                                                // route sets extraPrice and removes that zone from
                                                // further matching; when several such rules apply,
                                                // the last one wins.
                                                if (key.length() == 1 && value.length() == 1) {
                                                    int keyNum = Integer.parseInt(key.getString(0).replace("#", ""));
                                                    if (zones.contains(keyNum) && value.getJSONObject(0).getString("t").equals("p")) {
                                                        extraPrice = value.getJSONObject(0).getDouble("1");
                                                        zones.remove(keyNum);
                                                    }
                                                }
                                            }
                                            // Zone 0 is dropped whenever another zone is present.
                                            if (zones.size() > 1)
                                                zones.remove(0);

                                            ArrayList<Double> rulePrices = new ArrayList<>();
                                            HashMap<Integer, Double> singleKeyPrices = new HashMap<>();
                                            HashMap<String, Double> comboKeysPrices = new HashMap<>();

                                            for (int i = 0; i < rules.length(); i++) {
                                                JSONArray rule = rules.getJSONArray(i);
                                                // "#n" rules apply only to routes through n zones
                                                boolean countRule;
                                                // "#n" rules apply only when the route touches
                                                // exactly n zones (after the removals above); they
                                                // are then always candidates, and their "st" unit
                                                // uses stationsCounter.
                                                if (rule.getJSONArray(0).getString(0).indexOf("#") >= 0) {
                                                    if (Integer.parseInt(rule.getJSONArray(0).getString(0).replace("#", "")) != zones.size())
                                                        continue;
                                                    countRule = true;
                                                } else {
                                                    countRule = false;
                                                }

                                                JSONArray key = rule.getJSONArray(0);
                                                JSONArray value = app.toJsonArray(rule.get(1));
                                                Set<Integer> keyNums = new HashSet<>();
                                                // keysCombo joins the keys with a trailing "|", e.g.
                                                // ["1","2"] gives "1|2|", which is the form a link
                                                // entry must name.
                                                String keysCombo = "";
                                                for (int k = 0; k < key.length(); k++) {
                                                    keysCombo = keysCombo + key.getString(k) + "|";
                                                    keyNums.add(Integer.parseInt(key.getString(k).replace("#", "")));
                                                }

                                                // options collects alternative prices for this rule,
                                                // and the minimum wins; keyKm and keyStations sum
                                                // distance and station counts over the rule's zones.
                                                ArrayList<Double> options = new ArrayList<>();
                                                double keyKm = 0.0;
                                                int keyStations = 0;
                                                for (int k = 0; k < key.length(); k++) {
                                                    int keyNum = Integer.parseInt(key.getString(k).replace("#", ""));
                                                    if (zoneKm.containsKey(keyNum))
                                                        keyKm += zoneKm.get(keyNum);
                                                    if (zoneStations.containsKey(keyNum))
                                                        keyStations += zoneStations.get(keyNum);
                                                }

                                                // linkedPrice sums the prices of earlier rules named
                                                // by link entries; addedPrice accumulates
                                                // surcharges.
                                                double linkedPrice = 0.0;
                                                double addedPrice = 0.0;
                                                for (int j = 0; j < value.length(); j++) {
                                                    JSONObject m = value.getJSONObject(j);

                                                    if (m.getString("t").equals("l")) { // l = link to another rule
                                                        // Only rules processed earlier in the array can be
                                                        // linked; a combination not stored yet adds nothing.
                                                        if (comboKeysPrices.containsKey(m.getString("0")))
                                                            linkedPrice += comboKeysPrices.get(m.getString("0"));
                                                        continue;
                                                    }

                                                    // Entries without a threshold are flat prices.
                                                    if (!m.has("0") || m.getString("0").length() == 0) {
                                                        if (m.get("t").equals("p")) { // p = price
                                                            // A "p" entry with an amount is a surcharge; one
                                                            // without an amount offers the sum of the stored
                                                            // single-zone prices of the rule's keys as an
                                                            // option.
                                                            if (m.has("1") && m.getString("1").length() > 0) {
                                                                addedPrice += m.getDouble("1");
                                                                continue;
                                                            }
                                                            double sum = 0.0;
                                                            for (int k = 0; k < key.length(); k++) {
                                                                int keyNum = Integer.parseInt(key.getString(k).replace("#", ""));
                                                                if (singleKeyPrices.get(keyNum) != null)
                                                                    sum += singleKeyPrices.get(keyNum);
                                                            }
                                                            options.add(sum);
                                                            continue;
                                                        }
                                                        // "free" adds -1E06, which wins any minimum and
                                                        // makes the total negative, shown as "Free".
                                                        if (m.has("1") && m.getString("1").equals("free")) {
                                                            options.add(-1E06);
                                                            continue;
                                                        }
                                                        // "TABLE" reads pricetable[start][end] for the first
                                                        // and last stations in the first key's zone; without
                                                        // an entry, no option is added.
                                                        if (m.has("1") && m.getString("1").equals("TABLE")) {
                                                            int keyNum = Integer.parseInt(key.getString(0).replace("#", ""));
                                                            String start = startStations.get(keyNum);
                                                            String dest = endStations.get(keyNum);
                                                            if (start != null && dest != null
                                                                    && (MyApplication.metroData.getJSONObject("pricetable").has(start)
                                                                    && MyApplication.metroData.getJSONObject("pricetable").getJSONObject(start).has(dest))) {
                                                                options.add(MyApplication.metroData.getJSONObject("pricetable").getJSONObject(start).getDouble(dest));
                                                            }
                                                            continue;
                                                        }
                                                        // Any other amount is a fixed option.
                                                        options.add(m.getDouble("1"));
                                                        continue;
                                                    }

                                                    // Threshold entries: unitsAmount stays 9999999 for
                                                    // an unknown unit, so "<" never matches and ">"
                                                    // always does.
                                                    double step = m.has("0") ? m.getDouble("0") : 0.0;
                                                    String direction = m.has("m") ? m.getString("m") : "";
                                                    String units = m.has("u") ? m.getString("u") : "";
                                                    double unitsAmount = 9999999;

                                                    if (units.equals("transfer")) { // price per transfer
                                                        double transfers = transfersCounter;
                                                        // Per-transfer surcharge; with "<" the count is
                                                        // capped at step - 1, e.g. step 3, amount 0.5 and 4
                                                        // transfers add 2 × 0.5 = 1.0.
                                                        if (direction.equals("<") && transfers >= step)
                                                            transfers = step - 1.0;
                                                        addedPrice += transfers * m.getDouble("1");
                                                        continue;
                                                    }
                                                    if (units.equals("st")) { // st = stations
                                                        // Stations in the key zones, or on the whole route
                                                        // for a "#n" rule.
                                                        unitsAmount = keyStations;
                                                        if (countRule)
                                                            unitsAmount = stationsCounter;
                                                    }
                                                    // Integer division floors the route's seconds to
                                                    // whole minutes, e.g. 1,530 s gives 25.
                                                    if (units.equals("min")) // min = time, minutes
                                                        unitsAmount = gotCost / 60;
                                                    if (units.equals("km")) // km = distance
                                                        unitsAmount = keyKm;
                                                    if (units.equals("mi")) // mi = miles
                                                        unitsAmount = keyKm * 0.621371192;
                                                    // Miles of the average of the route kilometres and
                                                    // distanceKm.
                                                    if (units.equals("kmi"))
                                                        unitsAmount = 0.621371192 * ((keyKm + distanceKm) * 0.5);

                                                    // "<" offers the amount as an option when the units
                                                    // are below the threshold.
                                                    if (direction.equals("<") && unitsAmount < step)
                                                        options.add(m.getDouble("1"));
                                                    if (direction.equals(">") && unitsAmount > step) {
                                                        // Above the threshold, a "p" km entry charges per
                                                        // full block of "d" km beyond "0": keyKm 12.5, "0"
                                                        // 10, "d" 2 and amount 0.5 add floor(1.25) × 0.5 =
                                                        // 0.5. Other ">" entries become options instead.
                                                        if (m.getString("t").equals("p") && units.equals("km")) {
                                                            double per = m.getDouble("d");
                                                            double over = keyKm - m.getDouble("0");
                                                            if (per == 0.0)
                                                                per = 1.0;
                                                            addedPrice += Math.floor(over / per) * m.getDouble("1");
                                                        } else {
                                                            options.add(m.getDouble("1"));
                                                        }
                                                    }
                                                    if (direction.equals("...")) { // price per unit within a range
                                                        double upper = m.getDouble("3");
                                                        // Charges ceil((min(keyKm, "3") - "0") / "d")
                                                        // blocks; e.g. keyKm 17.4, a range of 10 to 30, "d"
                                                        // 5 and amount 2 add ceil(1.48) × 2 = 4.
                                                        if (unitsAmount >= step && m.getString("t").equals("p")) {
                                                            double per = m.getDouble("d");
                                                            if (!(keyKm > upper))
                                                                upper = keyKm;
                                                            double range = upper - step;
                                                            if (per == 0.0)
                                                                per = 1.0;
                                                            addedPrice += Math.ceil(range / per) * m.getDouble("1");
                                                        }
                                                    }
                                                }

                                                // A positive linked sum competes as one more option.
                                                if (linkedPrice > 0.0)
                                                    options.add(linkedPrice);
                                                // With no option, best stays 0, which later means no
                                                // price for this rule.
                                                double best = options.size() > 0 ? Collections.min(options) : 0.0;

                                                // Rules whose zones all lie on the route store their
                                                // result for later links and sums. Start or stop
                                                // conditions zero the price unless the named zone is
                                                // the route's first or last zone respectively.
                                                if (!countRule && zones.containsAll(keyNums)) {
                                                    if (rule.length() >= 3) {
                                                        // start/stop conditions per zone
                                                        JSONObject conditions = rule.getJSONObject(2);
                                                        for (int k = 0; k < conditions.names().length(); k++) {
                                                            String condName = conditions.names().getString(k);
                                                            int condZone = Integer.parseInt(condName);
                                                            JSONObject condition = conditions.getJSONObject(condName);
                                                            if (condition.has("1"))
                                                                condition.getDouble("1");
                                                            if (condition.has("m"))
                                                                condition.getString("m");
                                                            if (condition.has("u"))
                                                                condition.getString("u");
                                                            if (condition.getString("1").equals("start") && condZone != firstZone) {
                                                                best = 0.0;
                                                                addedPrice = 0.0;
                                                            }
                                                            if (condition.getString("1").equals("stop") && condZone != lastZone) {
                                                                best = 0.0;
                                                                addedPrice = 0.0;
                                                            }
                                                        }
                                                    }
                                                    // Stored as best plus surcharges; single-key rules
                                                    // also feed the summing "p" option of later rules.
                                                    if (best != 0.0) {
                                                        if (key.length() == 1)
                                                            singleKeyPrices.put(key.getInt(0), best + addedPrice);
                                                        comboKeysPrices.put(keysCombo, best + addedPrice);
                                                    }
                                                }
                                                // A non-"#n" rule prices the route only when its
                                                // zone set equals the route's zones exactly;
                                                // otherwise it only served as a stored building
                                                // block.
                                                if (!countRule && !zones.equals(keyNums))
                                                    continue;
                                                // Matching rules compete on their best option, while
                                                // their surcharges always add up.
                                                if (best != 0.0)
                                                    rulePrices.add(best);
                                                extraPrice += addedPrice;
                                            }

                                            // Total = cheapest matching rule + all surcharges;
                                            // e.g. rules at 1.20 and 1.50 with 0.30 of surcharges
                                            // give 1.50.
                                            double total = (rulePrices.size() > 0 ? Collections.min(rulePrices) : 0.0) + extraPrice;
                                            // A price is shown only when the first metro entry has
                                            // a currency; a total of zero leaves it empty.
                                            if (MyApplication.metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).has("currency") && total > 0.0) {
                                                price = String.format("%.2f %s", total,
                                                        MyApplication.metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).getString("currency"));
                                            } else {
                                                price = "";
                                            }
                                            // A negative total, which comes from a "free" option,
                                            // shows "Free".
                                            if (MyApplication.metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).has("currency") && total < 0.0) {
                                                price = "Free";
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        rt.price = price;
                                        // Includes the seconds added for display transfers above,
                                        // so it can exceed the search cost.
                                        rt.routeTime = gotCost;
                                        // E.g. 4,530 s gives 1 hour and (4,530 − 3,600) / 60 = 15
                                        // minutes, shown as "01:15".
                                        int hours = gotCost / 3600;
                                        int minutes = (gotCost - hours * 60 * 60) / 60;
                                        rt.time = String.format("%02d:%02d", hours, minutes);

                                        // lengths and colors of the coloured route segments
                                        rt.diagramCount = new ArrayList<>();
                                        // Only steps with a line_id count, and consecutive lines
                                        // of the same colour share a segment; e.g. red, red and
                                        // blue lines with 3, 2 and 4 stations give lengths [5, 4].
                                        rt.diagramColors = new ArrayList<>();
                                        String segmentLine = "";
                                        int segmentLength = 0;
                                        int stationCount = 0;
                                        for (JSONObject routeStep : rt.steps) {
                                            // Transfer and "toward" entries have no line_id and
                                            // are skipped.
                                            if (routeStep.has("line_id")) {
                                                String stepLine = routeStep.getString("line_id");
                                                if (!stepLine.equals(segmentLine)) {
                                                    if (segmentLine.length() > 0) {
                                                        String segmentColor = lines.getJSONObject(segmentLine).getString("line_color");
                                                        if (!segmentColor.equals(lines.getJSONObject(stepLine).getString("line_color"))) {
                                                            rt.diagramCount.add(segmentLength);
                                                            rt.diagramColors.add(segmentColor);
                                                            segmentLength = 0;
                                                        }
                                                    }
                                                    segmentLine = stepLine;
                                                }
                                                segmentLength++;
                                                stationCount++;
                                            }
                                        }
                                        if (segmentLength > 0 && segmentLine.length() > 0) {
                                            rt.diagramCount.add(segmentLength);
                                            rt.diagramColors.add(lines.getJSONObject(segmentLine).getString("line_color"));
                                        }
                                        // Number of line-bearing steps, which can differ from the
                                        // size of rawRoute.
                                        rt.diagramTotal = stationCount;

                                        // Routes are appended in discovery order; the first one
                                        // moves selectedIndex from -1 to 0.
                                        MyApplication.overlays.add(rt);
                                        if (MyApplication.selectedIndex < 0)
                                            MyApplication.selectedIndex++;
                                        Log.d(logTag , "Route: " + rt.rawRoute.toString());
                                        // A fourth route ends the pass loop entirely.
                                        if (MyApplication.overlays.size() >= 4)
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // fewer transfers first, unless that route is more than 3 minutes slower
            Collections.sort(MyApplication.overlays, new Comparator<Route>() {
                // Returning 1 puts route2 first: the route with fewer transfers wins when it is at
                // most 180 s slower, otherwise the faster one comes first. E.g. 1 transfer in
                // 1,650 s goes before 2 transfers in 1,500 s.
                @Override
                public int compare(Route route1, Route route2) {
                    int transfers2 = route2.transfers;
                    int transfers1 = route1.transfers;
                    if (transfers2 < transfers1 && route2.routeTime - 180 <= route1.routeTime) {
                        return 1;
                    }
                    if (transfers1 < transfers2 && route1.routeTime - 180 <= route2.routeTime) {
                        return -1;
                    }
                    return route1.routeTime - route2.routeTime;
                }
            });
        }
        catch (Exception e) {
            // Any failure, e.g. a missing station key, ends planning here with whatever routes
            // were already added, unsorted.
            e.printStackTrace();
        }

        Log.d(logTag , "Route end");
    }
}
