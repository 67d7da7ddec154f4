/*
 * Holds one route between the "from" and "to" JSON objects: raw and labelled stops, path, steps,
 * diagram counts and colours, price, times, transfers, distance, key and weight. parseJson fills
 * the fields from JSON and toJson writes them back under the same keys, so toJson output can be
 * read by parseJson; parseJsonString wraps parseJson for text. Field names differ from some keys:
 * steps is "route", diagramColors is "diagramColor", weight is "n", distanceKm is "km", routeTime
 * is "routetime".
 */
package com.dordafen.metro;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Route {

    /**
     * Stored as sets, so duplicates are dropped and order is lost, unlike the rawRoute and path
     * lists.
     */
    public Set<String> rawRouteLabels;

    public Set<String> routeSet;

    public JSONObject from;
    public JSONObject to;
    public ArrayList<String> rawRoute;
    public ArrayList<String> path;
    public ArrayList<Integer> diagramCount;
    public ArrayList<String> diagramColors;
    public int diagramTotal;
    public ArrayList<JSONObject> steps;
    double distanceKm;
    String key;
    String price;
    int routeTime;
    String time;
    int transfers;
    long weight;

    /**
     * Fields are assigned in order; the first missing or wrongly typed key throws, is logged, and
     * leaves every later field with its previous value.
     */
    public void parseJson(JSONObject json){

        try {
            from = json.getJSONObject("from");
            to = json.getJSONObject("to");
            rawRoute = new ArrayList<String>();
            JSONArray jsonArray = json.getJSONArray("rawRoute");
            // getJSONArray throws on a missing key, so an absent array ends parsing through the
            // catch.
            if (jsonArray != null) {
                for (int i=0;i<jsonArray.length();i++){
                    rawRoute.add(jsonArray.getString(i));
                }
            }
            rawRouteLabels = new HashSet<String>();
            jsonArray = json.getJSONArray("rawRouteLabels");
            if (jsonArray != null) {
                for (int i=0;i<jsonArray.length();i++){
                    rawRouteLabels.add(jsonArray.getString(i));
                }
            }

            routeSet = new HashSet<String>();
            jsonArray = json.getJSONArray("routeSet");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    routeSet.add(jsonArray.getString(i));
                }
            }

            path = new ArrayList<String>();
            jsonArray = json.getJSONArray("path");
            if (jsonArray != null) {
                for (int i=0;i<jsonArray.length();i++){
                    path.add(jsonArray.getString(i));
                }
            }

            steps = new ArrayList<>();
            jsonArray = json.getJSONArray("route");
            if (jsonArray != null) {
                for (int i=0;i<jsonArray.length();i++){
                    steps.add(jsonArray.getJSONObject(i));
                }
            }

            diagramCount = new ArrayList<>();
            jsonArray = json.getJSONArray("diagramCount");
            if (jsonArray != null) {
                for (int i=0;i<jsonArray.length();i++){
                    diagramCount.add(jsonArray.getInt(i));
                }
            }


            diagramColors = new ArrayList<>();
            jsonArray = json.getJSONArray("diagramColor");
            if (jsonArray != null) {
                for (int i=0;i<jsonArray.length();i++){
                    diagramColors.add(jsonArray.getString(i));
                }
            }

            price = json.getString("price");
            routeTime = json.getInt("routetime");
            time = json.getString("time");
            transfers = json.getInt("transfers");
            distanceKm = json.getDouble("km");
            diagramTotal = json.getInt("diagramTotal");
            // "key" and "n" are optional: key defaults to an empty string and weight to 1.
            key = (json.has("key"))?json.getString("key"):"";
            if (json.has("n")) {
                weight = json.getLong("n");
            } else {
                weight = 1;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String toJsonString(){
        JSONObject json = this.toJson();
        return  json.toString();
    }

    /**
     * Writes the same keys parseJson reads; the two sets come out in HashSet iteration order,
     * which may differ from the input order.
     */
    public JSONObject toJson(){
        JSONObject json = new JSONObject();
        try {
            json.put("from", from);
            json.put("to", to);
            json.put("rawRoute", new JSONArray(rawRoute));
            json.put("rawRouteLabels", new JSONArray(rawRouteLabels));
            json.put("routeSet", new JSONArray(routeSet));
            json.put("path", new JSONArray(path));
            json.put("route", new JSONArray(steps));
            json.put("key",key);
            json.put("n",weight);
            json.put("price",price);
            json.put("routetime", routeTime);
            json.put("time",time);
            json.put("transfers",transfers);
            json.put("km",distanceKm);
            json.put("diagramCount", new JSONArray(diagramCount));
            json.put("diagramColor", new JSONArray(diagramColors));
            json.put("diagramTotal",diagramTotal);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Malformed text is logged and leaves this object unchanged.
     */
    public void parseJsonString(String jsonString){

        try {
            JSONObject json = new JSONObject(jsonString);
            this.parseJson(json);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
