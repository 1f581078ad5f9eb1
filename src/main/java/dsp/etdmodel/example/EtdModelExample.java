/*
 * Builds a tiny network of four boxes (input, relu, output and a constant of weights), turns each
 * box into a subgraph, and joins them into one NodeGraph. It links the subgraphs by port and wraps
 * the graph in an FLN, whose descriptor carries the constant's descriptor. It then registers the
 * FLN in an NwModel inside an EtdModel, and writes the FLN file, the constant's data and the model
 * JSON under OUTDIR, in that order. Last, it reads the model back from that JSON and prints each
 * node's etd params, every file written with its size, and whether the constant survived
 * unchanged.
 */
package dsp.etdmodel.example;

import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.Tensor;
import dsp.common.Tuple2;
import dsp.common.chip.ChipSettings;
import dsp.common.chip.HwDescName;
import dsp.common.enums.FlnType;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.EtdModel;
import dsp.etdmodel.general.FlnSingle;
import dsp.etdmodel.general.FlnSingleDesc;
import dsp.etdmodel.general.NodeDependencies;
import dsp.etdmodel.general.NwModel;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.boxes.ConstBox;
import dsp.etdmodel.newboxes.boxes.EndBox;
import dsp.etdmodel.newboxes.boxes.ReluBox;
import dsp.etdmodel.newboxes.boxes.StartBox;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DMinMax;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.logic.NetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

/**
 * Does the caller's part (the compiler front end's) for a tiny network, input -> relu -> output
 * plus one constant, and reads back what the library wrote. Usage: EtdModelExample OUTDIR.
 */
public class EtdModelExample {

    /**
     * Used as the FLN's id and as the third FlnSingleDesc argument; it also keys the FLN file path
     * and the constant's data.
     */
    private static final int FLN_ID = 0;
    private static final String ETD_MODEL_FILE_NAME = "etdModel.json";

    /** An 8-bit tensor of 2 vectors of 32 lanes (SIMD axis 0), in L2 at the given vector address. */
    private static DTensorDesc l2Desc(int vectorAddress) {
        DQinfo qinfo = new DQinfo(new ArrayList<>(Arrays.asList(new DMinMax(-4, 4))), new ArrayList<>(), 8, false);
        DMemInfo memInfo = new DMemInfo(true, MemBankNames.L2, Arrays.asList(1, 1), vectorAddress);
        DLogicInfo logicInfo = new DLogicInfo(new ArrayList<>(Arrays.asList(new DSimdAxis(0, 32, 32, 1))),
                Arrays.asList(0, 0), Arrays.asList(0, 0));
        return new DTensorDesc(Arrays.asList(1, 2), qinfo, memInfo, logicInfo);
    }

