/*
 * Callback reporting a single selected integer index.
 */
package app.gateway;

public interface IndexCallback {
	void onIndexSelected(int index);
}
