/*
 * Maps string keys to lists of comparison rules and saves or loads the whole object as JSON
 * through Gson. A file can be loaded with fromJson or text with fromJsonString. toJson writes the
 * map back, creating missing folders first. Entries are written in the iteration order of the map
 * held at that time.
 */
package dsp.etdmodel.layersinfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ThresholdsMapByNw {
    public static final String DEFAULT_NAME = "Default";
    
    /**
     * The constructor always replaces this initial map with the caller's map, which is stored
     * without copying.
     */
    public Map<String, List<CompareDetails>> thresholdMap = new LinkedHashMap<String, List<CompareDetails>>();

    public ThresholdsMapByNw(Map<String, List<CompareDetails>> map) {
        thresholdMap = map;
    }

    /**
     * Creates any missing parent directories first. IO errors are printed and thrown as a
     * RuntimeException.
     */
    public void toJson(String filePath) {
        try {
            Path parentDir = Paths.get(filePath).getParent();
            // a bare file name has no parent directory to create
            if (parentDir != null) {
                Files.createDirectories(parentDir);
            }

            // closing the FileWriter saves the changes to the file
            try (FileWriter writer = new FileWriter(filePath)) {
                GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
                Gson gson = gsonBuilder.create();
                // Gson streams the JSON straight into the writer. The try-with-resources block
                // closes the writer even if serialization fails.
                gson.toJson(this, writer);
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Cannot write file " + filePath + "\n" + e.getMessage());
        }
    }

    /**
     * Any failure to open or read the file is printed and rethrown as a RuntimeException that
     * names the path.
     */
    public static ThresholdsMapByNw fromJson(String filePath) {
        try (FileReader reader = new FileReader(filePath)) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();
            return gson.fromJson(reader, ThresholdsMapByNw.class);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Cannot load file " + filePath + "\n" + e.getMessage());
        }
    }
    
    public static ThresholdsMapByNw fromJsonString(String jsonStr) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        // Gson returns null for a null or empty string, so callers get null rather than an empty
        // map in that case.
        return gson.fromJson(jsonStr, ThresholdsMapByNw.class);
    }
}
