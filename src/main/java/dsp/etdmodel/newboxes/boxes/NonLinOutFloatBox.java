/*
 * Builds a nonlinear box that emits its result as separate mantissa and exponent tensors, both
 * with the same shape. The constructor registers the input and LUT ports, pins the LUT to
 * L1_SDSPA, stores epsilon, and derives both outputs at once. calcOutDesc repacks the input from 8
 * SIMD lanes to 16, collapsing dimension 1. toTdboxSg expands the box into a two-node subgraph, a
 * NonLinOutFloatTdb feeding a MantUniteTdb, and returns a port map that routes both external
 * outputs through the unite node.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.MantExpUniteTdb;
import dsp.etdmodel.boxes.MantUniteTdb;
import dsp.etdmodel.boxes.NonLinOutFloatTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DMinMax;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.etdmodel.newdesc.QInfoType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

public class NonLinOutFloatBox extends DBox {

    public static String inputPort = "input";
    public static String lutPort = "lut";
    public static String outputMantPort = "output";
    public static String outputExpPort = "outputExp";

    private static String epsilonParam = "epsilon";

    /**
     * Input data arrives in 8-lane SIMD groups and output is packed 16 lanes wide; HW_DIM and
     * GROUP_DIM index the input shape.
     */
    private final int INPUT_SIMD = 8;
    private final int OUTPUT_SIMD = 16;
    private final int HW_DIM = 0;
    private final int GROUP_DIM = 2;

    public NonLinOutFloatBox(String tag, DTensorDesc input, DTensorDesc lut, int epsilon) {
        super(tag);

        setInPort(inputPort, input);
        setInPort(lutPort, lut);
        setHardCoddedMemInfo(lutPort, MemBankNames.L1_SDSPA);
        setParamData(epsilonParam, epsilon);

        // Output ports exist straight after construction; the copy constructor does not call this.
        calcOutDesc();
    }

    public NonLinOutFloatBox(NonLinOutFloatBox other) {
        super(other);
    }

    @Override
    public NonLinOutFloatBox copy() {
        return new NonLinOutFloatBox(this);
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc inDesc = getPortData(inputPort);

        // MANTISSA
        List<Integer> outMantShape = List.of((int) Math.ceil(inDesc.getShape().get(HW_DIM) * INPUT_SIMD / (double) OUTPUT_SIMD), 1, inDesc.getShape().get(GROUP_DIM));
        DQinfo outQInfoMant = calcOutQInfoMant(inDesc);
        DMemInfo outMemInfoMant = calcOutMemInfoMant(outMantShape);
        DLogicInfo outLogicInfoMant = calcOutLogicInfoMant(inDesc);
        DTensorDesc outMantDesc = new DTensorDesc(outMantShape, outQInfoMant, outMemInfoMant, outLogicInfoMant);

        // EXP
        List<Integer> outExpShape = new ArrayList<>(outMantShape);
        DQinfo outQInfoExp = calcOutQInfoExp();
        DMemInfo outMemInfoExp = calcOutMemInfoExp(outExpShape);
        // The exponent tensor has one 16-lane SIMD axis on dimension 0, and two three-entry zero
        // lists that match its rank of 3.
        DLogicInfo outLogicInfoExp = new DLogicInfo(List.of(new DSimdAxis(0, OUTPUT_SIMD, OUTPUT_SIMD, OUTPUT_SIMD)), List.of(0, 0, 0), List.of(0, 0, 0));
        DTensorDesc outExpDesc = new DTensorDesc(outExpShape, outQInfoExp, outMemInfoExp, outLogicInfoExp);

        setOutPort(outputMantPort, outMantDesc);
        setOutPort(outputExpPort, outExpDesc);
    }

    private DQinfo calcOutQInfoMant(DTensorDesc inDesc) {
        DQinfo outQinfo = new DQinfo(inDesc.getQinfo());
        // The mantissa keeps the input's min/max ranges but is widened to 16 bits with TIGHT_ML
        // type.
        outQinfo.setnBits(16);
        outQinfo.setType(QInfoType.TIGHT_ML);
        return outQinfo;
    }

    private DQinfo calcOutQInfoExp() {
        final int numOfBits = 16;
        // The exponent range is plus or minus 2^15, that is -32768 to 32768, with 16 bits.
        double ml = Math.pow(2., (numOfBits - 1));
        DMinMax nativeMl = new DMinMax(-ml, ml);
        DQinfo outQinfo = new DQinfo(List.of(nativeMl), new ArrayList<>(), numOfBits, false);
        outQinfo.setType(QInfoType.TIGHT_ML);
        return outQinfo;
    }

    private DMemInfo calcOutMemInfoMant(List<Integer> outShape) {
        // Memory info that is already allocated is reused. Otherwise a fresh L1_SDSPA block is
        // made, with increments taken from the dense output shape's dimension distances.
        if (getPortData(outputMantPort) == null || getPortData(outputMantPort).getMemInfo() == null || !getPortData(outputMantPort).getMemInfo().isAllocated()) {
            DMemInfo memInfo = new DMemInfo(MemBankNames.L1_SDSPA);
            memInfo.setMemInc(new Shape(outShape).getDimDistances());
            return memInfo;
        } else {
            return getPortData(outputMantPort).getMemInfo();
        }
    }

    private DMemInfo calcOutMemInfoExp(List<Integer> outShape) {
        if (getPortData(outputExpPort) == null || getPortData(outputExpPort).getMemInfo() == null || !getPortData(outputExpPort).getMemInfo().isAllocated()) {
            DMemInfo memInfo = new DMemInfo(MemBankNames.L1_SDSPA);
            memInfo.setMemInc(new Shape(outShape).getDimDistances());
            return memInfo;
        } else {
            return getPortData(outputExpPort).getMemInfo();
        }
    }

    private DLogicInfo calcOutLogicInfoMant(DTensorDesc inDesc) {
        // The assert fires only when assertions are enabled; with several SIMD axes only the
        // behaviour of updateSimdAxisOnSimdSizeChange decides the result.
        assert inDesc.getLogicInfo().getSimdAxis().size() == 1 : "need to add support for multiple simd axes";
        DLogicInfo outLogicInfo = new DLogicInfo(inDesc.getLogicInfo());
        // The SIMD axis is resized to 16 lanes, given the input's size on its first SIMD
        // dimension.
        outLogicInfo.updateSimdAxisOnSimdSizeChange(OUTPUT_SIMD, inDesc.getShape().get(inDesc.getSimdFirstDim()));

        return outLogicInfo;
    }

    @Override
    public Tuple2<NodeGraph, Map<String, Tuple2<Node, String>>> toTdboxSg() {
        TdBox tdBox = super.toTdbox();

        NonLinOutFloatTdb tdb = new NonLinOutFloatTdb(tdBox.getTag());
        tdb.setAllPortsAndParams(tdBox);

        // The input exponent is the truncated log2 of the input's first max; for example, 64 gives
        // 6.
        int inExp = (int) Calc.log2(getPortData(inputPort).getQinfo().getMinMaxList().get(0).max);
        tdb.setParamData(NonLinOutFloatTdb.inputExpParam, inExp);

        NodeGraph subGraph = new NodeGraph();
        subGraph.addNode(tdb);

        // One descriptor built from the mantissa parts of both outputs serves as both input and
        // output descriptor of the unite node.
        EtensorDescriptor uniteNonLinOutport = new EtensorDescriptor(tdb.getPortData(outputMantPort).getMant(), tdb.getPortData(outputExpPort).getMant());

        MantUniteTdb mantUniteTdb = new MantUniteTdb("uniteMantMant", uniteNonLinOutport, uniteNonLinOutport);
        subGraph.addNode(mantUniteTdb);
        // Both edges leave the tdb's single output port, one into the unite node's mantissa input
        // and one into its exponent input.
        subGraph.addEdge(tdb, mantUniteTdb, new EdgeInfo(NonLinOutFloatTdb.outputPort, MantExpUniteTdb.inMantPort));
        subGraph.addEdge(tdb, mantUniteTdb, new EdgeInfo(NonLinOutFloatTdb.outputPort, MantExpUniteTdb.inExpPort));

        // The two separate output entries are dropped and replaced by one output carrying the
        // unite node's mantissa-input data, so the tdb exposes one output port.
        tdb.getOutPortsMapOrig().remove(outputMantPort);
        tdb.getOutPortsMapOrig().remove(outputExpPort);
        tdb.setOutPortData(NonLinOutFloatTdb.outputPort, mantUniteTdb.getPortData(MantExpUniteTdb.inMantPort));

        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        portMap.put(inputPort, new Tuple2<>(tdb, inputPort));
        portMap.put(lutPort, new Tuple2<>(tdb, lutPort));
        // Both external output names resolve to the unite node's one out port.
        portMap.put(outputMantPort, new Tuple2<>(mantUniteTdb, MantExpUniteTdb.outPort));
        portMap.put(outputExpPort, new Tuple2<>(mantUniteTdb, MantExpUniteTdb.outPort));

        return new Tuple2<>(subGraph, portMap);
    }
}
