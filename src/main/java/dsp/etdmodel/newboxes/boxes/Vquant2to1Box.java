/*
 * Derives the output descriptor of a box that halves its input: the dimension at dimIdx is halved,
 * nBits is halved, and each range is narrowed by 2^-deltaExp and made symmetric. Settings live in
 * the box's param map, and calcOutDesc reads them along with the input port, so both must be set
 * before it runs. toTdbox then turns the box into a Vquant2to1Tdb whose mode comes from the
 * output's simd size and signedness.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.etdmodel.boxes.Vquant2to1Tdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DMinMax;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;

public class Vquant2to1Box extends DBox1In1Out {

  /**
   * Port and param keys; dimIdx and outputUnsigned name entries in the param map and do not hold
   * values.
   */
  public static String inPort = "in";
  public static String outPort = "out";
  public static String dimIdx = "dimIdx";
  public static String outputUnsigned = "outputUnsigned";
  public static String reluThHighName = "reluThHigh";

  public Vquant2to1Box(String tag) {
    super(tag);
    setInPort(getInPortName(), new DTensorDesc());
    setOutPort(getOutPortName(), new DTensorDesc());
    // Defaults are dimIdx 3, deltaExp 0 (no range scaling), reluThHigh 0 and a signed output.
    setDimIdx(3);
    setDeltaShift(0);
    setReluThHigh(0);
    setOutputUnsigned(false);
  }

  public Vquant2to1Box(String tag, DTensorDesc in) {
    this(tag);
    setInPort(getInPortName(), in);
    setDeltaShift(0);
    calcOutDesc();
  }

  /**
   * Params are set before calcOutDesc runs, since it reads dimIdx, deltaExp and outputUnsigned
   * from the param map.
   */
  public Vquant2to1Box(String tag, DTensorDesc in, int dimIdx, int deltaShift, boolean outputUnsigned) {
    this(tag);
    setDimIdx(dimIdx);
    setOutputUnsigned(outputUnsigned);
    setDeltaShift(deltaShift);
    setInPort(getInPortName(), in);
    calcOutDesc();
  }

  public Vquant2to1Box(Vquant2to1Box other) {
    super(other);
  }

  @Override
  public Vquant2to1Box copy() {
    return new Vquant2to1Box(this);
  }

  public Integer getDimIdx() {
    return getParamData(dimIdx).getInt();
  }

  public void setDimIdx(int data) {
    setParamData(dimIdx, new Param(data));
  }

  public void setOutputUnsigned(boolean outputUnsigned) {
    setParamData(Vquant2to1Box.outputUnsigned, new Param(outputUnsigned));
  }

  public Boolean getOutputUnsigned() {
    return getParamData(outputUnsigned).getBoolean();
  }


  @Override
  public String getInPortName() {
    return inPort;
  }

  @Override
  public String getOutPortName() {
    return outPort;
  }


  @Override
  public void calcOutDesc() {
    //the selected dimension is halved in the output
    DTensorDesc inDesc = getPortData(getInPortName());
    int dimIdx = getDimIdx();

    List<Integer> outShape = new ArrayList<>(inDesc.getShape());
    // Integer division rounds an odd size down: shape [1, 64, 8, 33] with dimIdx 3 gives [1, 64,
    // 8, 16]. dimIdx must be a valid index into the shape.
    outShape.set(dimIdx, inDesc.getShape().get(dimIdx) / 2);
    DQinfo outQinfo = calcOutQInfo();
    DMemInfo outMemInfo = calcOutMemInfo();
    DLogicInfo outLogicInfo = calcOutLogicInfo(outShape);
    DTensorDesc outDesc = new DTensorDesc(outShape, outQinfo, outMemInfo, outLogicInfo);
    setOutPort(getOutPortName(), outDesc);
  }

  private DQinfo calcOutQInfo() {

    DTensorDesc inDesc = getPortData(getInPortName());
    DQinfo outQinfo = new DQinfo(inDesc.getQinfo());

    //output uses half the bits of the input; each max is scaled by 2^-deltaExp and made symmetric
    outQinfo.setnBits(inDesc.getQinfo().getnBits() / 2);
    List<DMinMax> origMinMaxList = outQinfo.getMinMaxList();
    List<DMinMax> newMinMaxList = new ArrayList<>();

    int deltaExp = getParamData("deltaExp").getInt();

    for (int i = 0; i < origMinMaxList.size(); i++) {
      double oldMlVal = origMinMaxList.get(i).max;
      // Only the old max is kept and the old min is dropped: max 4.0 with deltaExp 1 gives [-2.0,
      // 2.0], and deltaExp 0 leaves the max unchanged.
      double newMaxMlVal = oldMlVal * Math.pow(2, -deltaExp);
      newMinMaxList.add(new DMinMax(-newMaxMlVal, newMaxMlVal));
    }

    outQinfo.setMinMaxList(newMinMaxList);
    //todo: axes should be updated!

    outQinfo.setUnsigned(getOutputUnsigned());
    return outQinfo;
  }

  /**
   * Reuses the output's memory info when it is already allocated, so recomputing the descriptor
   * keeps that allocation; otherwise it starts from a fresh DMemInfo.
   */
  private DMemInfo calcOutMemInfo() {
    if (getPortData(getOutPortName()) != null && getPortData(getOutPortName()).getMemInfo() != null &&
        getPortData(getOutPortName()).getMemInfo().isAllocated()) {
      return getPortData(getOutPortName()).getMemInfo();

    } else {
      return new DMemInfo();
    }
  }


  private DLogicInfo calcOutLogicInfo(List<Integer> outShape) {

    DTensorDesc inDesc = getPortData(getInPortName());
    DLogicInfo inLogicInfo = inDesc.getLogicInfo();
    // This is checked only when assertions are enabled, and the compression below uses just the
    // first simd dimension.
    assert inLogicInfo.getSimdAxis().size() == 1 : "need to add support for multiple simd axes";
    DLogicInfo outLogicInfo = new DLogicInfo(inLogicInfo);
    outLogicInfo.compressByFactor2(inDesc.getShape().get(inDesc.getSimdFirstDim()));

    return outLogicInfo;

  }


  public void setReluThHigh(Integer i) {
    setParamData(reluThHighName, i);
  }

  /**
   * Writes the deltaExp param read by calcOutQInfo, which takes effect only on the next
   * calcOutDesc.
   */
  public void setDeltaShift(Integer i) {
    setParamData("deltaExp", i);
  }

  public int getReluThHigh() {
    return getParamData(reluThHighName).getInt();
  }

  @Override
  public TdBox toTdbox() {
    TdBox tdBox = super.toTdbox();
    Vquant2to1Tdb tdb = new Vquant2to1Tdb(tdBox.getTag());
    tdb.setAllPortsAndParams(tdBox);
    // Reads the current output descriptor, so the mode follows the most recent calcOutDesc.
    DTensorDesc outDesc = getPortData(getOutPortName());
    tdb.setParamData(Vquant2to1Tdb.mode, simdToModeType(outDesc.getSimdSize(),
        outDesc.getQinfo().isUnsigned()));
    return tdb;
  }

  /**
   * Divides 256 bits by the simd lane count to get bits per lane, then picks a mode. Simd 32 gives
   * 8 bits and mode 3 if unsigned, else 0. Simd 16 gives mode 1, simd 8 gives mode 2, any other
   * width gives 0, and simd 0 throws ArithmeticException.
   */
  public static int simdToModeType(int simd, boolean unsignedFlag) {
    int nofBits = 256 / simd;
    switch (nofBits) {
      case 8:
        return unsignedFlag ? 3 : 0;
      case 16:
        return 1;
      case 32:
        return 2;
      default:
        return 0;
    }
  }

}
