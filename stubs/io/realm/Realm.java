// Replacement for Realm (a database that needs its own bytecode transformer and native libraries):
// so far only the default instance that a screen opens and closes.
package io.realm;

public class Realm {
    boolean closed;

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }
}
