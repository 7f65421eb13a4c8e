package ir.ixrovel.cartable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in user: the profile that the server returns and ApiClient caches, with the role
 * names that CartableItem.actionFor checks.
 */
public final class User {
    public String id = "";
    private String username = "";
    private String nickname = "";
    public final List<String> roles = new ArrayList<>();

    public static User fromJson(JSONObject json) {
        User user = new User();
        if (json == null) return user;
        user.id = CartableItem.value(json, "id");
        user.username = CartableItem.value(json, "username");
        user.nickname = CartableItem.value(json, "nickname");
        JSONArray roles = json.optJSONArray("roles");
        for (int i = 0; roles != null && i < roles.length(); i++) {
            JSONObject role = roles.optJSONObject(i);
            String name = role == null ? "" : CartableItem.value(role, "name");
            if (!name.isEmpty()) user.roles.add(name);
        }
        return user;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("username", username);
            json.put("nickname", nickname);
            JSONArray roleArray = new JSONArray();
            for (String role : roles) roleArray.put(new JSONObject().put("name", role));
            json.put("roles", roleArray);
        } catch (Exception ignored) {
            // Literal JSON construction cannot fail.
        }
        return json;
    }

    public boolean hasRole(String role) {
        return roles.contains(role);
    }

    public String displayName() {
        return !nickname.isEmpty() ? nickname : username;
    }
}
