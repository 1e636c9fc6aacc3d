/*
 * Realm entity for one library file, keyed by filename, that persists its display order and an
 * optional store object id. The selected, highlighted and group fields are @Ignore, so they hold
 * in-memory UI state only and are never written. The instance methods each open the default Realm,
 * run one transaction and close the instance again. getAllFromRealm returns every stored object
 * sorted by descending order, and getMaxOrder reads the first of those.
 */
package tv.bellalia.model;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

public class LibraryObject extends RealmObject {
    @Ignore
    public final static int NUMBER_HEADER_BUTTONS = 3;

    @PrimaryKey
    public String filename;
    public long order;
    @Ignore
    public boolean selected;
    @Ignore
    public boolean highlighted;
    @Ignore
    public LibraryGroup group;
    public String storeObjectId;

    /**
     * Realm needs a public no-argument constructor to create managed instances.
     */
    public LibraryObject(){
        super();
        order = 0;
        selected = false;
        highlighted = false;
        filename = null;
        order = 0;
    }
    public LibraryObject(String filename, long order) {
        super();
        this.order = 0;
        selected = false;
        highlighted = false;
        this.filename = filename;
        this.order = order;
    }

    /**
     * The field is changed inside the transaction and the whole object is upserted by its filename
     * key, so the other persisted fields are overwritten with this object's values too.
     */
    public void updateOrderToRealm(long _order){
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    order = _order;
                    realm.copyToRealmOrUpdate(LibraryObject.this);
                }
            });
        } finally {
            realm.close();
        }

    }

    /**
     * Returns the managed copy from copyToRealmOrUpdate. If the commit throws, the finally block
     * cancels the still-open transaction before closing.
     */
    public LibraryObject saveOrUpdateToRealm(){
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            LibraryObject libraryObject = realm.copyToRealmOrUpdate(this);
            realm.commitTransaction();
            return libraryObject;
        } finally {
            if (realm.isInTransaction()) realm.cancelTransaction();
            realm.close();
        }
    }

    /**
     * deleteFromRealm works only on a managed object, such as the one saveOrUpdateToRealm returns;
     * an unmanaged instance makes Realm throw.
     */
    public void deleteAtRealm(){
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            this.deleteFromRealm();
            realm.commitTransaction();
        } finally {
            if (realm.isInTransaction()) realm.cancelTransaction();
            realm.close();
        }
    }

    /**
     * Because getAllFromRealm sorts by descending order, element 0 holds the largest value: stored
     * orders 3, 7 and 5 give 7. An empty table gives 1.
     */
    public static long getMaxOrder(){
        RealmResults<LibraryObject> list = getAllFromRealm();
        if(list.size() > 0) return list.get(0).order;
        return 1;
    }
    /**
     * The default instance is not closed here, so the returned results stay live.
     */
    public static RealmResults<LibraryObject> getAllFromRealm(){
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        RealmResults<LibraryObject> list = realm.where(LibraryObject.class).findAll().sort("order", Sort.DESCENDING);
        realm.commitTransaction();
        return list;
    }

    public String getFilename(){
        return filename;
    }

    public String toString(){
        return this.order + ": "+this.filename;
    }

    public long getOrder() {
        return order;
    }

    public String getStoreObjectId() {
        return storeObjectId;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setOrder(long order) {
        this.order = order;
    }

    public void setStoreObjectId(String storeObjectId) {
        this.storeObjectId = storeObjectId;
    }
}
