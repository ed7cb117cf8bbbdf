// Stands in for Facebook's graph, which the backend asks for a user's friends and profile: the
// friendships between Facebook ids and their profiles, which only a test's own call sets (none to start with).
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FacebookGraph {

    private final Map<String, Set<String>> friends = new LinkedHashMap<>();
    /** The profiles by Facebook id: name and email. */
    private final Map<String, String[]> profiles = new LinkedHashMap<>();

    /** Makes the two Facebook ids friends of each other. */
    public synchronized void befriend(String one, String other) {
        friends.computeIfAbsent(one, id -> new LinkedHashSet<>()).add(other);
        friends.computeIfAbsent(other, id -> new LinkedHashSet<>()).add(one);
    }

    /** Gives the Facebook id a profile with the name and email. */
    public synchronized void profile(String id, String name, String email) {
        profiles.put(id, new String[]{name, email});
    }

    /** The id's profile (name, email), or null when Facebook has none. */
    synchronized String[] profileOf(String id) {
        return profiles.get(id);
    }

    /** The Facebook ids of the id's friends, in the order they became friends. */
    synchronized List<String> friendsOf(String id) {
        return new ArrayList<>(friends.getOrDefault(id, new LinkedHashSet<>()));
    }
}
