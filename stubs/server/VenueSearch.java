// Stands in for the Foursquare venue search (https://api.foursquare.com/v2/venues/search) that the
// finishing page's location picker calls; build/hosts points the host at the backend stand-in.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers the venues of data/venues.json within RADIUS metres of the position "ll" ("lat,lng")
 * whose name holds "query", nearest first, at most "limit" of them, each with its distance.
 */
class VenueSearch implements BackendServer.Area {

    private static final double RADIUS = 10000;
    private final List<JSONObject> venues;

    VenueSearch() throws IOException {
        try {
            venues = ShopArea.each(BackendServer.data("venues.json").getJSONArray("venues"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @Override
    public JSONObject answer(String path, Map<String, String> p, BackendServer.User me) throws JSONException {
        if (!path.equals("/v2/venues/search")) return null;
        String[] ll = p.getOrDefault("ll", "").split(",");
        if (ll.length != 2) return new JSONObject().put("meta", new JSONObject().put("code", 400).put("errorType", "param_error"));
        double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
        String query = p.getOrDefault("query", "").toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject venue : venues) {
            JSONObject at = venue.getJSONObject("location");
            double distance = metres(lat, lng, at.getDouble("lat"), at.getDouble("lng"));
            if (distance <= RADIUS && venue.getString("name").toLowerCase(Locale.ROOT).contains(query)) {
                found.add(new JSONObject(venue.toString()).put("location", new JSONObject(at.toString()).put("distance", Math.round(distance))));
            }
        }
        found.sort(Comparator.comparingLong(venue -> venue.optJSONObject("location").optLong("distance")));
        JSONArray list = new JSONArray();
        for (int i = 0; i < found.size() && i < Integer.parseInt(p.getOrDefault("limit", "30")); i++) list.put(found.get(i));
        return new JSONObject().put("meta", new JSONObject().put("code", 200)).put("response", new JSONObject().put("venues", list));
    }

    /** The great-circle distance between two positions. */
    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
