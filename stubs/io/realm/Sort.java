// Stand-in for Realm's io.realm.Sort (Realm is not served): the order that RealmResults.sort takes.
package io.realm;

public enum Sort {
    DESCENDING
}
