/*
 * Permission name strings kept as constants in a nested class so code can refer to them without
 * repeating the literals.
 */
package in.co.dradatro.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="in.co.dradatro.app.permission.C2D_MESSAGE";
        public static final String INTERACT_ACROSS_USERS_FULL="android.permission.INTERACT_ACROSS_USERS_FULL";
    }
}
