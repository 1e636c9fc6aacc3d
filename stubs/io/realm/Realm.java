// Replacement for Realm's io.realm.Realm (Realm is not served: it needs its bytecode transformer
// and native libraries). A small working store: managed objects are kept per class, matched by
// their @PrimaryKey field, and every committed transaction writes them all, as JSON, to
// "default.realm" in the app's files folder, which Realm.init reads back after a restart.
package io.realm;

import android.content.Context;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.locks.ReentrantLock;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

public class Realm {
    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Map<String, List<RealmObject>> store = new LinkedHashMap<String, List<RealmObject>>();
    private static final ReentrantLock writeLock = new ReentrantLock();
    private static final Gson gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getAnnotation(Ignore.class) != null;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();
    private static File file;

    private boolean closed;

    private Realm() {
    }

    /** Points the store at the app's files folder and loads what was committed there before. */
    public static void init(Context context) {
        synchronized (store) {
            file = new File(context.getFilesDir(), "default.realm");
            store.clear();
            if (!file.exists()) return;
            try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                for (Entry<String, JsonElement> entry : JsonParser.parseReader(in).getAsJsonObject().entrySet()) {
                    Class<?> clazz = Class.forName(entry.getKey());
                    List<RealmObject> objects = objectsOf(entry.getKey());
                    for (JsonElement element : entry.getValue().getAsJsonArray()) {
                        RealmObject object = (RealmObject) gson.fromJson(element, clazz);
                        object.managed = true;
                        objects.add(object);
                    }
                }
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
    }

    public static Realm getDefaultInstance() {
        if (file == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm();
    }

    /**
     * Only sets the flag in this stub, so the instance stays usable after close, unlike Realm,
     * which throws IllegalStateException when a closed instance is used.
     */
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Writes wait for each other: one transaction at a time, across threads. */
    public void beginTransaction() {
        // The lock is reentrant, so a second begin on the same thread succeeds and needs its own
        // commit or cancel, unlike Realm, which throws if the thread is already in a write
        // transaction.
        writeLock.lock();
    }

    public void commitTransaction() {
        try {
            save();
        } finally {
            writeLock.unlock();
        }
    }

    /** Ends the transaction without writing it (what it changed here is not undone). */
    public void cancelTransaction() {
        writeLock.unlock();
    }

    public boolean isInTransaction() {
        return writeLock.isHeldByCurrentThread();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            // A failing transaction releases the lock and writes nothing to the file, but the
            // objects it changed in memory stay changed, unlike Realm, which rolls the changes
            // back before rethrowing.
            writeLock.unlock();
            throw e;
        }
        commitTransaction();
    }

    /**
     * Returns the managed object for this one: the object itself when it is managed, else the
     * stored object with the same primary key, updated from it, or a new managed copy.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        // There is no check for an open transaction here, unlike Realm, which throws outside one.
        // A class without a @PrimaryKey field gets a new stored copy on every call, where Realm
        // throws IllegalArgumentException.
        if (object.managed) return object;
        synchronized (store) {
            List<RealmObject> objects = objectsOf(object.getClass().getName());
            Field key = null;
            for (Field f : fields(object.getClass())) {
                if (f.getAnnotation(PrimaryKey.class) != null) key = f;
            }
            RealmObject target = null;
            for (RealmObject stored : objects) {
                if (key != null && equal(get(key, stored), get(key, object))) target = stored;
            }
            if (target == null) {
                try {
                    Constructor<? extends RealmObject> constructor = object.getClass().getDeclaredConstructor();
                    constructor.setAccessible(true);
                    target = constructor.newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException(object.getClass() + " needs a constructor without arguments", e);
                }
                target.managed = true;
                objects.add(target);
            }
            for (Field f : fields(object.getClass())) {
                try {
                    f.set(target, f.get(object));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            @SuppressWarnings("unchecked")
            E managed = (E) target;
            return managed;
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<E>(clazz);
    }

    static <E extends RealmObject> List<E> all(Class<E> clazz) {
        synchronized (store) {
            List<E> objects = new ArrayList<E>();
            for (RealmObject object : objectsOf(clazz.getName())) {
                objects.add(clazz.cast(object));
            }
            return objects;
        }
    }

    static void remove(RealmObject object) {
        synchronized (store) {
            List<RealmObject> objects = objectsOf(object.getClass().getName());
            for (int i = 0; i < objects.size(); i++) {
                if (objects.get(i) == object) {
                    objects.remove(i);
                    break;
                }
            }
        }
    }

    /** The stored field of this name, searched from the class up to RealmObject. */
    static Field field(Class<?> clazz, String name) {
        if (clazz == null) return null;
        for (Field f : fields(clazz)) {
            if (f.getName().equals(name)) return f;
        }
        throw new IllegalArgumentException("Field '" + name + "' does not exist in " + clazz.getName());
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = clazz; c != RealmObject.class && c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int modifiers = f.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                        || f.getAnnotation(Ignore.class) != null) continue;
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }

    private static List<RealmObject> objectsOf(String className) {
        List<RealmObject> objects = store.get(className);
        if (objects == null) {
            objects = new ArrayList<RealmObject>();
            store.put(className, objects);
        }
        return objects;
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static void save() {
        synchronized (store) {
            JsonObject all = new JsonObject();
            for (Entry<String, List<RealmObject>> entry : store.entrySet()) {
                JsonArray objects = new JsonArray();
                for (RealmObject object : entry.getValue()) {
                    objects.add(gson.toJsonTree(object));
                }
                all.add(entry.getKey(), objects);
            }
            try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                gson.toJson(all, out);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write " + file, e);
            }
        }
    }
}
