/*
 * Implemented by a host Activity so it receives each started BackHandledFragment.
 */
package app.util;

public interface BackHandler {

    void registerFragment(BackHandledFragment fragment);

}
