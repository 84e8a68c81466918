/*
 * Creates a file's missing parent folders so the file can be written.
 */
package eu.dorvafen.blulib.tag;

import java.io.File;
import java.io.IOException;

public class FileHelper {

    /**
     * Creates the folders the file goes into, so it can be opened for writing.
     */
    public static void prepareFile(File file) throws IOException {
        File folder = file.getParentFile();
        // Nothing to do for a bare name or an existing folder; IOException only when mkdirs cannot
        // create the missing folder.
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
    }
}
