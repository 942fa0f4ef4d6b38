/*
 * Merges two SQLite files that hold the same wine table, a desktop cellar and a phone cellar, so
 * that in both files each wine id ends with the row that has the larger modified value. process
 * uses every value given to the setters, so each should be set before it is called. It reads both
 * files whole into maps and writes the winning rows with INSERT OR REPLACE in one transaction per
 * file. Progress is reported directly on the calling thread, while the start, debug, error and end
 * events are queued on the Swing thread.
 */
package dorleno;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

public class SyncEngine
{
    private String ocPath = null;
    private String dbPath = null;
    /**
     * When true, process empties the phone table before merging, so the phone gets exactly the
     * desktop rows and wines found only on the phone are dropped.
     */
    private boolean firstSync = false;
    private SyncEngineListener listener = null;
    private ProgressListener progressListener = null;

    public void setOcPath(String path)
    {
        ocPath = path;
    }

    public void setDbPath(String path)
    {
        dbPath = path;
    }

    public void setFirstSync(boolean v)
    {
        firstSync = v;
    }

    public void setListener(SyncEngineListener listener)
    {
        this.listener = listener;
    }

    public void setProgressListener(ProgressListener listener)
    {
        this.progressListener = listener;
    }

    /**
     * Merges the desktop cellar (ocPath) and the mobile cellar (dbPath):
     * the newer version of each wine ends up in both files. The listener
     * is called on the Swing thread, as Server does.
     */
    public void process()
    {
        // This event is queued first and onSyncEnd is queued last, so listeners see start and end
        // around any debug or error event, even though process itself runs on the caller's thread.
        SwingUtilities.invokeLater(() -> listener.onSyncStart(this));
        try (Connection oc = DriverManager.getConnection("jdbc:sqlite:" + ocPath);
             Connection db = DriverManager.getConnection("jdbc:sqlite:" + dbPath))
        {
            // Both files are read before autocommit is turned off; read also creates the wine
            // table if it is missing, so an empty phone file takes part as a cellar with no wines.
            Map<String, Object[]> ocWines = read(oc);
            Map<String, Object[]> dbWines = read(db);
            oc.setAutoCommit(false);
            db.setAutoCommit(false);
            if (firstSync)
            {
                Statement st = db.createStatement();
                st.executeUpdate("DELETE FROM wine");
                st.close();
                // Clearing the map makes every desktop wine look absent on the phone, so the loop
                // copies all of them to the phone and copies nothing back.
                dbWines.clear();
            }

            String insert = "INSERT OR REPLACE INTO wine (id, name, vintage, bottles, modified) VALUES (?, ?, ?, ?, ?)";
            PreparedStatement toDb = db.prepareStatement(insert);
            PreparedStatement toOc = oc.prepareStatement(insert);
            // Holds the desktop ids in table order, followed by the ids found only on the phone;
            // the set drops duplicates, so each wine is decided once.
            Set<String> ids = new LinkedHashSet<String>(ocWines.keySet());
            ids.addAll(dbWines.keySet());
            int toDevice = 0;
            int toDesktop = 0;
            int done = 0;
            progressListener.RaiseProgress(this, "", 0);
            for (String id : ids)
            {
                Object[] ocWine = ocWines.get(id);
                Object[] dbWine = dbWines.get(id);
                // The desktop wins when the phone lacks the id or when its modified value is
                // strictly larger, and the phone wins in the mirror case. Equal values write
                // nothing, so with 50 on both sides each file keeps its own row.
                if (dbWine == null || (ocWine != null && modified(ocWine) > modified(dbWine)))
                {
                    write(toDb, ocWine);
                    toDevice++;
                }
                else if (ocWine == null || modified(dbWine) > modified(ocWine))
                {
                    write(toOc, dbWine);
                    toDesktop++;
                }
                done++;
                // Integer percentage of the ids handled: 3 of 7 gives 300/7 = 42. ids cannot be
                // empty inside the loop, so there is no division by zero.
                progressListener.RaiseProgress(this, "", done * 100 / ids.size());
            }
            // Nothing written reaches either file until these commits run; the phone file is
            // committed before the desktop one.
            db.commit();
            oc.commit();
            progressListener.RaiseProgress(this, "", 100);
            String message = "SyncEngine->process(), " + toDevice + " vin(s) vers l'appareil, " + toDesktop + " vin(s) vers la cave";
            SwingUtilities.invokeLater(() -> listener.onDebug(this, message));
        }
        catch (Exception ex)
        {
            // Any failure, including an unreadable file, is reported here instead of being thrown,
            // and onSyncEnd still follows.
            SwingUtilities.invokeLater(() -> listener.onError(this, ex));
        }
        SwingUtilities.invokeLater(() -> listener.onSyncEnd(this));
    }

    /**
     * Returns the rows keyed by id, in table order, each as its five column values in the same
     * order as the INSERT placeholders that write fills.
     */
    private Map<String, Object[]> read(Connection c) throws SQLException
    {
        Map<String, Object[]> wines = new LinkedHashMap<String, Object[]>();
        Statement st = c.createStatement();
        st.executeUpdate("CREATE TABLE IF NOT EXISTS wine (id TEXT PRIMARY KEY, name TEXT, vintage INTEGER, bottles INTEGER, modified INTEGER)");
        ResultSet rs = st.executeQuery("SELECT id, name, vintage, bottles, modified FROM wine");
        while (rs.next())
            wines.put(rs.getString(1), new Object[] { rs.getObject(1), rs.getObject(2), rs.getObject(3), rs.getObject(4), rs.getObject(5) });
        st.close();
        return wines;
    }

    /**
     * Binds the values to parameters 1 to 5 in order; INSERT OR REPLACE overwrites any row that
     * has the same id.
     */
    private void write(PreparedStatement ps, Object[] wine) throws SQLException
    {
        for (int i = 0; i < wine.length; i++)
            ps.setObject(i + 1, wine[i]);
        ps.executeUpdate();
    }

    /**
     * A null timestamp counts as 0, so such a row loses to any positive modified value; a value
     * that is not null must be numeric for the cast to work.
     */
    private long modified(Object[] wine)
    {
        return wine[4] == null ? 0 : ((Number) wine[4]).longValue();
    }
}
