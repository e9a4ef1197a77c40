/*
 * Listener contract: progress reports as current out of total, and reload requests.
 */
package cz.obmerio.iaip.callback;

public interface Callback {
    void progressUpdate(int current, int total);
    void reload(String reference, Object source, Class<?> type);
}
