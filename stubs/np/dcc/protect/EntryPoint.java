// Stand-in for np.dcc.protect.EntryPoint, the loader of a native library that is not in the tree
// (it would bind ActivityCreateProject's native methods). stub(int) does nothing.
package np.dcc.protect;

public class EntryPoint {
    public static void stub(int index) {
    }
}
