package oracle.opatchauto.core.binary;

import java.io.File;
import java.io.FileFilter;

/**
 * File filter that keeps directories only.
 */
public class FilterDirectories implements FileFilter
{
    public boolean accept(File file)
    {
        return file.isDirectory();
    }
}
