/*
 * Drives the application window end to end: each test launches it through MainFrame.main, reads
 * and clicks its private Swing fields by reflection, and checks the text added to its log. Phone
 * sessions go over TCP port 62000, either through the MobileDevice client or through raw sockets.
 * The helpers retry connections until the server listens and poll the log until an expected line
 * appears. Cellar files are built with the SyncEngineTest helpers in a temporary folder, and
 * prefs.txt in the working directory is removed before every test.
 */
package dorleno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import mobile.MobileDevice;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs under a display (xvfb-run): the window as the start builds it, and the phone stand-in. */
public class MainFrameTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Log line that marks a session ended without error.
     */
    private static final String SUCCESS = "Toutes les tâches terminées avec succés";

    @Before
    public void clean()
    {
        // A path saved by an earlier run would otherwise fill the cellar field in advance; the US
        // locale gives each test a fixed default language unless the test sets another.
        new File("prefs.txt").delete();
        Locale.setDefault(Locale.US);
    }

    private static MainFrame start(String... args) throws Exception
    {
        // Windows left by earlier starts are disposed, so the search below can only find the frame
        // that was just built.
        for (Frame f : Frame.getFrames())
            f.dispose();
        MainFrame.main(args);
        // An empty task run with invokeAndWait returns only after the events queued before it, so
        // the window that main builds is ready.
        SwingUtilities.invokeAndWait(() -> { });
        for (Frame f : Frame.getFrames())
            if (f instanceof MainFrame && f.isDisplayable())
                return (MainFrame) f;
        throw new AssertionError("pas de fenêtre");
    }

    /**
     * Reads a private field of MainFrame by name; the cast is unchecked, so a wrong type fails
     * only where the value is used.
     */
    private static <T> T field(MainFrame f, String name) throws Exception
    {
        java.lang.reflect.Field field = MainFrame.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(f);
    }

    private static String log(MainFrame f) throws Exception
    {
        return ((JTextArea) field(f, "logView")).getText();
    }

    private static void click(MainFrame f, String button) throws Exception
    {
        AbstractButton b = field(f, button);
        // Clicks on the Swing thread and waits, so the log already holds whatever the action wrote
        // synchronously.
        SwingUtilities.invokeAndWait(() -> b.doClick());
    }

    /**
     * Polls up to 200 times at 50 ms, about ten seconds, until the text occurs at least the given
     * number of times, then flushes pending Swing events.
     */
    private static void waitFor(MainFrame f, String text, int times) throws Exception
    {
        for (int i = 0; i < 200; i++)
        {
            // Splitting with limit -1 keeps empty trailing pieces, so the piece count is the
            // number of occurrences plus one: the log "A-A" with text "A" gives 3 pieces, which
            // passes for times 2.
            if (log(f).split(java.util.regex.Pattern.quote(text), -1).length > times)
            {
                SwingUtilities.invokeAndWait(() -> { });
                return;
            }
            Thread.sleep(50);
        }
        fail("\"" + text + "\" attendu " + times + " fois dans :\n" + log(f));
    }

    /** Retries a call while the server is not yet listening on its port. */
    private static <T> T retry(Callable<T> call) throws Exception
    {
        for (int i = 0; ; i++)
        {
            try
            {
                return call.call();
            }
            catch (ConnectException ex)
            {
                // Gives up on the 101st refused connection, after about five seconds of sleeping.
                if (i == 100)
                    throw ex;
                Thread.sleep(50);
            }
        }
    }

    private static void phone(String db, String name) throws Exception
    {
        // MobileDevice returns only after it has written the merged cellar back over the db file.
        retry(() -> { MobileDevice.main(new String[] { "localhost", db, name }); return null; });
    }

    /** A client that closes without a header ends a waiting server. */
    private static void endSession(MainFrame f, int sessions) throws Exception
    {
        // Counts the sessions ended so far, so callers pass the running total rather than 1 on
        // each call.
        retry(() -> new Socket("localhost", 62000)).close();
        waitFor(f, "Toutes les tâches terminées", sessions);
    }

    @Test
    public void startOpensTheWindowInTheLocaleLanguage() throws Exception
    {
        // The saved path is expected to appear in the cellar field even though no such file
        // exists.
        Files.write(Paths.get("prefs.txt"), "/caves/ma cave.oc".getBytes());
        Locale.setDefault(Locale.FRANCE);
        MainFrame f = start();

        assertTrue(f.isVisible());
        assertTrue(f.getTitle().endsWith("Sync Service - version 1.1"));
        for (String label : new String[] { "jLabel1", "jLabel2", "myIp" })
            assertEquals(16, ((JLabel) field(f, label)).getIcon().getIconWidth());
        assertEquals("/caves/ma cave.oc", ((JTextField) field(f, "ocPath")).getText());
        assertTrue(((JLabel) field(f, "myIp")).getText().startsWith("Adresse IP à saisir sur l'appareil mobile : "));
        assertEquals("Démarrer le serveur", ((AbstractButton) field(f, "startServer")).getText());

        // For Germany the labels are expected in English.
        Locale.setDefault(Locale.GERMANY);
        f = start();
        assertEquals("Start server", ((AbstractButton) field(f, "startServer")).getText());
        assertTrue(((JLabel) field(f, "myIp")).getText().startsWith("Server IP address : "));
    }

    @Test
    public void startButtonStartsTheServerOnAnExistingCellar() throws Exception
    {
        // No path is set, so clicking start must leave the log unchanged.
        MainFrame f = start();
        String before = log(f);
        click(f, "startServer");
        assertEquals(before, log(f));

        JTextField ocPath = field(f, "ocPath");
        ocPath.setText("absente.oc");
        click(f, "startServer");
        assertTrue(log(f).endsWith("Le fichier cave \"absente.oc\" est introuvable.\n"));
        // A missing cellar must not be saved as the preferred path.
        assertFalse(new File("prefs.txt").exists());

        String oc = SyncEngineTest.cellar(folder.newFile("cave.oc"), "a Margaux 100");
        ocPath.setText(oc);
        click(f, "startServer");
        assertTrue(log(f).contains("Serveur démarré (1.1), en attente de connexion....\n"));
        assertEquals(oc, new String(Files.readAllBytes(Paths.get("prefs.txt"))));
        // While the server waits, the controls that pick or start a cellar are expected to be
        // disabled.
        for (String control : new String[] { "startServer", "browseDir", "ocPath" })
            assertFalse(((JComponent) field(f, control)).isEnabled());
        // Stops the waiting server so that the next test can bind port 62000 again.
        endSession(f, 1);
    }

    @Test
    public void phoneSessionReturnsTheMergedCellar() throws Exception
    {
        MainFrame f = start();
        // Per id the newer value is kept: a from the phone at 200, b from the desktop at 300, c
        // only on the desktop, d only on the phone, so both files end with the same four rows.
        String oc = SyncEngineTest.cellar(folder.newFile("cave.oc"), "a Margaux 100", "b Chablis 300", "c Pomerol 100");
        String db = SyncEngineTest.cellar(folder.newFile("phone.db"), "a Margaux2 200", "b Chablis2 100", "d Sancerre 50");
        SwingUtilities.invokeAndWait(() -> f.setOcPath(oc));
        ((AbstractButton) field(f, "firstSync")).setSelected(true);

        phone(db, "Test Phone");
        waitFor(f, SUCCESS, 1);

        assertEquals("a Margaux2 200, b Chablis 300, c Pomerol 100, d Sancerre 50", SyncEngineTest.wines(db));
        assertEquals("a Margaux2 200, b Chablis 300, c Pomerol 100, d Sancerre 50", SyncEngineTest.wines(oc));
        String log = log(f);
        for (String line : new String[] { "Connecté à Test Phone", "onSyncStart()", "onSyncEnd()", "Envoi de la cave en cours...", "Envoi de la cave terminée !" })
            assertTrue(line, log.contains(line + "\n"));
        assertEquals(100, ((JProgressBar) field(f, "jProgressBar1")).getValue());
        assertTrue(((JComponent) field(f, "startServer")).isEnabled());
        // The first-sync box is expected to be cleared after a successful session.
        assertFalse(((AbstractButton) field(f, "firstSync")).isSelected());
    }

    @Test
    public void startOnACellarServesPhoneAfterPhone() throws Exception
    {
        String oc = SyncEngineTest.cellar(folder.newFile("cave.oc"), "a Margaux 100");
        // Given a cellar path as an argument, the window is expected to start the server without a
        // click and to keep serving after each phone.
        MainFrame f = start(oc);
        phone(SyncEngineTest.cellar(folder.newFile("un.db"), "b Chablis 100"), "Phone 1");
        waitFor(f, SUCCESS, 1);
        // An empty file, sent as zero bytes; it is expected to end with the desktop wines,
        // including b, which Phone 1 added to the desktop.
        String second = folder.newFile("deux.db").getPath();
        phone(second, "Phone 2");
        waitFor(f, SUCCESS, 2);

        assertEquals("a Margaux 100, b Chablis 100", SyncEngineTest.wines(second));
        // The third waiting message means the server is listening again after the second phone;
        // turning auto start off lets the bare connection in endSession stop it for good.
        waitFor(f, "en attente de connexion", 3);
        SwingUtilities.invokeAndWait(() -> f.setAutoStart(false));
        endSession(f, 3);
    }

    @Test
    public void badHeaderCutCellarAndBusyPortAreReported() throws Exception
    {
        MainFrame f = start();
        String oc = SyncEngineTest.cellar(folder.newFile("cave.oc"), "a Margaux 100");
        SwingUtilities.invokeAndWait(() -> f.setOcPath(oc));
        try (Socket s = retry(() -> new Socket("localhost", 62000)))
        {
            // Sends a header with a size but no device name, unlike the "<size> <name>" header
            // sent below; the server is expected to reject it.
            s.getOutputStream().write("12288\r\n".getBytes());
            waitFor(f, "Toutes les tâches terminées avec erreur.", 1);
        }
        assertTrue(log(f).contains("onError() -> java.lang.Exception: Entête non valide.\n"));

        byte[] db = Files.readAllBytes(Paths.get(SyncEngineTest.cellar(folder.newFile("phone.db"), "b Chablis 100")));
        click(f, "startServer");
        try (Socket s = retry(() -> new Socket("localhost", 62000)))
        {
            s.getOutputStream().write((db.length + " Test Phone\r\n").getBytes());
            // Only half of the announced bytes are sent before the output is shut, so the server
            // reaches the end of the stream early and must report an incomplete cellar without
            // starting a sync.
            s.getOutputStream().write(db, 0, db.length / 2);
            s.shutdownOutput();
            waitFor(f, "Toutes les tâches terminées avec erreur.", 2);
        }
        assertTrue(log(f).contains("onError() -> java.io.IOException: Cave reçue incomplète.\n"));
        assertFalse(log(f).contains("onSyncStart()"));

        // Holding port 62000 here makes the server's own bind fail, which must end with the error
        // line.
        try (ServerSocket busy = new ServerSocket(62000))
        {
            click(f, "startServer");
            waitFor(f, "Toutes les tâches terminées avec erreur.", 3);
        }
    }

    @Test
    public void debugBoxShowsOrHidesDebugMessages() throws Exception
    {
        MainFrame f = start();
        // With the debug box ticked, as the window starts, messages are logged with an onDebug
        // prefix; once it is unticked they are dropped.
        f.onDebug(null, "visible");
        ((AbstractButton) field(f, "showDebugMessage")).setSelected(false);
        f.onDebug(null, "cachée");

        assertTrue(log(f).contains("onDebug() -> visible\n"));
        assertFalse(log(f).contains("cachée"));
    }

    @Test
    public void copyButtonPutsTheWholeLogOnTheClipboard() throws Exception
    {
        MainFrame f = start();
        // The copy button is expected to put the whole log text, including this last line, on the
        // system clipboard.
        f.log("dernière ligne");
        click(f, "copyDebug");

        assertEquals(log(f), Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }
}
