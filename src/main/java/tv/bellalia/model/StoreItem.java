/*
 * Holds one comic store entry built from a Gson JsonObject by createFromJsonObject. Each field
 * missing from the JSON, or JSON null, becomes 0, null or an empty list. The video, project, photo
 * and thumbnail accessors return absolute http(s) URLs unchanged and prefix any other path with
 * root_url. equals compares ids only.
 */
package tv.bellalia.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class StoreItem implements Serializable {

    /**
     * Shared by every call, and createFromJsonObject sets it to GMT each time before parsing. The
     * pattern reads timestamps with milliseconds and a literal trailing Z.
     */
    public static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    public final static int MAX_PHOTOS = 8;

    public long id;
    public String title;
    public String content;
    public int type;
    public String project;
    public String video;
    public int score;
    public User user;
    public int comment_count;
    public int view_count;
    public Date dateRank;
    public Date createdAt;
    public String createdAtString;
    public ArrayList<String> photos;
    public ArrayList<String> thumbnails;
    /**
     * createFromJsonObject does not fill this field, and the getters prepend it as it stands, with
     * no separator added, so it needs a trailing slash when the paths lack a leading one.
     */
    public String root_url;

    public int getPhotosCount(){
        if(photos==null) return 0;
        return photos.size();
    }

    public String getVideo() {
        if(video==null) return null;
        if(video.startsWith("http://") || video.startsWith("https://")) return  video;
        return root_url + video;
    }

    public String getProject() {
        if(project==null) return null;
        if(project.startsWith("http://") || project.startsWith("https://")) return  project;
        return root_url + project;
    }


    /**
     * An index at or past the end, or a null list, gives null. A negative index passes that check,
     * and get then throws.
     */
    public String getPhoto (int index) {
        if(photos==null || photos.size()<=index) return null;
        if(photos.get(index).startsWith("http://") || photos.get(index).startsWith("https://")) return  photos.get(index);
        return root_url + photos.get(index);
    }

    public String getThumbnail(int index) {
        if(thumbnails==null || thumbnails.size()<=index) return null;
        if(thumbnails.get(index).startsWith("http://") || thumbnails.get(index).startsWith("https://")) return  thumbnails.get(index);
        return root_url + thumbnails.get(index);
    }

    public static StoreItem createFromJsonObject(JsonObject jsonObject)
    {
        // A null argument yields a placeholder item that has only a title set.
        if (jsonObject == null) {
            StoreItem test = new StoreItem();
            test.title = "test title";
            return test;
        }

        StoreItem storeItem = new StoreItem();
        // Every scalar field follows one rule: present and not JSON null gives the typed value,
        // otherwise the default. A value of the wrong JSON type makes the Gson getter throw out of
        // this method.
        storeItem.id = jsonObject.has("id") && !jsonObject.get("id").isJsonNull() ? jsonObject.get("id").getAsLong() : 0L;
        storeItem.title = jsonObject.has("title") && !jsonObject.get("title").isJsonNull() ? jsonObject.get("title").getAsString() : null;
        storeItem.content = jsonObject.has("content") && !jsonObject.get("content").isJsonNull() ? jsonObject.get("content").getAsString() : null;
        storeItem.project = jsonObject.has("project") && !jsonObject.get("project").isJsonNull() ? jsonObject.get("project").getAsString() : null;
        storeItem.video = jsonObject.has("video") && !jsonObject.get("video").isJsonNull() ? jsonObject.get("video").getAsString() : null;
        storeItem.score = jsonObject.has("score") && !jsonObject.get("score").isJsonNull() ? jsonObject.get("score").getAsInt() : 0;
        storeItem.type = jsonObject.has("type") && !jsonObject.get("type").isJsonNull() ? jsonObject.get("type").getAsInt() : 0;
        storeItem.comment_count = jsonObject.has("comment_count") && !jsonObject.get("comment_count").isJsonNull() ? jsonObject.get("comment_count").getAsInt() : 0;
        storeItem.view_count = jsonObject.has("view_count") && !jsonObject.get("view_count").isJsonNull() ? jsonObject.get("view_count").getAsInt() : 0;

        // Both dates share one try, so if date_created fails to parse, dateRank is never assigned
        // and stays null.
        try {
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            storeItem.createdAt = jsonObject.has("date_created") && !jsonObject.get("date_created").isJsonNull() ? simpleDateFormat.parse(jsonObject.get("date_created").getAsString()) : null;
            storeItem.dateRank = jsonObject.has("date_rank") && !jsonObject.get("date_rank").isJsonNull() ? simpleDateFormat.parse(jsonObject.get("date_rank").getAsString()) : null;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        storeItem.createdAtString = jsonObject.has("date_created_string") && !jsonObject.get("date_created_string").isJsonNull() ? jsonObject.get("date_created_string").getAsString() : null;
        // User.getFromJson returns null when the nested user has no nonzero id, so `user` can be
        // null.
        storeItem.user = User.getFromJson(jsonObject,"user");
        // Both lists are always non-null after parsing, so getPhotosCount and the index getters
        // see an empty list rather than null.
        storeItem.photos = new ArrayList<String>();
        storeItem.thumbnails = new ArrayList<String>();

        if ( jsonObject.has("photos") && !jsonObject.get("photos").isJsonNull() ) {
            JsonArray photosJsonArray = jsonObject.get("photos").getAsJsonArray();
            for (int i = 0; i < photosJsonArray.size(); i++){
                storeItem.photos.add(photosJsonArray.get(i).getAsString());
            }
        }

        if ( jsonObject.has("thumbnails") && !jsonObject.get("thumbnails").isJsonNull() ) {
            JsonArray thumbnailsJsonArray = jsonObject.get("thumbnails").getAsJsonArray();
            for (int i = 0; i < thumbnailsJsonArray.size(); i++){
                storeItem.thumbnails.add(thumbnailsJsonArray.get(i).getAsString());
            }
        }

        return storeItem;
    }

    @Override
    public boolean equals(Object obj) {
        // The cast means the argument must be a non-null StoreItem; anything else throws instead
        // of returning false.
        StoreItem otherObject = (StoreItem) obj;
        return otherObject.id == this.id;
    }
}
