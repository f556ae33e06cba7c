/*
 * The explanation dialog casts its hosting activity to this interface to reach that activity's
 * checker.
 */
package permissions;

/**
 * Implemented by activities that ask for permissions, so the explanation dialog can find their
 * checker again (also after the activity was recreated).
 */
public interface PermissionCallback {
    PermissionChecker getPermissionChecker();
}
