/*
 * Callbacks for server errors, connections, disconnections with a status, numbered messages and
 * debug text.
 */
package dorleno;

public interface ServerListener
{
    public void onError(Server server, Exception ex);
    public void onConnect(Server server);
    public void onDisconnect(Server server, int status);
    public void onMessage(Server server, int messageId);
    public void onDebug(SyncEngine engine, String message);
}
