/*
 * Describes a box with a 2-D input Y and an input X split into mantissa and exponent tensors.
 * calcOutDesc takes the output shape from Y and the channel index, and takes quantization, memory
 * and simd layout from X, keeping any output qinfo or allocated memory already present. toTdboxSg
 * recomputes that descriptor, then expands the box into a small graph where a MantUniteTdb joins
 * X's mantissa and exponent into the single X input of a YMultXTdb. It returns that graph together
 * with a map from this box's port names to the inner node ports.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.MantExpUniteTdb;
import dsp.etdmodel.boxes.MantUniteTdb;
import dsp.etdmodel.boxes.YMultXTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBoxMultipleIn1Out;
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

public class YMultXBox extends DBoxMultipleIn1Out {

  public static String inputXPort = "inputX";
  public static String inputXExpPort = "inputXExp";
  public static String inputYPort = "inputY";

  public static String outputPort     = "output";
  public static String chIdxParam = "chIdx";

  /**
   * This simd size is written into the output's first simd axis whatever the input's simd size is.
   */
  private final int OUT_SIMD = 32;

  public YMultXBox(String tag, DTensorDesc inputX, DTensorDesc inputXExp,
                   DTensorDesc inputY, int chIdx) {
    super(tag);
    setInPort(inputXPort, inputX);
    setInPort(inputXExpPort, inputXExp);
    setInPort(inputYPort, inputY);

    setParamData(chIdxParam, chIdx);
    calcOutDesc();
  }

  @Override
  public YMultXBox copy() {
    return new YMultXBox(this);
  }

  public YMultXBox(YMultXBox other) {
    super(other);
  }

  @Override
  public void calcOutDesc() {
    DTensorDesc inDesc = getPortData(inputYPort);

    int chIdx = getParamData(chIdxParam).getInt();
    // Y is treated as 2-D with chIdx 0 or 1, so 1 - chIdx selects the other dimension.
    int xDimSize = inDesc.getShape().get(1 - chIdx);
    int chDimSize = inDesc.getShape().get(chIdx);

    int simdIdx = inDesc.getSimdFirstDim();

    List<Integer> outMantDims = new ArrayList<>();

    //the dimension that is not the channel one is halved, unless the channel dimension is the simd one
    if (simdIdx != chIdx) {
      xDimSize /= 2;
    } else {
      chDimSize /= 2;
    }

    // Each size stays in its own position: Y [64, 128] with chIdx 0 and simd dim 1 gives [64, 64],
    // and with simd dim 0 gives [32, 128].
    if (chIdx == 0) {
      outMantDims.add(chDimSize);
      outMantDims.add(xDimSize);
    } else {
      outMantDims.add(xDimSize);
      outMantDims.add(chDimSize);
    }

    List<Integer> outShape = new ArrayList<>(outMantDims);
    DQinfo outQinfo = calcOutQInfo();
    DMemInfo outMemInfo = calcOutMemInfo();
    DLogicInfo outLogicInfo = calcOutLogicInfo();
    DTensorDesc outDesc = new DTensorDesc(outShape, outQinfo, outMemInfo, outLogicInfo);
    setOutPort(getOutPortName(), outDesc);
  }

  private DQinfo calcOutQInfo() {
    DTensorDesc inDesc = getPortData(inputXPort);
    //keep an already populated output qinfo
    if (getPortData(getOutPortName()) != null && !getPortData(getOutPortName()).getQinfo().getMinMaxList().isEmpty()) {
      return getPortData(getOutPortName()).getQinfo();
    }
    // Otherwise a fresh 8-bit REGULAR qinfo with empty ranges, empty axes and unset signedness is
    // built from X's. The ranges must be filled in before toTdboxSg, which reads the first one.
    DQinfo outQinfo = new DQinfo(inDesc.getQinfo());
    outQinfo.setUnsigned(null);
    outQinfo.setMinMaxList(Arrays.asList());
    outQinfo.setnBits(8);
    outQinfo.setAxes(Arrays.asList());
    outQinfo.setType(QInfoType.REGULAR);
    return outQinfo;
  }

  private DMemInfo calcOutMemInfo() {
    if (getPortData(getOutPortName()) != null && getPortData(getOutPortName()).getMemInfo() != null &&
        getPortData(getOutPortName()).getMemInfo().isAllocated()) {
      return getPortData(getOutPortName()).getMemInfo();

    } else {
      // An unallocated output defaults to the L2 bank, while an allocated one is kept so
      // recomputing preserves its placement.
      return new DMemInfo(MemBankNames.L2);
    }
  }

  private DLogicInfo calcOutLogicInfo() {
    DTensorDesc inDesc = getPortData(inputXPort);

    DLogicInfo inLogicInfo = inDesc.getLogicInfo();
    DLogicInfo outLogicInfo = new DLogicInfo(inLogicInfo);
    // Only the first simd axis is resized, and any other axes stay as copied from X.
    DSimdAxis simdAxis = outLogicInfo.getSimdAxis().get(0); //TODO: deal with multiple axes
    simdAxis.setSimdSize(OUT_SIMD);

    return outLogicInfo;

  }

  @Override
  public Tuple2<NodeGraph, Map<String, Tuple2<Node, String>>> toTdboxSg() {
    // Recomputed first so the tdb copies the current port descriptors.
    calcOutDesc();
    TdBox tdBox = super.toTdbox();
    YMultXTdb tdb = new YMultXTdb(tdBox.getTag());
    tdb.setAllPortsAndParams(tdBox);
    NodeGraph subGraph = new NodeGraph();
    subGraph.addNode(tdb);
    //mantissa and exponent inputs are merged into a single input of the tdb
    EtensorDescriptor mantDesc = new EtensorDescriptor(tdb.getPortData(inputXPort).getMant(),
        tdb.getPortData(inputXExpPort).getMant());
    MantUniteTdb mantUniteTdb = new MantUniteTdb("uniteMant", mantDesc, mantDesc);
    subGraph.addNode(mantUniteTdb);
    subGraph.addEdge(mantUniteTdb, tdb, new EdgeInfo(MantUniteTdb.outPort, YMultXTdb.inputXPort));
    // The tdb's separate X mantissa and exponent ports are removed and replaced by the united
    // input, so the MantUniteTdb feeds a single X input.
    tdb.getInPortsMapOrig().remove(inputXPort);
    tdb.getInPortsMapOrig().remove(inputXExpPort);
    tdb.setInPortData(YMultXTdb.inputXPort, mantUniteTdb.getPortData(MantExpUniteTdb.outPort));
    tdb.setParamData(YMultXTdb.simdIdxParam, getPortData(inputXPort).getSimdFirstDim());
    // This throws if the output's min/max list is still empty.
    tdb.setParamData(YMultXTdb.outputExpParam, getPortData(outputPort).getQinfo().getMinMaxList().get(0).getExp());
    // Maps each outer port of this box to the inner node and port that stands in for it, in
    // insertion order. Y and the output go to the tdb, and X's mantissa and exponent go to the
    // uniting node.
    Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
    portMap.put(inputYPort, new Tuple2(tdb, inputYPort));
    portMap.put(inputXPort, new Tuple2(mantUniteTdb, MantUniteTdb.inMantPort));
    portMap.put(inputXExpPort, new Tuple2(mantUniteTdb, MantUniteTdb.inExpPort));
    portMap.put(outputPort, new Tuple2(tdb, outputPort));
    return new Tuple2(subGraph, portMap);
  }
}
