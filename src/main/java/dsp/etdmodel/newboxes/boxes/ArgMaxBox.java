package dsp.etdmodel.newboxes.boxes;

import dsp.common.Shape;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.ArgMaxTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Argmax box: the argmax dimension collapses to 1 in the output, and the output is 16-bit signed.
 * When argmax runs along another dimension, the simd dimension is regrouped into 16-element
 * vectors.
 */
public class ArgMaxBox extends SizeConstrainBox {
  public static String argMaxDimName = "argMaxDim";

  public ArgMaxBox(String tag, DTensorDesc input, int argMaxDim) {
    super(tag, 1, 1, SizeConstrainBox.MultiInputsType.GENERIC, false);
    setParams(argMaxDim);
    setInPort(getInPortName(), input);
    calcOutDesc();
  }

  public ArgMaxBox(ArgMaxBox other) {
    super(other);
    setParams(other.getArgMaxDim());
  }

  @Override
  public ArgMaxBox copy() {
    return new ArgMaxBox(this);
  }

  @Override
  public void calcOutDesc() {
    DTensorDesc inDesc = getPortData(getInPortName());
    List<Integer> outShape = new ArrayList<>(getInPortData(0).getShape());
    outShape.set(getArgMaxDim(), 1); // The dimension we argmax at
    // Only the first simd axis is read. If argmax is not along it, it becomes ceil(logicSize / 16)
    // vectors, e.g. a logic size of 40 gives 3. If argmax is along it, it stays at 1.
    int simdIdx =
        inDesc
            .getLogicInfo()
            .getSimdAxis()
            .get(0)
            .axis; // assuming one simd axis for now. This might be an
    // issue
    if (getArgMaxDim()
        != simdIdx) // in case we argmax at a different dimension than simd, we
    // need to reduce the simd axis
    outShape.set(simdIdx, (int) Math.ceil(inDesc.getLogicSize(simdIdx) / 16.0));

    // These helpers read the output port as it was before this call, so they must run before
    // setOutPort replaces it.
    DQinfo outQinfo = calcOutQInfo();
    DMemInfo outMemInfo = calcOutMemInfo(outShape);
    DLogicInfo outLogicInfo = calcOutLogicInfo(outShape, simdIdx);
    // shape, qinfo, meminfo, logicinfo
    DTensorDesc outDesc = new DTensorDesc(outShape, outQinfo, outMemInfo, outLogicInfo);
    setOutPort(getOutPortName(), outDesc);
  }

  private DQinfo calcOutQInfo() {
    DTensorDesc inDesc = getPortData(getInPortName());
    // The output keeps a min/max list from an earlier calculation on this box; otherwise the list
    // starts empty.
    DQinfo outQinfo = new DQinfo(inDesc.getQinfo()); // initialize to input qinfo
    outQinfo.setnBits(16);
    outQinfo.setUnsigned(false);
    outQinfo.setMinMaxList(new ArrayList<>());
    if (getPortData(getOutPortName())
            != null // output port isn't set yet or output port isn't set
        && getPortData(getOutPortName()).getQinfo() != null
        && !getPortData(getOutPortName()).getQinfo().getMinMaxList().isEmpty())
      // min/max was previously written to the output; keep using it instead of
      // an empty list
      outQinfo.setMinMaxList(getPortData(getOutPortName()).getQinfo().getMinMaxList());
    return outQinfo;
  }

  private DMemInfo calcOutMemInfo(List<Integer> outShape) {
    // An existing output memInfo is reused only once it is allocated; anything else gets a fresh
    // L2 one.
    if (getPortData(getOutPortName())
            == null // output port isn't set yet or output port isn't set
        || getPortData(getOutPortName()).getMemInfo() == null
        || !getPortData(getOutPortName()).getMemInfo().isAllocated()) {
      return new DMemInfo(MemBankNames.L2);
    } else {
      DMemInfo memInfo = getPortData(getOutPortName()).getMemInfo();
      // Mem increments are rebuilt from the output shape only when they have more entries than the
      // output has dimensions.
      if (memInfo.getMemInc().size() > outShape.size()) {
        // recompute the mem increments from the output shape
        List<Integer> newMemInc = new ArrayList<>(new Shape(outShape).getDimDistances());
        memInfo.setMemInc(newMemInc);
      }
      return memInfo;
    }
  }

