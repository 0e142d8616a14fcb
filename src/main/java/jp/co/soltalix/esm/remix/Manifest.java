/*
 * Holds the fully qualified name of the app's C2D_MESSAGE permission as a constant.
 */
package jp.co.soltalix.esm.remix;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.soltalix.esm.remix.permission.C2D_MESSAGE";
    }
}
