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
                return BackendServer.status("000").put("contestcategory", page(list, BackendServer.number(p, "skip"), BackendServer.number(p, "row")));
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
                JSONObject contest = contest(BackendServer.number(p, "contestcategoryid"));
                // endperiod -1 while the contest runs; an ended contest's gallery is one page.
                JSONObject reply = BackendServer.status(contest == null ? "002" : "000")
                        .put("endperiod", contest != null && running(contest) ? -1 : 0);
                JSONArray list = new JSONArray();
                for (int i = entries.size() - 1; contest != null && i >= 0; i--) {
                    Entry entry = entries.get(i);
                    if (entry.contest == BackendServer.number(p, "contestcategoryid")) {
                        list.put(new JSONObject().put("photoid", entry.photoId).put("photo", entry.photo).put("video", entry.video));
                    }
                }
                return reply.put("contest", page(list, BackendServer.number(p, "start"), BackendServer.number(p, "row")));
            }
            case "contest/join": // a photo just uploaded (the feeds, the profile)
            case "contest/submit": // a photo posted before (the editor, the requirements page)
                return enter(path.equals("contest/join"), p);
            default:
                return null;
        }
    }

    /**
     * Stores the photo as an entry of the contest ("000"), or refuses it: "002" no such contest or
     * photo, "008" the contest is not running, "015" the photo is in it already, "022" a requirement
     * is missing. "rules" tells which: frame "003" when the contest names a frame category the
     * photo's frame is not of, clicked "001" when its link was not opened, and a sign-in account the
     * contest has entries shared through (rule share: 1 Facebook, 2 Twitter, 3 either, 4 both) that
     * the photo's owner has not linked: shareFB "019" / followTwt "020" on join, "001" on submit.
     * The questionnaire must be answered in full and each required input given.
     */
    private JSONObject enter(boolean join, Map<String, String> p) throws JSONException {
        JSONObject contest = contest(BackendServer.number(p, "contestcategoryid"));
        PostArea.Post post = server.posts.find(BackendServer.number(p, "photoid"));
        if (contest == null || post == null) return BackendServer.status("002");
        if (!running(contest)) return BackendServer.status("008");
        int id = contest.getInt("contestcategoryid");
        for (Entry entry : entries) {
            if (entry.contest == id && entry.photoId == post.id) return BackendServer.status("015");
        }
        JSONObject rule = contest.getJSONObject("rule");
        BackendServer.User owner = server.users.get(post.owner);
        int share = rule.optInt("share");
        boolean facebook = (share == 1 || share == 4 || share == 3 && !owner.linked.containsKey("twitter"))
                && !owner.linked.containsKey("facebook");
        boolean twitter = (share == 2 || share == 4 || share == 3 && !owner.linked.containsKey("facebook"))
                && !owner.linked.containsKey("twitter");
        boolean frame = !"0".equals(rule.optString("frm_cat", "0")) && !frames(contest).contains(post.frameId);
        boolean clicked = rule.optString("click_link").isEmpty() || "1".equals(p.get("isClick"));
        JSONObject rules = new JSONObject().put("frame", frame ? "003" : "000").put("clicked", clicked ? "000" : "001")
                .put("click_link_caption", rule.optString("click_link_caption")).put("likedFBPage", "000")
                .put("followVelderex", "000").put("shareFB", facebook ? (join ? "019" : "001") : "000")
                .put("shareTwt", twitter ? "001" : "000").put("followTwt", twitter ? (join ? "020" : "001") : "000");
        String answer = p.getOrDefault("answer", "");
        if (frame || !clicked || facebook || twitter || !answered(contest.getJSONArray("qtnr"), answer)
                || missing(rule, "input1", p) || missing(rule, "input2", p)) {
            return BackendServer.status("022").put("rules", rules);
        }
        Entry entry = new Entry();
        entry.contest = id;
        entry.photoId = post.id;
        entry.owner = post.owner;
        entry.photo = post.image;
        entry.input1 = p.getOrDefault("input1", "");
        entry.input2 = p.getOrDefault("input2", "");
        entry.answer = answer;
        entries.add(entry);
        return BackendServer.status("000").put("rules", rules);
    }

    /** The ids of the frames in the contest's frame category. */
    private static List<String> frames(JSONObject contest) throws JSONException {
        List<String> ids = new ArrayList<>();
        JSONArray frames = contest.has("frames") ? contest.getJSONObject("frames").getJSONArray("frames") : new JSONArray();
        for (int i = 0; i < frames.length(); i++) ids.add(frames.getJSONObject(i).getString("frameid"));
        return ids;
    }

    /** Whether the answer (question id to the index of its answer) answers every question. */
    private static boolean answered(JSONArray questions, String answer) throws JSONException {
        JSONObject answers;
        try {
            answers = questions.length() == 0 ? new JSONObject() : new JSONObject(answer);
        } catch (JSONException e) {
            return false;
        }
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.getJSONObject(i);
            int index = answers.optInt(question.getString("_id"), -1);
            if (index < 0 || index >= question.getJSONArray("answers").length()) return false;
        }
        return true;
    }

    /** Whether the contest asks for the input, not as optional, and it was not given. */
    private static boolean missing(JSONObject rule, String input, Map<String, String> p) {
        return !rule.optString(input).isEmpty() && rule.optInt(input + "_optional", 1) != 1
                && p.getOrDefault(input, "").isEmpty();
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
}
