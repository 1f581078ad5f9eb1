package dsp.common;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * File and directory helpers.
 */
public class FileTools {

    /**
     * Returns the directory that contains the file, as an absolute path.
     */
    public static String getFileDir(String filePath) {
        return new File(filePath).getAbsoluteFile().getParent();
    }

    /**
     * Creates the directory and any missing parents. An existing directory is left as it is.
     */
    public static void createDir(String path) {
        try {
            Files.createDirectories(Paths.get(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
