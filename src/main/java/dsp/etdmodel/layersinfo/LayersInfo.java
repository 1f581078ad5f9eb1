/*
 * Bundles, for one FLN id, its type, its layer descriptions, its comparison rules and a black-box
 * flag, and saves or loads all of them as JSON through Gson. The rule list is always the object's
 * own list: constructors copy entries into it, while the layer list is kept as passed.
 * addCompareDetails keeps at most one rule per type for the type it adds. getCompareDetailsByType
 * returns the first rule of a type in list order.
 */
package dsp.etdmodel.layersinfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dsp.common.TestOptions;
import dsp.common.enums.FlnType;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FileUtils;

public class LayersInfo {

    private final int flnId;
    private final FlnType flnType;
    private final List<LayerInfo> layerInfoList;
    private final List<CompareDetails> compareDetailsList = new ArrayList<>();
    private final boolean blackBoxSupported;

    /**
     * Builds a minimal entry with FlnType.NULL, no layers, black-box support off and exactly one
     * rule.
     */
    public LayersInfo(int flnId, CompareDetails compareDetails) {
        this.flnId = flnId;
        this.flnType = FlnType.NULL;
        this.layerInfoList = new ArrayList<>();
        this.blackBoxSupported = false;
        this.compareDetailsList.add(compareDetails);
    }

    /**
     * Black-box support defaults to true here, unlike the single-rule constructor.
     */
    public LayersInfo(int flnId, FlnType flnType, List<LayerInfo> layerInfoList, List<CompareDetails> compareDetailsList) {
        this.flnId = flnId;
        this.flnType = flnType;
        this.layerInfoList = layerInfoList;
        this.compareDetailsList.addAll(compareDetailsList);
        this.blackBoxSupported = true;
    }
    
    public LayersInfo(int flnId, FlnType flnType, List<LayerInfo> layerInfoList, List<CompareDetails> compareDetailsList, boolean blackBoxSupported) {
        this.flnId = flnId;
        this.flnType = flnType;
        this.layerInfoList = layerInfoList;
        this.compareDetailsList.addAll(compareDetailsList);
        this.blackBoxSupported = blackBoxSupported;
    }

    public int getFlnId() {
        return flnId;
    }

    public FlnType getFlnType() {
        return flnType;
    }

    public List<LayerInfo> getLayerInfoList() {
        return layerInfoList;
    }

    public List<CompareDetails> getCompareDetailsList() {
        return compareDetailsList;
    }

    /**
     * Returns an empty Optional when no rule has this type.
     */
    public Optional<CompareDetails> getCompareDetailsByType(CompareDetails.CompareType compareType) {
        return compareDetailsList.stream().filter(cd -> cd.getCompareType() == compareType).findFirst();
    }
    
    public boolean isBlackBoxSupported() {
        return blackBoxSupported;
    }
    
    /**
     * Removes every rule of the same type before appending, so afterwards this type has exactly
     * one entry, at the end of the list.
     */
    public void addCompareDetails(CompareDetails compareDetails) {
        compareDetailsList.removeIf(cd -> cd.getCompareType() == compareDetails.getCompareType());        
        compareDetailsList.add(compareDetails);
    }
    

    /**
     * Gson writes every non-transient field of this object as pretty-printed JSON. If the file
     * cannot be opened, the error goes to the TestOptions assertion instead of being thrown from
     * here.
     */
    public void toJson(String filePath) throws RuntimeException {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setPrettyPrinting();
        Gson gson = gsonBuilder.create();
        String jsonStr = gson.toJson(this);
        try (PrintWriter out = new PrintWriter(filePath)) {
            out.println(jsonStr);
            out.flush();
        } catch (IOException e) {
            TestOptions.getInstance().assertion(false, e.getMessage());
        }
    }

    /**
     * Reads the whole file as UTF-8 and rebuilds the object with Gson. On a read failure the stack
     * trace is printed and a RuntimeException without a message is thrown.
     */
    public static LayersInfo fromJson(String filePath) throws RuntimeException {
        try {
            File file = new File(filePath);
            String readedStr = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();
            return gson.fromJson(readedStr, LayersInfo.class);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException();
        }
    }
}
