/*
 * Top-level container of per-network layer information, kept in the order networks were added and
 * saved to or loaded from one JSON file. Writing goes through toJson(folder, name), which joins
 * the path with Calc.fullfile, then toJson(path), then toJsonString. Reading goes through
 * fromJson, which loads the file text and passes it to fromJsonString. LAYERS_INFO_MODEL_FILE_NAME
 * holds a default file name for callers.
 */
package dsp.etdmodel.layersinfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dsp.common.Calc;
import dsp.common.TestOptions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class LayersInfoModel {

    public static final String LAYERS_INFO_MODEL_FILE_NAME = "layersInfo.json";
    private final List<NwLayersInfo> nwLayersInfoList = new ArrayList<>();

    public void addNwLayersInfo(NwLayersInfo nwLayersInfo) {
        nwLayersInfoList.add(nwLayersInfo);
    }

    /**
     * Index follows the order of addNwLayersInfo calls. An index out of range throws
     * IndexOutOfBoundsException.
     */
    public NwLayersInfo getNwLayersInfoByIndex(int index) {
        return nwLayersInfoList.get(index);
    }

    public NwLayersInfo getNwLayersInfoByNetworkId(int networkId) {
        // Returns the first network with this id. Optional.get throws NoSuchElementException when
        // none matches.
        return nwLayersInfoList.stream().filter(nwLi -> nwLi.getNetworkId() == networkId).findFirst().get();
    }

    public void toJson(String fileFolder, String fileName) throws RuntimeException {
        String jsonFilePath = Calc.fullfile(fileFolder, fileName);
        toJson(jsonFilePath);
    }

    /**
     * If the file cannot be opened for writing, the error is passed to the TestOptions assertion
     * instead of being thrown.
     */
    public void toJson(String filePath) throws RuntimeException {
        String jsonStr = toJsonString();
        try (PrintWriter out = new PrintWriter(filePath)) {
            out.println(jsonStr);
            out.flush();
        } catch (IOException e) {
            TestOptions.getInstance().assertion(false, e.getMessage());
        }
    }

    /**
     * On a read failure the stack trace is printed and a RuntimeException without a message is
     * thrown.
     */
    public static LayersInfoModel fromJson(String filePath) throws RuntimeException {
        try {
            File file = new File(filePath);
            String readedStr = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
            return fromJsonString(readedStr);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException();
        }
    }

    private String toJsonString() throws RuntimeException {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setPrettyPrinting();
        Gson gson = gsonBuilder.create();
        String jsonStr = gson.toJson(this);
        return jsonStr;
    }

    private static LayersInfoModel fromJsonString(String jsonStr) throws RuntimeException {
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        return gson.fromJson(jsonStr, LayersInfoModel.class);
    }
}
