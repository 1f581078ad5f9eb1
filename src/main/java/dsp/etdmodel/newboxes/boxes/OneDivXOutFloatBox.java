/*
 * Models a 1/x box that emits its result as a mantissa tensor and an exponent tensor of the same
 * shape. Inputs are indexed 0 for data and 1 for the LUT, and outputs 0 for the mantissa and 1 for
 * the exponent. The constructor stores the channel index param and derives both outputs at once.
 * calcOutDesc compares the channel index with the input's first SIMD dimension to pick the
 * output's channel and x sizes. toTdboxSg builds the same two-node subgraph as the other
 * float-output boxes and also records the SIMD dimension on the OneDivXOutFloatTdb.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.MantExpUniteTdb;
import dsp.etdmodel.boxes.MantUniteTdb;
import dsp.etdmodel.boxes.OneDivXOutFloatTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBoxMultipleInMultipleOut;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DMinMax;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.etdmodel.newdesc.QInfoType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

public class OneDivXOutFloatBox extends DBoxMultipleInMultipleOut {
    public static String inputPort = "input";
    public static String lutPort = "lut";
    public static String outputMantPort = "output";
    public static String outputExpPort = "outputExp";

    public static String chIdxParam = "chIdx";
    /**
     * Lane count for both outputs; it also multiplies the mantissa min/max list length.
     */
    private final int OUT_SIMD = 16;

    public OneDivXOutFloatBox(String tag, DTensorDesc input, DTensorDesc lut, int chIdx) {
        super(tag);

        setInPort(getInPortName(0), input);
        setInPort(getInPortName(1), lut);
        setParamData(chIdxParam, chIdx);

        // Output ports exist straight after construction; the copy constructor does not call this.
        calcOutDesc();
    }

    @Override
    public OneDivXOutFloatBox copy() {
        return new OneDivXOutFloatBox(this);
    }

    @Override
    public String getInPortName(int i) {
        // Any index other than 0, including out-of-range ones, maps to the LUT port.
        if (i == 0) {
            return inputPort;
        }
        return lutPort;
    }

    @Override
    public String getOutPortName(int i) {
        // Any index other than 0 maps to the exponent output.
        if (i == 0) {
            return outputMantPort;
        }

        return outputExpPort;
    }

    public OneDivXOutFloatBox(OneDivXOutFloatBox other) {
        super(other);
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc inDesc = getPortData(getInPortName(0));

        // MANTISSA
        List<Integer> inShape = new ArrayList<>(inDesc.getShape());
        // The x size is taken from input dimension 1.
        int xDimSize = inShape.get(1);
        int simdIdx = inDesc.getSimdFirstDim();
        int chIdx = getParamData(chIdxParam).getInt();
        int chDimSize;
        // If the channel index is not the SIMD dimension, the channel size is 1 and x is halved
        // with integer division, so 7 becomes 3. Otherwise the channel size is 2 and x stays as
        // is.
        if (simdIdx != chIdx) {
            chDimSize = 1;
            xDimSize /= 2;
        } else {
            chDimSize = 2;
        }

        // The mantissa shape is built from chDimSize and xDimSize only; other input dimensions do
        // not enter it.
        List<Integer> outMantShape = Shape.setByIndexList(
                Arrays.asList(0, 1, 2),
                new Integer[]{chDimSize, xDimSize}).getDimSizes();
        DQinfo outQinfo = calcOutQInfo(outMantShape);
        DMemInfo outMemInfo = calcOutMemInfo(outMantShape);
        DLogicInfo outLogicInfo = calcOutLogicInfo();
        DTensorDesc outMantDesc = new DTensorDesc(outMantShape, outQinfo, outMemInfo, outLogicInfo);

        outMantDesc.getMinMaxTensor();

        // EXP
        List<Integer> outExpShape = new ArrayList<>(outMantShape);
        DQinfo outQInfoExp = calcOutQInfoExp();
        DMemInfo outMemInfoExp = calcOutMemInfoExp(outExpShape);
        // The exponent tensor has one 16-lane SIMD axis on dimension 0 and two-entry zero lists.
        DLogicInfo outLogicInfoExp = new DLogicInfo(List.of(new DSimdAxis(0, OUT_SIMD, OUT_SIMD, OUT_SIMD)), List.of(0, 0), List.of(0, 0));
        DTensorDesc outExpDesc = new DTensorDesc(outExpShape, outQInfoExp, outMemInfoExp, outLogicInfoExp);

        setOutPort(outputMantPort, outMantDesc);
        setOutPort(outputExpPort, outExpDesc);

    }

    /**
     * Only the input's first min/max pair is kept and copied once per output element. For a shape
     * of [2, 5], that gives 2 * 5 * 16 = 160 identical entries.
     */
    private DQinfo calcOutQInfo(List<Integer> outShape) {
        DTensorDesc inDesc = getPortData(getInPortName(0));
        DQinfo outQinfo = new DQinfo(inDesc.getQinfo());
        outQinfo.setType(QInfoType.TIGHT_ML);
        outQinfo.setnBits(16);
        List<DMinMax> origMinMaxList = outQinfo.getMinMaxList();
        List<DMinMax> newMinMaxList = new ArrayList<>();
        int newMinMaxListSize = Calc.vecProduct(outShape) * OUT_SIMD;
        for (int i = 0; i < newMinMaxListSize ; ++i) {
            newMinMaxList.add(new DMinMax(origMinMaxList.get(0).min, origMinMaxList.get(0).max));
        }
        outQinfo.setMinMaxList(newMinMaxList);
        return outQinfo;
    }

    private DMemInfo calcOutMemInfo(List<Integer> outShape) {
        // Allocated memory info is reused; otherwise a fresh L1_SDSPA block gets increments from
        // the dense shape.
        if (getPortData(getOutPortName(0)) == null || getPortData(getOutPortName(0)).getMemInfo() == null || !getPortData(getOutPortName(0)).getMemInfo().isAllocated()) {
            DMemInfo memInfo = new DMemInfo(MemBankNames.L1_SDSPA);
            memInfo.setMemInc(new Shape(outShape).getDimDistances());
            return memInfo;
        } else {
            return getPortData(getOutPortName(0)).getMemInfo();
        }
    }

    private DLogicInfo calcOutLogicInfo() {
        DTensorDesc inDesc = getPortData(getInPortName(0));
        DLogicInfo inLogicInfo = inDesc.getLogicInfo();
        DLogicInfo outLogicInfo = new DLogicInfo(inLogicInfo);

        DSimdAxis simdAxis = outLogicInfo.getSimdAxis().get(0);
        // Only the first SIMD axis is set to 16 lanes; any other axis is left as copied from the
        // input.
        simdAxis.setSimdSize(OUT_SIMD);

        return outLogicInfo;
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

    private DMemInfo calcOutMemInfoExp(List<Integer> outShape) {
        if (getPortData(outputExpPort) == null || getPortData(outputExpPort).getMemInfo() == null || !getPortData(outputExpPort).getMemInfo().isAllocated()) {
            DMemInfo memInfo = new DMemInfo(MemBankNames.L1_SDSPA);
            memInfo.setMemInc(new Shape(outShape).getDimDistances());
            return memInfo;
        } else {
            return getPortData(outputExpPort).getMemInfo();
        }
    }

    @Override
    public Tuple2<NodeGraph, Map<String, Tuple2<Node, String>>> toTdboxSg() {
        TdBox tdBox = super.toTdbox();

        OneDivXOutFloatTdb tdb = new OneDivXOutFloatTdb(tdBox.getTag());
        tdb.setAllPortsAndParams(tdBox);

        NodeGraph subGraph = new NodeGraph();
        subGraph.addNode(tdb);

        EtensorDescriptor uniteOutport = new EtensorDescriptor(tdb.getPortData(outputMantPort).getMant(), tdb.getPortData(outputExpPort).getMant());

        MantUniteTdb mantUniteTdb = new MantUniteTdb("uniteMantMant", uniteOutport, uniteOutport);
        subGraph.addNode(mantUniteTdb);
        // Both edges leave the tdb's single output port, feeding the unite node's mantissa and
        // exponent inputs.
        subGraph.addEdge(tdb, mantUniteTdb, new EdgeInfo(OneDivXOutFloatTdb.outputPort, MantExpUniteTdb.inMantPort));
        subGraph.addEdge(tdb, mantUniteTdb, new EdgeInfo(OneDivXOutFloatTdb.outputPort, MantExpUniteTdb.inExpPort));

        // The two separate outputs are replaced by one output carrying the unite node's
        // mantissa-input data.
        tdb.getOutPortsMapOrig().remove(outputMantPort);
        tdb.getOutPortsMapOrig().remove(outputExpPort);
        tdb.setOutPortData(OneDivXOutFloatTdb.outputPort, mantUniteTdb.getPortData(MantExpUniteTdb.inMantPort));
        // This is set after setAllPortsAndParams so that copying the box's params does not
        // overwrite it. It is the same SIMD dimension that calcOutDesc compared with chIdx.
        tdb.setParamData(OneDivXOutFloatTdb.simdIdxParam, getPortData(inputPort).getSimdFirstDim());

        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        portMap.put(inputPort, new Tuple2<>(tdb, inputPort));
        portMap.put(lutPort, new Tuple2<>(tdb, lutPort));
        // Both external output names resolve to the unite node's one out port.
        portMap.put(outputMantPort, new Tuple2<>(mantUniteTdb, MantExpUniteTdb.outPort));
        portMap.put(outputExpPort, new Tuple2<>(mantUniteTdb, MantExpUniteTdb.outPort));

        return new Tuple2<>(subGraph, portMap);
    }
}
