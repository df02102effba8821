/*
 * A one-method contract through which the host is asked to close its current fragment.
 */
package unnamed;

public interface HostCallback {
    void closeCurrentFragment();
}