  private DLogicInfo calcOutLogicInfo(List<Integer> outShape, int outSimdIdx) {
    DTensorDesc inDesc = getPortData(getInPortName());
    DLogicInfo inLogicInfo = new DLogicInfo(inDesc.getLogicInfo());
    assert inLogicInfo.getSimdAxis().size() == 1 : "need to add support for multiple simd axes";
    DSimdAxis origSimdAxis =
        inLogicInfo.getSimdAxis().get(0); // assuming one simd axis for now. This might be an issue
    // The last input vector's count is moved to 16-element vectors: 20 becomes 4, while 16 or
    // fewer stays unchanged.
    int newLastVecNofElements =
        origSimdAxis.lastVecNofElements > 16
            ? origSimdAxis.lastVecNofElements - 16
            : origSimdAxis.lastVecNofElements;
    // A rank-1 input always ends with a count of 1, whatever the input's last vector held.
    if (inDesc.getShape().size() == 1)
      // then there is no dimension with linit/purge, set last vec nof elements to 1 as it would
      // have been if we had an extra leading singleton dimension
      newLastVecNofElements = 1;
    // The output simd axis keeps the input's simd index, uses vectors of 16, and takes its vector
    // count from outShape.
    DSimdAxis dSimdAxis =
        new DSimdAxis(
            outSimdIdx,
            newLastVecNofElements,
            16,
            outShape.get(outSimdIdx)); // now there arent n/32 vectors but n/16
    DLogicInfo outLogicInfo = new DLogicInfo(inLogicInfo);
    outLogicInfo.setSimdAxis(List.of(dSimdAxis));
    return outLogicInfo;
  }

  public int getArgMaxDim() {
    return getParamData(argMaxDimName).getInt();
  }

  public int getsimdIdx() {
    return getParamData("simdInIdx").getInt();
  }

  public void setParams(int argMaxDim) {
    setParamData(argMaxDimName, argMaxDim);
  }

  // Sets the output simd size and the input logic size of a sliced shape box
  public void setSlicedSbCalcOutputParams(
      Map<String, DBox1In1Out> sliceSbList,
      int dim,
      int shapeBoxNum,
      int totalNumOfShapboxs,
      int newSliceSize,
      int newOutputSimdDimSizeNonLast) {
    DTensorDesc in = getInPort(0);
    int simdIdx = in.getSimdFirstDim();
    int logicSimdIdxSize = in.getLogicSize(simdIdx);
    // This is 1 when the last 32-wide vector holds 16 or fewer elements, and 0 otherwise: 40 gives
    // 2*2-3=1, 64 gives 4-4=0.
    int numToAddWhenMovingFrom8bTo16b =
            (int) (2 * Math.ceil(logicSimdIdxSize / 32.0) - Math.ceil(logicSimdIdxSize / 16.0));
    // Only slicing along the first simd dimension changes these params; other dims leave them
    // untouched.
    if (dim == simdIdx) {
      int inSimdSize = ((SliceBox) sliceSbList.get(getInPortName())).getOutPort().getSimdSize();
      int newInSimdOrigSize;
      int newOutputSimdDimSize;
      if (shapeBoxNum < totalNumOfShapboxs) { // not last splitBox
        newOutputSimdDimSize = newOutputSimdDimSizeNonLast;
        newInSimdOrigSize = newSliceSize;
      } else { // last splitBox
        int res= numToAddWhenMovingFrom8bTo16b;
        // For example, newSliceSize 2 with res 1 gives 3 output vectors.
        newOutputSimdDimSize = newSliceSize*2 - res; //sliceSize (which is the #vecs in the input) *2
        // (since taking 16 elements out of 32), minus the vector that is not needed when the
        // last input vector holds at most 16 elements
        newInSimdOrigSize = logicSimdIdxSize;
        // This gives the element count of the last slice. With logic size 100, inSimdSize 32 and
        // newSliceSize 2: 100%32=4, so 1 full vector, and 32+4=36.
        int numOfFullVectors = newInSimdOrigSize % inSimdSize == 0 ? newSliceSize : newSliceSize - 1;
        newInSimdOrigSize = (numOfFullVectors * inSimdSize) + (newInSimdOrigSize % inSimdSize);
      }
      setParamData("simdOutPhySize", newOutputSimdDimSize);
      setParamData("simdInLogicSize", newInSimdOrigSize);
    }
  }

  @Override
  public TdBox toTdbox() {
    TdBox tdBox = super.toTdbox();

    ArgMaxTdb tdb = new ArgMaxTdb(tdBox.getTag());
    tdb.setAllPortsAndParams(tdBox);
    // These are set after the copy, so they override any copied values with ones derived from the
    // input's first simd dimension.
    tdb.setParamData("simdInIdx", this.getInPortData(0).getSimdFirstDim());
    tdb.setParamData(
        "simdInLogicSize", this.getInPortData(0).getLogicSize(this.getInPortData(0).getSimdFirstDim()));
    tdb.setParamData("simdOutPhySize", this.getOutPortData().getShape().get(this.getInPortData(0).getSimdFirstDim()));

    return tdb;
  }
}
