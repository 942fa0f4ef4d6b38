/*
 * Restricts a Swing file chooser to directories and to files whose name ends in .oc, ignoring
 * case.
 */
package dorleno;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class OCFileFilter extends FileFilter
{
    public boolean accept(File f)
    {
        return f.isDirectory() || f.getName().toLowerCase().endsWith(".oc");
    }

    public String getDescription()
    {
        return "Cave (*.oc)";
    }
}
