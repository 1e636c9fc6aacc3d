// Replacement for Realm's io.realm.RealmResults (Realm is not served): the managed objects that a
// query found, in the store's order, sortable by a field.
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final List<E> objects;

    RealmResults(List<E> objects) {
        this.objects = objects;
    }

    @Override
    public E get(int location) {
        return objects.get(location);
    }

    @Override
    public int size() {
        return objects.size();
    }

    /** A copy of these results sorted by the named field, nulls first when ascending. */
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        final Field field = Realm.field(objects.isEmpty() ? null : objects.get(0).getClass(), fieldName);
        List<E> sorted = new ArrayList<E>(objects);
        if (field != null) {
            Comparator<E> byField = new Comparator<E>() {
                @SuppressWarnings({"unchecked", "rawtypes"})
                @Override
                public int compare(E a, E b) {
                    Comparable va = (Comparable) Realm.get(field, a);
                    Comparable vb = (Comparable) Realm.get(field, b);
                    if (va == null || vb == null) return va == vb ? 0 : va == null ? -1 : 1;
                    return va.compareTo(vb);
                }
            };
            Collections.sort(sorted, sortOrder == Sort.DESCENDING ? Collections.reverseOrder(byField) : byField);
        }
        return new RealmResults<E>(sorted);
    }
}