    public static void main(String[] args) {
        // Made absolute so that printFiles can cut this exact prefix off each file path.
        String outDir = new File(args[0]).getAbsolutePath();
        new File(outDir).mkdirs();
        // L2 static data starts at L2_BYTE_SIZE, so L2 vector addresses start at L2_BYTE_SIZE / 32.
        int firstVector = ChipSettings.L2_BYTE_SIZE / 32;

        // New-backend boxes and their descriptors.
        StartBox input = new StartBox("input", l2Desc(firstVector + 10));
        ReluBox relu = new ReluBox("relu", input.getPortData(StartBox.outPort), 127, 1, 0, 0, "relu", 0, true);
        // Input takes vectors firstVector + 10 and + 11, and the weights take firstVector and + 1.
        // The relu output starts 10 vectors past the input, so none of the three regions overlap.
        relu.getOutPortData().setMemInfo(new DMemInfo(true, MemBankNames.L2, Arrays.asList(1, 1), firstVector + 20));
        relu.calcOutDesc();
        EndBox output = new EndBox("output", relu.getOutPortData());
        // 64 values fill the 2 vectors of 32 lanes that l2Desc describes. Values run from -32 to
        // 31, inside the signed 8-bit range.
        int[] constValues = new int[64];
        for (int idx = 0; idx < constValues.length; idx++) {
            constValues[idx] = idx - 32;
        }
        ConstBox weights = new ConstBox("weights", l2Desc(firstVector), constValues);

        // TdBox subgraphs joined into one graph, then the FLN.
        NodeGraph graph = new NodeGraph();
        // Box tag to that box's port map, taken from its subgraph; the links below look up both
        // ends here.
        Map<String, Map<String, Tuple2<Node, String>>> ports = new LinkedHashMap<>();
        for (DBox box : Arrays.<DBox>asList(input, relu, output, weights)) {
            Tuple2<NodeGraph, Map<String, Tuple2<Node, String>>> subGraph = box.toTdboxSg();
            // nodes() returns a raw List, hence Object and the cast; addNode skips a node already
            // present by identity.
            for (Object node : subGraph.first.nodes()) {
                graph.addNode((Node) node);
            }
            ports.put(box.getTag(), subGraph.second);
        }
        // Only input, relu and output are chained; the weights node stays without edges and is
        // reached through constDescs instead.
        link(graph, ports.get("input").get(StartBox.outPort), ports.get("relu").get(relu.getInPortName(0)));
        link(graph, ports.get("relu").get(relu.getOutPortName(0)), ports.get("output").get(EndBox.inPort));
        // The node behind the constant's out port is its TdBox, which holds the descriptor the FLN
        // description needs.
        TdBox weightsTdb = (TdBox) ports.get("weights").get(ConstBox.outPort).first;
        EtensorDescriptor weightsDesc = weightsTdb.getPortData(ConstBox.outPort);
        // The exponent is placed by the caller: vector 0 of the virtual static data.
        weightsDesc.getExp().setBase(0);
        Map<String, EtensorDescriptor> constDescs = new LinkedHashMap<>();
        constDescs.put("weights", weightsDesc);
        // Every map but the const map is left empty.
        FlnSingleDesc flnDesc = new FlnSingleDesc(FLN_ID, FlnType.NULL, FLN_ID, new LinkedHashMap<>(),
                new LinkedHashMap<>(), new LinkedHashMap<>(), new LinkedHashMap<>(), constDescs,
                new LinkedHashMap<>(), true, true);
        FlnSingle fln = new FlnSingle(flnDesc, graph, new LinkedHashMap<String, NodeDependencies>());

        // The model folder, the FLN, the constant's data and the model JSON.
        EtdModel etdModel = new EtdModel(outDir, HwDescName.CARACAL, ChipSettings.L2_BYTE_SIZE);
        NwModel nwModel = new NwModel(outDir, new NetworkInfo(), ChipSettings.L2_BYTE_SIZE, 0);
        nwModel.addFln(flnDesc);
        etdModel.addNwModel(nwModel);
        fln.toJson(nwModel.getFlnSinglePath(FLN_ID));
        // Mantissas are the same 64 values as the ConstBox. The exponent tensor is all zeros,
        // since a new int array starts zeroed.
        Tensor mant = new Tensor(weightsDesc.getMant().getScalarShape(), constValues, 8);
        Tensor exp = new Tensor(weightsDesc.getExp().getScalarShape(),
                new int[weightsDesc.getExp().getScalarShape().getTotalSize()], 8);
        nwModel.setConstData(FLN_ID, fln.getTdBoxByTag("weights"), new Etensor(mant, exp));
        etdModel.toJson(outDir, ETD_MODEL_FILE_NAME);

        // Read it all back.
        EtdModel readModel = EtdModel.fromJson(new File(outDir, ETD_MODEL_FILE_NAME).getPath());
        // The model holds the one NwModel added above, so index 0 is it.
        NwModel readNwModel = readModel.getNwModelList().get(0);
        FlnSingle readFln = readNwModel.readFlnSingle(FLN_ID);
        System.out.println("FLN " + readFln.getFlnId() + " nodes:");
        for (TdBox tdBox : readFln.getNodes()) {
            // getParamData gives null for a missing key, which prints as "null".
            Param<?> etdId = tdBox.getParamData(FlnSingle.etdIdName);
            Param<?> etdCnt = tdBox.getParamData(FlnSingle.etdCntName);
            System.out.println("  " + tdBox.getTag() + " " + tdBox.getNodeType() + " etdId=" + etdId
                    + " etdCnt=" + etdCnt);
        }
        System.out.println("Files:");
        printFiles(new File(outDir), outDir);
        Etensor readConst = readNwModel.getConstData(FLN_ID, "weights");
        System.out.println("Constant weights: " + Arrays.toString(readConst.getMant().getData()));
        // Compares the mantissas read back with constValues element by element.
        System.out.println("Read back equal to written: "
                + Arrays.equals(constValues, readConst.getMant().getData()));
    }

    /**
     * Each call creates a new EdgeInfo, and NodeGraph tells edges apart by identity. So linking
     * the same ports twice would add two parallel edges.
     */
    private static void link(NodeGraph graph, Tuple2<Node, String> src, Tuple2<Node, String> dst) {
        graph.addEdge(src.first, dst.first, new EdgeInfo(src.second, dst.second));
    }

    private static void printFiles(File dir, String root) {
        File[] files = dir.listFiles();
        // Sorting gives a stable listing order.
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                printFiles(file, root);
            } else {
                // Drops the root path and the separator after it, e.g. OUTDIR/etdModel.json prints
                // as etdModel.json.
                System.out.println("  " + file.getPath().substring(root.length() + 1) + " (" + file.length()
                        + " bytes)");
            }
        }
    }
}
