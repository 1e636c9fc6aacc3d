// Replacement for Realm's io.realm.RealmObject (Realm is not served): the base of the stored
// models. An object is managed once io.realm.Realm holds it (a copy made by copyToRealmOrUpdate,
// or an object read back from the file).
package io.realm;

public abstract class RealmObject {
    transient boolean managed;

    /** Removes this managed object from the store; an unmanaged object is refused, as in Realm. */
    public final void deleteFromRealm() {
        if (!managed) {
            throw new IllegalStateException("Object not managed by Realm, so it cannot be removed.");
        }
        Realm.remove(this);
        managed = false;
    }
}
