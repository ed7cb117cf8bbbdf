// Stands in for the backend's private messages (message/...): the conversations between two accounts.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps every message sent, who has read it and who has deleted it from their side. An inbox has
 * one row per person, with the latest message; it is on the "following" page when the owner
 * follows that person or lets anyone's message in (allow_opened_pm), on the other page otherwise.
 */
class MessageArea implements BackendServer.Area {

    private static class Message {
        int from, to;
        String text;
        long sent = System.currentTimeMillis();
        boolean read;
        final Set<Integer> deletedBy = new HashSet<>();
    }

    private final BackendServer server;
    private final List<Message> messages = new ArrayList<>();

    MessageArea(BackendServer server) {
        this.server = server;
    }

    @Override
    public JSONObject answer(String path, Map<String, String> p, BackendServer.User me) throws JSONException {
        if (!path.startsWith("message/")) return null;
        if (me == null) return BackendServer.status("006");
        BackendServer.User other = server.users.get(Integer.parseInt(p.getOrDefault(path.equals("message/send") ? "toid" : "fromid", "0")));
        switch (path) {
            case "message/send": {
                String text = p.getOrDefault("message", "").trim();
                if (other == null || other == me || other.guest) return BackendServer.status("002");
                if (text.isEmpty()) return BackendServer.status("003");
                Message message = new Message();
                message.from = me.id;
                message.to = other.id;
                message.text = text;
                messages.add(message);
                return BackendServer.status("000");
            }
            case "message/detail": { // the conversation, oldest first; what the other sent is now read
                if (other == null) return BackendServer.status("002");
                JSONArray list = new JSONArray();
                for (Message message : conversation(me, other.id)) {
                    list.put(new JSONObject().put("fromid", message.from).put("toid", message.to).put("message", message.text)
                            .put("created", age(message)).put("read", message.read ? 1 : 0));
                    if (message.to == me.id) message.read = true;
                }
                return BackendServer.status("000").put("messages", list);
            }
            case "message/delete":
                if (other == null) return BackendServer.status("002");
                for (Message message : conversation(me, other.id)) message.deletedBy.add(me.id);
                return BackendServer.status("000");
            case "message/inbox": {
                boolean followingPage = "1".equals(p.get("following"));
                Map<Integer, JSONObject> rows = new LinkedHashMap<>();
                for (int i = messages.size() - 1; i >= 0; i--) {
                    Message message = messages.get(i);
                    int with = message.from == me.id ? message.to : message.from;
                    if (!seenBy(message, me) || followingPage != (me.setting("allow_opened_pm") == 1 || me.following.contains(with))) continue;
                    BackendServer.User user = server.users.get(with);
                    if (!rows.containsKey(with)) {
                        rows.put(with, new JSONObject().put("fromid", with).put("name", user.name).put("username", user.username)
                                .put("avatar", user.avatar).put("message", message.text).put("created", age(message)).put("read", 1));
                    }
                    if (message.to == me.id && !message.read) rows.get(with).put("read", 0);
                }
                List<JSONObject> all = new ArrayList<>(rows.values());
                int start = Math.min(Integer.parseInt(p.getOrDefault("start", "0")), all.size());
                int end = Math.min(start + Integer.parseInt(p.getOrDefault("row", "10")), all.size());
                return BackendServer.status("000").put("total", all.size()).put("inbox", new JSONArray(all.subList(start, end)));
            }
            default:
                return null;
        }
    }

    /** The messages between the user and the other person that the user hasn't deleted, oldest first. */
    private List<Message> conversation(BackendServer.User me, int other) {
        List<Message> list = new ArrayList<>();
        for (Message message : messages) {
            if (seenBy(message, me) && (message.from == other || message.to == other)) list.add(message);
        }
        return list;
    }

    private static boolean seenBy(Message message, BackendServer.User user) {
        return (message.from == user.id || message.to == user.id) && !message.deletedBy.contains(user.id);
    }

    /** The app reads "created" as the seconds since the message was sent. */
    private static long age(Message message) {
        return (System.currentTimeMillis() - message.sent) / 1000;
    }
}
