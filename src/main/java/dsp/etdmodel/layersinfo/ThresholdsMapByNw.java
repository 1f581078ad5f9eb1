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
     * Network name to its compare rules. The LinkedHashMap keeps the insertion order in the JSON
     * output.
     */
    public Map<String, List<CompareDetails>> thresholdMap = new LinkedHashMap<String, List<CompareDetails>>();

    public ThresholdsMapByNw(Map<String, List<CompareDetails>> map) {
        // Replaces the initial map with the caller's map, uncopied. A null argument leaves
        // thresholdMap null.
        thresholdMap = map;
    }

    /**
     * Creates any missing parent directories first. IO errors are only printed, so the caller
     * cannot tell the file was not written.
     */
    public void toJson(String filePath) {
        try {
            Path parentDir = Paths.get(filePath).getParent();
            // a bare file name has no parent directory to create
            if (parentDir != null) {
                Files.createDirectories(parentDir);
            }

            FileWriter writer = new FileWriter(filePath);
            GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
            Gson gson = gsonBuilder.create();
            gson.toJson(this, writer);
            writer.close(); // Don't forget to close the FileWriter to save the changes to the file

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static ThresholdsMapByNw fromJson(String filePath) {
        try {
            // FileReader decodes with the default charset, while LayersInfoModel reads its file as
            // UTF-8.
            FileReader reader = new FileReader(filePath);
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();
            ThresholdsMapByNw object = gson.fromJson(reader, ThresholdsMapByNw.class);
            reader.close(); // Don't forget to close the FileReader

            return object;
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Cannot load file " + filePath + "\n" + e.getMessage());
        }
    }
    
    public static ThresholdsMapByNw fromJsonString(String jsonStr) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        // For an empty string Gson returns null.
        return gson.fromJson(jsonStr, ThresholdsMapByNw.class);
    }
}
