/*
 * Unit tests for SyncEngine that build small SQLite cellars in a temporary folder, run process on
 * the test thread, and compare the resulting rows as "id name modified" strings. The test class is
 * its own sync and progress listener: it records each event as text and keeps the last percentage.
 * cellar and wines are package-private, so the window tests reuse them.
 */
package dorleno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SyncEngineTest implements SyncEngineListener, ProgressListener
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Events in the order they arrive: start, end, or "debug " or "error " followed by the text.
     */
    private List<String> events = new ArrayList<String>();
    /**
     * Stays -1 until the first progress call, so a sync that never reports can be told apart from
     * one that reported 0.
     */
    private int percent = -1;

    /** Makes a cellar file holding wines written as "id name modified". */
    static String cellar(File file, String... wines) throws Exception
    {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file))
        {
            c.createStatement().executeUpdate("CREATE TABLE wine (id TEXT PRIMARY KEY, name TEXT, vintage INTEGER, bottles INTEGER, modified INTEGER)");
            for (String wine : wines)
            {
                // Splits on single spaces, so names cannot contain spaces; every wine gets vintage
                // 2015 and 6 bottles.
                String[] v = wine.split(" ");
                PreparedStatement ps = c.prepareStatement("INSERT INTO wine VALUES (?, ?, 2015, 6, ?)");
                ps.setString(1, v[0]);
                ps.setString(2, v[1]);
                ps.setLong(3, Long.parseLong(v[2]));
                ps.executeUpdate();
            }
        }
        return file.getPath();
    }

    static String wines(String path) throws Exception
    {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + path))
        {
            // Rows are sorted by id and joined with commas into one string that can be compared,
            // such as "a Margaux 100, b Chablis 300".
            ResultSet rs = c.createStatement().executeQuery("SELECT group_concat(id || ' ' || name || ' ' || modified, ', ') FROM (SELECT * FROM wine ORDER BY id)");
            return rs.getString(1);
        }
    }

    private void sync(String oc, String db, boolean firstSync) throws Exception
    {
        SyncEngine engine = new SyncEngine();
        engine.setOcPath(oc);
        engine.setDbPath(db);
        engine.setFirstSync(firstSync);
        engine.setListener(this);
        engine.setProgressListener(this);
        engine.process();
        // process queues its listener events with invokeLater; this empty task waits until they
        // have run, so events is complete.
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    public void firstSyncReplacesThePhoneCellarWithTheDesktopOne() throws Exception
    {
        String oc = cellar(folder.newFile("cave.oc"), "a Margaux 100", "b Chablis 300");
        String db = cellar(folder.newFile("tempDb.db"), "x Sancerre 999");

        // The first sync drops the phone's x, copies every desktop wine to the phone and leaves
        // the desktop rows unchanged.
        sync(oc, db, true);

        assertEquals("a Margaux 100, b Chablis 300", wines(db));
        assertEquals("a Margaux 100, b Chablis 300", wines(oc));
    }

    @Test
    public void mergeKeepsTheNewerWineOnBothSides() throws Exception
    {
        String oc = cellar(folder.newFile("cave.oc"), "a Margaux 100", "b Chablis 300", "c Pomerol 100", "e Volnay 50");
        String db = cellar(folder.newFile("tempDb.db"), "a Margaux2 200", "b Chablis2 100", "d Sancerre 50", "e Volnay2 50");

        // Per id: a on the phone at 200 beats 100, b on the desktop at 300 beats 100, c is only on
        // the desktop, d is only on the phone, and e is 50 on both sides, so neither side is
        // touched; 2 wines go each way.
        sync(oc, db, false);

        assertEquals("a Margaux2 200, b Chablis 300, c Pomerol 100, d Sancerre 50, e Volnay 50", wines(oc));
        assertEquals("a Margaux2 200, b Chablis 300, c Pomerol 100, d Sancerre 50, e Volnay2 50", wines(db));
        assertEquals("start", events.get(0));
        assertTrue(events.contains("debug SyncEngine->process(), 2 vin(s) vers l'appareil, 2 vin(s) vers la cave"));
        assertEquals("end", events.get(events.size() - 1));
        assertEquals(100, percent);

        // a new phone sends an empty database: it gets the wine table and every wine
        String empty = folder.newFile("new.db").getPath();
        sync(oc, empty, false);
        // An empty phone file has no wines to win, so it receives the desktop rows exactly.
        assertEquals("a Margaux2 200, b Chablis 300, c Pomerol 100, d Sancerre 50, e Volnay 50", wines(empty));
    }

    @Test
    public void unreadableCellarIsReported() throws Exception
    {
        File oc = folder.newFile("cave.oc");
        Files.write(oc.toPath(), "ceci n'est pas une cave, ceci n'est pas une base SQLite".getBytes());
        String db = cellar(folder.newFile("tempDb.db"), "a Margaux 100");

        sync(oc.getPath(), db, false);

        // Only start, error and end arrive: reading the bad desktop file fails before any write or
        // debug message.
        assertEquals(3, events.size());
        assertTrue(events.get(1), events.get(1).startsWith("error ") && events.get(1).contains("not a database"));
        assertEquals("end", events.get(2));
        // The phone cellar is left as it was.
        assertEquals("a Margaux 100", wines(db));
    }

    /**
     * The listener methods record each event as text for the assertions.
     */
    public void onError(SyncEngine engine, Exception ex)
    {
        events.add("error " + ex);
    }

    public void onDebug(SyncEngine engine, String message)
    {
        events.add("debug " + message);
    }

    public void onSyncStart(SyncEngine engine)
    {
        events.add("start");
    }

    public void onSyncEnd(SyncEngine engine)
    {
        events.add("end");
    }

    public void RaiseProgress(Object sender, String message, int percent)
    {
        this.percent = percent;
    }
}
