/*
 * Describes a batch-norm step on a two-axis input whose scale (gamma) and bias (beta) each arrive
 * as a mantissa tensor plus a separate exponent tensor. The constructor registers the five inputs
 * and the relu threshold, pins the four coefficient ports to L1_SDSPA, then derives the output
 * descriptor. calcOutDesc keeps any quantization, memory or logic info already present on the
 * output and fills in only what is unset. toTdboxSg lowers the box into a small graph where two
 * MantExpUniteTdb nodes merge each mantissa/exponent pair and feed a BatchNormTdb. It also returns
 * a port map telling callers which node and port each outer port now maps to.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.BatchNormTdb;
import dsp.etdmodel.boxes.MantExpUniteTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.math.Services;
import dsp.etdmodel.newboxes.api.DBoxMultipleIn1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

public class BatchNormBox extends DBoxMultipleIn1Out {

    public static final String gammaPort = "gamma";
    public static final String betaPort = "beta";
    public static final String gammaExpPort = "gammaExp";
    public static final String betaExpPort = "betaExp";
    public static final String inputPort = "input";

    public static final String reluThr = "reluThr";

    /**
     * Positions in the input shape that calcOutDesc copies into the output shape: position 0
     * becomes output axis 0 and position 1 becomes output axis 1.
     */
    public final int ifmapHWdim = 0;
    public final int ifmapCdim = 1;

    public static final int MAX_CHANNELS = 32;

    public BatchNormBox(String tag, DTensorDesc gammaConst, DTensorDesc betaConst, DTensorDesc gammaExpConst,
                        DTensorDesc betaExpConst, DTensorDesc input, int reluThr) {
        super(tag);
        setInPort(gammaPort, gammaConst);
        setInPort(betaPort, betaConst);
        setInPort(gammaExpPort, gammaExpConst);
        setInPort(betaExpPort, betaExpConst);
        setInPort(inputPort, input);
        setParamData(BatchNormBox.reluThr, reluThr);

        //Set hard coded memory to scales and biases!
        setHardCoddedMemInfo(gammaPort, MemBankNames.L1_SDSPA);
        setHardCoddedMemInfo(gammaExpPort, MemBankNames.L1_SDSPA);
        setHardCoddedMemInfo(betaPort, MemBankNames.L1_SDSPA);
        setHardCoddedMemInfo(betaExpPort, MemBankNames.L1_SDSPA);

        // Runs last because it reads the input port and the output's existing infos, so all ports
        // must already be registered.
        calcOutDesc();
    }

    public BatchNormBox(BatchNormBox a) {
        super(a);
    }

    @Override
    public BatchNormBox copy() {
        return new BatchNormBox(this);
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc inDesc = getPortData(inputPort);

        //Output keeps the HW and channel dimensions of the input.
        List<Integer> out_shape = List.of(inDesc.getShape().get(ifmapHWdim), inDesc.getShape().get(ifmapCdim));

        DQinfo outQinfo = calcOutQInfo();
        DMemInfo outMemInfo = calcOutMemInfo(out_shape);
        DLogicInfo outLogicInfo = calcOutLogicInfo(out_shape);

        DTensorDesc outDesc = new DTensorDesc(out_shape, outQinfo, outMemInfo, outLogicInfo);
        setOutPort(getOutPortName(), outDesc);
    }

    private DQinfo calcOutQInfo() {

        // With no quantization yet, an empty DQinfo is returned and filled later. toTdboxSg reads
        // getMinMaxList().get(0) on both the input and the output, so both must hold at least one
        // min/max entry by then.
        if (!isQinfoSet(this.getOutPortName())) {
            return new DQinfo();
        }

        return getPortData(this.getOutPortName()).getQinfo();
    }

    private DMemInfo calcOutMemInfo(List<Integer> outShape) {
        //Keep the output memory info if already set, otherwise place the output in L2.
        if (!isMemInfoSet(this.getOutPortName())) {
            return new DMemInfo(MemBankNames.L2);
        }

        return getPortData(this.getOutPortName()).getMemInfo();
    }

    private DLogicInfo calcOutLogicInfo(List<Integer> outShape) {

        if (!isLogicInfoSet(this.getOutPortName())) {
            // Output logic info is derived only when the output has none and the input has some;
            // only the input's first SIMD axis is used.
            if (isLogicInfoSet(inputPort)) {
                DLogicInfo inLogicInfo = getPortData(inputPort).getLogicInfo();
                //
                DSimdAxis dSimdAxisIn = inLogicInfo.getSimdAxis().get(0);
                int logicSizeInSimd = getPortData(inputPort).getLogicSize(dSimdAxisIn.axis);
                // Vectors are taken as 32 elements wide; this value is 32 minus the pad that
                // Services.getPadRequired reports for the logical size along the SIMD axis.
                int lastVecNofElements = 32 - Services.getPadRequired(logicSizeInSimd, 32);
                //
                DSimdAxis dSimdAxisOut = new DSimdAxis(dSimdAxisIn.axis, lastVecNofElements, 32,
                                                        outShape.get(dSimdAxisIn.axis));
                //
                DLogicInfo dLogicInfoOut = new DLogicInfo(Arrays.asList(dSimdAxisOut), inLogicInfo.getPrePad(),
                                                          inLogicInfo.getPostPad());
                return dLogicInfoOut;
            }

            // Neither side has logic info, so the output gets an empty one.
            return new DLogicInfo(); //Empty
        }

        return getPortData(this.getOutPortName()).getLogicInfo();
    }

    @Override
    public Tuple2<NodeGraph, Map<String, Tuple2<Node, String>>> toTdboxSg() {
        // super.toTdbox gives a generic TdBox carrying this box's ports and params, which are
        // copied onto the specialised BatchNormTdb.
        TdBox tdBox = super.toTdbox();

        BatchNormTdb tdb = new BatchNormTdb(tdBox.getTag());
        tdb.setAllPortsAndParams(tdBox); //Input and output ports - exists in tdb, and are the same (at this point)

        //set param : ifmap exp
        int ifmapExp = (int) Calc.log2(getPortData(BatchNormBox.inputPort).getQinfo().getMinMaxList().get(0).max);
        // The exponent is log2 of the first max in the input's min/max list; the int cast drops
        // any fraction.
        tdb.setParamData("ifmapExp", ifmapExp);
        //set param : ofmap exp
        int ofmapExp = (int) Calc.log2(getPortData(this.getOutPortName()).getQinfo().getMinMaxList().get(0).max);
        tdb.setParamData("ofmapExp", ofmapExp);

        //create subgraph:
        NodeGraph g = new NodeGraph();
        g.addNode(tdb);

        MantExpUniteTdb mantExpUniteGammaTdb = new MantExpUniteTdb("unitegamma", tdb.getPortData(BatchNormBox.gammaPort),
                                                                   tdb.getPortData(BatchNormBox.gammaExpPort));
        g.addNode(mantExpUniteGammaTdb);

        // Connects the merged gamma from the unite node to the tdb's "gamma" input; beta is wired
        // the same way below.
        g.addEdge(mantExpUniteGammaTdb, tdb, new EdgeInfo(MantExpUniteTdb.outPort, "gamma"));

        MantExpUniteTdb mantExpUniteBetaTdb = new MantExpUniteTdb("unitebeta", tdb.getPortData(BatchNormBox.betaPort),
                                                                  tdb.getPortData(BatchNormBox.betaExpPort));
        g.addNode(mantExpUniteBetaTdb);
        g.addEdge(mantExpUniteBetaTdb, tdb, new EdgeInfo(MantExpUniteTdb.outPort, "beta"));

        //remove extra ports
        tdb.getInPortsMapOrig().remove("gamma");
        // The four separate mantissa and exponent ports are dropped from tdb because the unite
        // nodes now consume them.
        tdb.getInPortsMapOrig().remove("gammaExp");
        tdb.getInPortsMapOrig().remove("beta");
        tdb.getInPortsMapOrig().remove("betaExp");

        // gamma and beta are re-added, holding the merged descriptors from the unite nodes, so tdb
        // sees one input per coefficient.
        tdb.setInPortData("gamma", mantExpUniteGammaTdb.getPortData(MantExpUniteTdb.outPort));
        tdb.setInPortData("beta", mantExpUniteBetaTdb.getPortData(MantExpUniteTdb.outPort));

        // Maps each outer port name to the subgraph node and port that receives it. The exponent
        // ports route to the unite nodes' exponent inputs, and the LinkedHashMap keeps the
        // insertion order.
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<String, Tuple2<Node, String>>();
        portMap.put("gamma", new Tuple2<>(mantExpUniteGammaTdb, MantExpUniteTdb.inMantPort));
        portMap.put("gammaExp", new Tuple2<>(mantExpUniteGammaTdb, MantExpUniteTdb.inExpPort));

        portMap.put("beta", new Tuple2<>(mantExpUniteBetaTdb, MantExpUniteTdb.inMantPort));
        portMap.put("betaExp", new Tuple2<>(mantExpUniteBetaTdb, MantExpUniteTdb.inExpPort));

        portMap.put("input", new Tuple2<>(tdb, "input"));
        portMap.put(getOutPortName(), new Tuple2<>(tdb, "output"));

        return new Tuple2<>(g, portMap);
    }
}
