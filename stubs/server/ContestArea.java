// Stands in for the contest paths of the app's REST backend: contests, their frames and entries.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The contests come from data/contests.json (each as the app's contest category row, with its
 * frame category under "frames"); a contest runs from its startperiod through its endperiod
 * (dd-MM-yyyy). The entries people send are kept in memory, newest last.
 */
class ContestArea implements BackendServer.Area {

    /** One photo entered in a contest, with what the person gave for its requirements. */
    static class Entry {
        int contest, photoId, owner;
        String photo = "", video = "", input1 = "", input2 = "", answer = "";
    }

    private final BackendServer server;
    private final List<JSONObject> contests = new ArrayList<>();
    final List<Entry> entries = new ArrayList<>();

    ContestArea(BackendServer server) throws IOException {
        this.server = server;
        try {
            JSONArray list = BackendServer.data("contests.json").getJSONArray("contests");
            for (int i = 0; i < list.length(); i++) contests.add(list.getJSONObject(i));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @Override
    public JSONObject answer(String path, Map<String, String> p, BackendServer.User me) throws JSONException {
        switch (path) {
            case "contest/category": { // current=1: the running contests, 0: the others
                boolean current = "1".equals(p.get("current"));
                JSONArray list = new JSONArray();
                for (JSONObject contest : contests) {
                    if (running(contest) == current) list.put(row(contest));
                }
                return BackendServer.status("000").put("contestcategory", page(list, number(p, "skip"), number(p, "row")));
            }
            case "contest/frame": { // the frame categories of the running contests
                JSONArray list = new JSONArray();
                for (JSONObject contest : contests) {
                    JSONObject frames = contest.optJSONObject("frames");
                    if (frames == null || !running(contest)) continue;
                    JSONObject category = new JSONObject(frames.toString());
                    JSONArray items = category.getJSONArray("frames");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject frame = items.getJSONObject(i);
                        frame.put("framethumb", BackendServer.fileUrl(frame.getString("framethumb")))
                                .put("framefile", BackendServer.fileUrl(frame.getString("framefile")));
                    }
                    list.put(category.put("bnr", BackendServer.fileUrl(category.getString("bnr")))
                            .put("image", BackendServer.fileUrl(category.getString("image")))
                            .put("tot", items.length()).put("sorting", list.length()).put("frames", items.toString())
                            .put("ctst", contest.getInt("contestcategoryid")).put("rule", contest.get("rule").toString())
                            .put("desc", BackendServer.fileUrl(contest.getString("desc"))));
                }
                return BackendServer.status("000").put("contest_category", list);
            }
            case "contest/gallery": { // the entries of a contest, newest first
                JSONObject contest = contest(number(p, "contestcategoryid"));
                // endperiod -1 while the contest runs; an ended contest's gallery is one page.
                JSONObject reply = BackendServer.status(contest == null ? "002" : "000")
                        .put("endperiod", contest != null && running(contest) ? -1 : 0);
                JSONArray list = new JSONArray();
                for (int i = entries.size() - 1; contest != null && i >= 0; i--) {
                    Entry entry = entries.get(i);
                    if (entry.contest == number(p, "contestcategoryid")) {
                        list.put(new JSONObject().put("photoid", entry.photoId).put("photo", entry.photo).put("video", entry.video));
                    }
                }
                return reply.put("contest", page(list, number(p, "start"), number(p, "row")));
            }
            default:
                return null;
        }
    }

    /** The contest as the app's contest rows read it: files as URLs, rule and questionnaire as JSON text. */
    private static JSONObject row(JSONObject contest) throws JSONException {
        JSONObject row = new JSONObject();
        for (String key : new String[]{"contestcategoryid", "title", "type", "content", "startperiod", "endperiod",
                "winnerdesc", "qtnr_ttl"}) {
            row.put(key, contest.get(key));
        }
        return row.put("desc", BackendServer.fileUrl(contest.getString("desc")))
                .put("banner", BackendServer.fileUrl(contest.getString("banner")))
                .put("rule", contest.get("rule").toString()).put("qtnr", contest.get("qtnr").toString());
    }

    private JSONObject contest(int id) {
        for (JSONObject contest : contests) {
            if (contest.optInt("contestcategoryid") == id) return contest;
        }
        return null;
    }

    /** Whether today lies within the contest's period, both days included. */
    private static boolean running(JSONObject contest) {
        try {
            SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy");
            Date now = new Date();
            Date start = day.parse(contest.getString("startperiod"));
            Date end = new Date(day.parse(contest.getString("endperiod")).getTime() + 24L * 3600 * 1000);
            return !now.before(start) && now.before(end);
        } catch (JSONException | ParseException e) {
            return false;
        }
    }

    /** The rows from start on, at most row of them (all of them when row is 0). */
    private static JSONArray page(JSONArray list, int start, int row) throws JSONException {
        JSONArray page = new JSONArray();
        for (int i = start; i < list.length() && (row <= 0 || page.length() < row); i++) page.put(list.get(i));
        return page;
    }

    private static int number(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(p.getOrDefault(key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
