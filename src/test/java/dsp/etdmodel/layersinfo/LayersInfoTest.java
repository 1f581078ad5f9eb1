/*
 * Tests the layer-info and threshold models and their JSON files. A LayersInfoModel holds
 * networks, each network holds per-fln LayersInfo with their layers and params, and each level
 * carries CompareDetails rules. Round trips check that order, params, tensor descriptions and
 * rules survive. ThresholdsMapByNw maps a network name to its rules, through a file or a string.
 * The last test traces how LSB_MAX picks a max error from its special ranges.
 */
package dsp.etdmodel.layersinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.Gson;

import dsp.common.Param;
import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.etdmodel.layersinfo.CompareDetails.CompareType;
import dsp.etdmodel.layersinfo.CompareDetails.MaxErrorInBitsSpecialRange;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LayersInfoTest {

    /**
     * From the asserts, the arguments are (low, high, maxError): value 0.7 falls in both ranges, 2
     * only in the second, 0 only in the first.
     */
    private static final List<MaxErrorInBitsSpecialRange> RANGES = Arrays.asList(
            new MaxErrorInBitsSpecialRange(0, 1, 2), new MaxErrorInBitsSpecialRange(0.5, 2, 3));

    @Test
    void layersInfoModelFileKeepsNetworksLayersParamsAndRules(@TempDir Path dir) {
        // Tensor descriptions reach the library as JSON from the front end.
        TensorDescFlp input = new Gson().fromJson(
                "{\"shape\":[2,3],\"ml\":[4.0],\"nBits\":8,\"unsigned\":true}", TensorDescFlp.class);
        TensorDescFlp output = new Gson().fromJson("{\"shape\":[6],\"ml\":[2.0],\"nBits\":16}", TensorDescFlp.class);
        Map<String, Param> params = new LinkedHashMap<>();
        // The three params cover an int, a string and a list of ints, and each one's type must
        // survive the JSON.
        params.put("alpha", new Param(5));
        params.put("funcName", new Param("relu"));
        params.put("pads", new Param(new ArrayList<>(Arrays.asList(1, 0, 2))));
        LayerInfo layer = new LayerInfo("Relu", Map.of("in", input), Map.of("out", output), params);
        LayersInfo fln = new LayersInfo(1, FlnType.NMS, new ArrayList<>(Arrays.asList(layer)),
                Arrays.asList(new CompareDetails(CompareType.COSINE_SIMILARITY, 0.99),
                        new CompareDetails(CompareType.LSB_MAX, 1.5, RANGES)));
        NwLayersInfo nw0 = new NwLayersInfo(0, Arrays.asList(new CompareDetails(CompareType.LSB_MAX, 2)));
        nw0.addFlnLayersInfo(fln);
        NwLayersInfo nw5 = new NwLayersInfo(5, Arrays.asList(new CompareDetails(CompareType.NORM_RATIO, 0.1)));
        // The short constructor takes only a fln id and one rule; its FlnType reads back as NULL.
        nw5.addFlnLayersInfo(new LayersInfo(2, new CompareDetails(CompareType.NMS, 0.5)));
        LayersInfoModel model = new LayersInfoModel();
        model.addNwLayersInfo(nw0);
        model.addNwLayersInfo(nw5);

        model.toJson(dir.toString(), LayersInfoModel.LAYERS_INFO_MODEL_FILE_NAME);
        LayersInfoModel read = LayersInfoModel.fromJson(
                dir.resolve(LayersInfoModel.LAYERS_INFO_MODEL_FILE_NAME).toString());

        // Networks keep their insertion order, so index 1 is network 5.
        assertEquals(5, read.getNwLayersInfoByIndex(1).getNetworkId());
        LayersInfo readFln = read.getNwLayersInfoByNetworkId(0).getLayersInfoByFln(1);
        assertEquals(FlnType.NMS, readFln.getFlnType());
        // The fln was built without a black-box flag and reads back as supported.
        assertEquals(true, readFln.isBlackBoxSupported());
        LayerInfo readLayer = readFln.getLayerInfoList().get(0);
        assertEquals("Relu", readLayer.getType());
        assertEquals(5, readLayer.getParam("alpha").getInt());
        assertEquals("relu", readLayer.getParam("funcName").toString());
        assertEquals(Arrays.asList(1, 0, 2), readLayer.getParam("pads").getIntList());
        assertEquals(Arrays.asList(2, 3), readLayer.getInput("in").getShape());
        // With a single ml value, any index, here 5, returns 4.0.
        assertEquals(4.0, readLayer.getInput("in").getMl(5));
        assertEquals(true, readLayer.getInput("in").getUnsigned());
        assertEquals(16, readLayer.getOutput("out").getNBits());
        assertEquals(0.99, readFln.getCompareDetailsByType(CompareType.COSINE_SIMILARITY).get().getCoSimThreshold());
        // 0.7 lies in both ranges, and the larger maxError, 3, wins over threshold 1.5.
        assertEquals(3, readFln.getCompareDetailsByType(CompareType.LSB_MAX).get().getMaxErrorInBitsForValue(0.7));
        // Rules set on a network are kept separately from those of its flns.
        assertEquals(2, read.getNwLayersInfoByIndex(0).getCompareDetailsByType(CompareType.LSB_MAX).get()
                .getThresholdByCompareType());
        LayersInfo minimal = read.getNwLayersInfoByNetworkId(5).getLayersInfoByFln(2);
        assertEquals(FlnType.NULL, minimal.getFlnType());
        assertEquals(0.5, minimal.getCompareDetailsByType(CompareType.NMS).get().getNMSThreshold());
    }

    @Test
    void thresholdsFileAndStringKeepTheMap(@TempDir Path dir) {
        Map<String, List<CompareDetails>> map = new LinkedHashMap<>();
        map.put(ThresholdsMapByNw.DEFAULT_NAME, Arrays.asList(new CompareDetails(CompareType.LSB_MAX, 2)));
        map.put("net1", Arrays.asList(new CompareDetails(CompareType.NORM_RATIO, 0.05),
                new CompareDetails(CompareType.LSB_MAX, 1, RANGES)));
        // The folder "sub" does not exist yet, so toJson must create the parent folders of the
        // path.
        String path = dir.resolve("sub").resolve("thresholds.json").toString();
        new ThresholdsMapByNw(map).toJson(path);

        ThresholdsMapByNw read = ThresholdsMapByNw.fromJson(path);
        // The key order of the LinkedHashMap comes back unchanged.
        assertEquals(Arrays.asList(ThresholdsMapByNw.DEFAULT_NAME, "net1"), new ArrayList<>(read.thresholdMap.keySet()));
        assertEquals(0.05, read.thresholdMap.get("net1").get(0).getNormRatioThreshold());
        // 5 lies outside both ranges and falls back to the threshold 1; 0.2 lies only in the first
        // range, giving 2.
        assertEquals(1, read.thresholdMap.get("net1").get(1).getMaxErrorInBitsForValue(5));
        assertEquals(2, read.thresholdMap.get("net1").get(1).getMaxErrorInBitsForValue(0.2));

        // The JSON Gson makes of the read map parses again through fromJsonString.
        ThresholdsMapByNw fromString = ThresholdsMapByNw.fromJsonString(new Gson().toJson(read));
        assertEquals(2, fromString.thresholdMap.get(ThresholdsMapByNw.DEFAULT_NAME).get(0).getMaxErrorInBitsThreshold());
    }

    @Test
    void compareRulesPickRangesAndRejectOtherTypes() {
        CompareDetails lsb = new CompareDetails(CompareType.LSB_MAX, 1.5, RANGES);
        // Inclusive bounds; the largest maxError of the matching ranges wins.
        assertEquals(3, lsb.getMaxErrorInBitsForValue(0.7));
        // 2 equals the second range's high bound, so bounds are inclusive.
        assertEquals(3, lsb.getMaxErrorInBitsForValue(2));
        assertEquals(2, lsb.getMaxErrorInBitsForValue(0));
        assertEquals(1.5, lsb.getMaxErrorInBitsForValue(5));
        // A matching range below the threshold still wins over the threshold.
        CompareDetails low = new CompareDetails(CompareType.LSB_MAX, 4,
                Arrays.asList(new MaxErrorInBitsSpecialRange(-1, 1, 0.5)));
        assertEquals(0.5, low.getMaxErrorInBitsForValue(0));

        CompareDetails cosine = new CompareDetails(CompareType.COSINE_SIMILARITY, 0.9);
        assertEquals(0.9, cosine.getThresholdByCompareType());
        // A cosine rule has no bits threshold and reports 0, and asking it for a per-value max
        // error throws.
        assertEquals(0, cosine.getMaxErrorInBitsThreshold());
        assertThrows(UnsupportedOperationException.class, () -> cosine.getMaxErrorInBitsForValue(1));
        // Special ranges given to an NMS rule are rejected in the constructor.
        assertThrows(IllegalArgumentException.class, () -> new CompareDetails(CompareType.NMS, 1, RANGES));

        LayersInfo fln = new LayersInfo(0, cosine);
        // A second rule of a type already present replaces the first rather than being added, so
        // the list stays at one entry.
        fln.addCompareDetails(new CompareDetails(CompareType.COSINE_SIMILARITY, 0.5));
        assertEquals(1, fln.getCompareDetailsList().size());
        assertEquals(0.5, fln.getCompareDetailsByType(CompareType.COSINE_SIMILARITY).get().getCoSimThreshold());
    }
}
