/*
 * Stand-in for the framework of the desktop cellar program, which this
 * project cannot ship. It only answers what MainFrame asks of it: whether a
 * file is a cellar, that is an SQLite database holding the wine table.
 */
package opencellar.framework;

import java.sql.Connection;
import java.sql.DriverManager;

import org.sqlite.SQLiteConfig;

public class CellarApplication
{
    public static boolean isValidOpenCellarFile(String path)
    {
        SQLiteConfig config = new SQLiteConfig();
        config.setReadOnly(true);
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + path, config.toProperties()))
        {
            return c.createStatement().executeQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = 'wine'").next();
        }
        catch (Exception ex)
        {
            return false;
        }
    }
}
