// Replacement for Realm's io.realm.RealmQuery (Realm is not served): the query that Realm.where
// starts; findAll gives every stored object of the class.
package io.realm;

public class RealmQuery<E extends RealmObject> {
    private final Class<E> clazz;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<E>(Realm.all(clazz));
    }
}
