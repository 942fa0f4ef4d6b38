/*
 * Callbacks that a SyncEngine sends for errors, debug text, and the start and end of a sync.
 */
package dorleno;

public interface SyncEngineListener
{
    public void onError(SyncEngine engine, Exception ex);
    public void onDebug(SyncEngine engine, String message);
    public void onSyncStart(SyncEngine engine);
    public void onSyncEnd(SyncEngine engine);
}
