/*
 * A serializable user profile read from a nested JSON object. getFromJson looks up the child
 * member, "user" by default, and copies each known field, using 0 or null when a field is missing
 * or JSON null. It returns null unless a nonzero id was read. StoreItem uses it to fill its
 * author.
 */
package tv.bellalia.model;

import com.google.gson.JsonObject;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class User implements Serializable {
    /**
     * A fixed value keeps serialized instances readable after changes that keep the field layout
     * compatible.
     */
    static final long serialVersionUID = 2342523424L;

    public long id;
    public String sid;
    public long recommender;
    public String email;
    public String nickname;
    public String logo;
    public String signature;
    public String state;
    public String suburb;
    public int post_count;
    public int recommend_count;
    public int score;
    public Date date_created;
    public Date date_updated;

    public User() {

    }

    /**
     * signature and both dates are left unset by this constructor.
     */
    public User(long id, String sid, long recommender, String email, String nickname, String logo, int recommend_count, int post_count, int score, String state, String suburb) {
        this.id = id;
        this.sid = sid;
        this.recommender = recommender;
        this.email = email;
        this.nickname = nickname;
        this.logo = logo;
        this.recommend_count = recommend_count;
        this.post_count = post_count;
        this.score = score;
        this.state = state;
        this.suburb = suburb;
    }

    public static User getFromJson(JsonObject jsonObject,String child) {
        if(child == null) child = "user";

        User user = new User();
        // Gson's getAsJsonObject returns null when the member is absent. A member that is not an
        // object, JSON null included, makes its cast throw here, before the try below, so the
        // exception reaches the caller.
        JsonObject userObject = jsonObject.getAsJsonObject(child);

        // The outer catch stops copying at the first failing field: fields read before it keep
        // their values, later ones stay at their defaults, and the id check below still decides
        // the result.
        if( userObject!=null ) try{
            user.id = userObject.has("id") && !userObject.get("id").isJsonNull() ? userObject.get("id").getAsLong() : 0;
            user.sid = userObject.has("sid") && !userObject.get("sid").isJsonNull() ? userObject.get("sid").getAsString() : null;
            user.email = userObject.has("email") && !userObject.get("email").isJsonNull() ? userObject.get("email").getAsString() : null;
            user.logo = userObject.has("logo") && !userObject.get("logo").isJsonNull() ? userObject.get("logo").getAsString() : null;
            user.nickname = userObject.has("nickname") && !userObject.get("nickname").isJsonNull() ? userObject.get("nickname").getAsString() : null;
            user.recommender = userObject.has("recommender") && !userObject.get("recommender").isJsonNull() ? userObject.get("recommender").getAsLong() : 0;
            user.recommend_count = userObject.has("recommend_count") && !userObject.get("recommend_count").isJsonNull() ? userObject.get("recommend_count").getAsInt() : 0;
            user.post_count = userObject.has("post_count") && !userObject.get("post_count").isJsonNull() ? userObject.get("post_count").getAsInt() : 0;
            user.score = userObject.has("score") && !userObject.get("score").isJsonNull() ? userObject.get("score").getAsInt() : 0;
            user.state = userObject.has("state") && !userObject.get("state").isJsonNull() ? userObject.get("state").getAsString() : null;
            user.suburb = userObject.has("suburb") && !userObject.get("suburb").isJsonNull() ? userObject.get("suburb").getAsString() : null;
            user.signature = userObject.has("signature") && !userObject.get("signature").isJsonNull() ? userObject.get("signature").getAsString() : null;

            // Created per call, unlike StoreItem's shared formatter, so concurrent parses do not
            // share state.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            // A bad date_created skips date_updated, since both are in one try.
            try {
                user.date_created = userObject.has("date_created") && !userObject.get("date_created").isJsonNull() ? simpleDateFormat.parse(userObject.get("date_created").getAsString()) : null;
                user.date_updated = userObject.has("date_updated") && !userObject.get("date_updated").isJsonNull() ? simpleDateFormat.parse(userObject.get("date_updated").getAsString()) : null;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        // An absent user object, a missing id and an id of 0 all end here as null.
        if(user.id==0) return null;
        return user;
    }

    @Override
    public String toString() {
        return "user:"+id+":"+email+":nickname-"+nickname+":recommender-"+recommender+":"+logo+":"+state;
    }

}
