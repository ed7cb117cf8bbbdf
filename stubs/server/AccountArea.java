// Stands in for the backend's account paths beyond sign-up and sign-in: profile edits, password,
// settings, country, the accounts of the sign-in services (Facebook, Google, Twitter) linked to a user,
// and the web pages of the terms and the password reset.
package server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class AccountArea implements BackendServer.Area {

    private static final List<String> SIGNED_IN_PATHS = Arrays.asList("user/edit", "user/password", "user/setting",
            "user/country", "user/connect/facebook", "user/connect/twitter");

    private final BackendServer server;
    /** The terms page, from the data file. */
    private final String terms;
    /** The reset requests: the ids of the accounts whose reset link was asked for. */
    final List<Integer> resets = new ArrayList<>();

    AccountArea(BackendServer server) throws IOException {
        this.server = server;
        terms = new String(Files.readAllBytes(BackendServer.DATA.resolve("terms.html")), StandardCharsets.UTF_8);
    }

    @Override
    public JSONObject answer(String path, Map<String, String> p, BackendServer.User me) throws JSONException {
        switch (path) {
            case "user/login/facebook": { // an unlinked id with no account of its email signs up with its Facebook profile
                String[] profile = server.facebook.profileOf(p.get("fbId"));
                JSONObject reply = signInLinked("facebook", p.get("fbId"), profile == null ? null : profile[1], true);
                if (profile == null || !reply.optString("status").equals("003")) return reply;
                BackendServer.User user = server.users.get(server.addUser(profile[0], "fb" + p.get("fbId"), profile[1], UUID.randomUUID().toString()));
                user.linked.put("facebook", p.get("fbId"));
                return BackendServer.status("000").put("user", account(user).put("new_user", 1));
            }
            case "user/login/twitter": {
                JSONObject reply = signInLinked("twitter", p.get("twitter_id"), p.get("email"), false);
                return reply.optString("status").equals("000") ? reply.getJSONObject("user").put("status", "000") : reply;
            }
            case "user/login/google": {
                JSONObject token = idToken(p.get("idToken"));
                return signInLinked("google", token.optString("sub"), token.optString("email"), true);
            }
            case "user/connect/google": { // from the sign-in page: link to the account shown, or make a new one
                JSONObject token = idToken(p.get("idToken"));
                BackendServer.User user = server.users.get(Integer.parseInt(p.getOrDefault("userid", "0")));
                if (token.optString("sub").isEmpty() || user == null) return BackendServer.status("002");
                if ("connect".equals(p.get("action")) && !user.email.equalsIgnoreCase(token.optString("email"))) {
                    return BackendServer.status("002");
                }
                if ("new_account".equals(p.get("action"))) {
                    String name = token.optString("name", "google" + token.optString("sub"));
                    user = server.users.get(server.addUser(name, "g" + token.optString("sub"), "", ""));
                }
                user.linked.put("google", token.optString("sub"));
                return BackendServer.status("000").put("user", account(user));
            }
            case "photo/upload": { // a new avatar; other photos are posts, not served here
                if (!"1".equals(p.get("is_avatar"))) return null;
                byte[] picture = server.uploads.get("pic");
                if (me == null) return BackendServer.status("006");
                if (picture == null) return BackendServer.status("002");
                me.avatar = server.storeFile("avatar-" + me.id + "-" + UUID.randomUUID() + ".jpg", picture);
                return BackendServer.status("000").put("url", me.avatar);
            }
            case "/terms":
                return BackendServer.page(terms);
            case "/forgot-password":
            case "/reset-password":
                return reset(p.get("email"));
        }
        if (!SIGNED_IN_PATHS.contains(path)) return null;
        if (me == null) return BackendServer.status("006");
        switch (path) {
            case "user/edit": {
                String email = p.getOrDefault("email", "");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return BackendServer.status("004");
                BackendServer.User other = server.find(email);
                if (other != null && other != me) return BackendServer.status("005");
                other = server.find(p.get("username"));
                if (other != null && other != me) return BackendServer.status("015");
                String password = p.getOrDefault("set_password", "");
                if (me.guest && !password.isEmpty()) { // a guest upgraded to a full account
                    me.guest = false;
                    me.password = password;
                }
                me.name = p.get("name");
                me.username = p.get("username");
                me.email = email;
                me.biodata = p.getOrDefault("biodata", "");
                for (String link : new String[]{"linkFB", "linkTwitter", "linkGoogle", "linkFlickr"}) {
                    me.links.put(link, p.getOrDefault(link, ""));
                }
                return BackendServer.status("000").put("private", me.setting("private"));
            }
            case "user/password":
                if (!me.password.equals(p.get("currpassword"))) return BackendServer.status("003");
                me.password = p.get("newpassword");
                return BackendServer.status("000");
            case "user/setting":
                for (Map.Entry<String, String> param : p.entrySet()) {
                    if (param.getKey().equals("private")) me.privateAccount = "1".equals(param.getValue());
                    if (param.getKey().startsWith("allow_")) {
                        me.settings.put(param.getKey(), "1".equals(param.getValue()) ? 1 : 0);
                    }
                }
                return BackendServer.status("000");
            case "user/country":
                me.country = p.getOrDefault("country", "");
                return BackendServer.status("000");
            case "user/connect/facebook":
                return link(me, "facebook", p.get("fbid"));
            default: // user/connect/twitter
                return link(me, "twitter", p.get("twtid"));
        }
    }

    /** The reset page: a form for an email; a sent email of an account records a reset request and says where the link went. */
    private JSONObject reset(String email) throws JSONException {
        String head = "<html><head><title>Reset password</title></head><body>";
        if (email == null) {
            return BackendServer.page(head + "<form method=\"post\" action=\"/reset-password\"><input type=\"email\" name=\"email\"/>"
                    + "<input type=\"submit\" value=\"Send reset link\"/></form></body></html>");
        }
        BackendServer.User user = server.find(email);
        if (user == null || email.isEmpty() || !user.email.equalsIgnoreCase(email)) {
            return BackendServer.page(head + "<p>No account has that email.</p></body></html>");
        }
        resets.add(user.id);
        return BackendServer.page(head + "<p>A link to reset your password was sent to " + GroupArea.escape(user.email) + ".</p></body></html>");
    }

    /** Links the provider's account to the user, unless another user has linked it already. */
    private JSONObject link(BackendServer.User me, String provider, String id) {
        if (id == null || id.isEmpty()) return BackendServer.status("002");
        for (BackendServer.User user : server.users.values()) {
            if (user != me && id.equals(user.linked.get(provider))) return BackendServer.status("005");
        }
        me.linked.put(provider, id);
        return BackendServer.status("000");
    }

    /**
     * Signs in the user linked to the provider's id ("000"). Otherwise "005" when the email belongs
     * to an account (with its summary), or "003": no account, the app goes on to registration.
     */
    private JSONObject signInLinked(String provider, String id, String email, boolean summary) throws JSONException {
        for (BackendServer.User user : server.users.values()) {
            if (id != null && !id.isEmpty() && id.equals(user.linked.get(provider))) {
                return BackendServer.status("000").put("user", account(user));
            }
        }
        BackendServer.User owner = email == null || email.isEmpty() ? null : server.find(email);
        if (owner == null) return BackendServer.status("003");
        JSONObject reply = BackendServer.status("005");
        if (summary) {
            reply.put("user", new JSONObject().put("_id", owner.id).put("name", owner.name).put("username", owner.username)
                    .put("avatar", owner.avatar).put("following_count", owner.following.size()));
        }
        return reply;
    }

    /** A new session for the user, in the fields both the nested and the flat replies use. */
    private JSONObject account(BackendServer.User user) throws JSONException {
        JSONObject account = server.signIn(user);
        account.remove("status");
        return account.put("_id", user.id).put("email", user.email).put("new_user", 0);
    }

    /** The claims of a Google ID token (a JWT): its middle part, base64url JSON; empty if unreadable. */
    private static JSONObject idToken(String token) {
        try {
            return new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
        } catch (RuntimeException | JSONException e) {
            return new JSONObject();
        }
    }
}
