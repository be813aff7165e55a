/*
 * Receives page commands with their &-separated arguments, on the UI thread.
 */
package game.slot.com;

public interface H5MainViewSdkListener {
    void onHandler(String command, String[] args);
}
