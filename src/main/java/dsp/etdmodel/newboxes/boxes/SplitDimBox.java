package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.common.Param;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.etdmodel.boxes.SplitDimTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DMinMax;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.etdmodel.newdesc.TensorGeneral;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits one input dimension into two. The dimension at dimIdx becomes size/newDimSize, and a new
 * dimension of size newDimSize is inserted after it (splitRight) or before it. Example: in [4, 12,
 * 3], dimIdx 1, newDimSize 4 gives [4, 3, 4, 3] with splitRight and [4, 4, 3, 3] without.
 */
public class SplitDimBox extends DBox1In1Out
{
  private final static String dimIdx = "dimIdx";
  private final static String newDimSize = "newDimSize";
  private final static String splitRight = "splitRight";

  // constructors
  public SplitDimBox(String tag, int splitDim)
  {
    super(tag);
    realEngine = false;
    // Only the dim index is stored here. newDimSize and splitRight stay unset, and both port
    // descriptors start empty.
    setDimIdx(splitDim);
    setInPort(getInPortName(), new DTensorDesc());
    setOutPort(getOutPortName(), new DTensorDesc());
  }

  // constructors
  public SplitDimBox(String tag, int splitDim, int newDimSize, boolean splitRight, DTensorDesc input)
  {
    super(tag);
    realEngine = false;
    setDimIdx(splitDim);
    setNewDimSize(newDimSize);
    setSplitRight(splitRight);
    setInPort(getInPortName(), input);
    // Params and the input port are set first because the out shape, memInc and qinfo are all
    // derived from them.
    calcOutDesc();
  }

  public SplitDimBox(String tag, int splitDim, int newDimSize, DTensorDesc input)
  {
    // Defaults to splitRight, so the new dimension lands at splitDim + 1.
    this(tag, splitDim, newDimSize, true, input);
  }

  // copy constructor
  public SplitDimBox(SplitDimBox other)
  {
    super(other);
  }

  public int getDimIdx()
  {
    return getParamData(dimIdx).getInt();
  }

  public int getNewDimSize()
  {
    return getParamData(newDimSize).getInt();
  }

  public boolean getSplitRight()
  {
    return getParamData(splitRight).getBoolean();
  }

  private void setDimIdx(int dimIdxVal)
  {
    setParamData(dimIdx, new Param(dimIdxVal));
  }

  private void setNewDimSize(int newDimSize)
  {
    setParamData(this.newDimSize, new Param(newDimSize));
  }

  private void setSplitRight(boolean splitRight)
  {
    setParamData(this.splitRight, new Param(splitRight));
  }

  // copy method
  @Override
  public SplitDimBox copy()
  {
    return new SplitDimBox(this);
  }

  // methods
  @Override
  public void calcOutDesc()
  {
    //-- need to calculate all elements of outDesc:
    //   outDesc.shape
    //   outDesc.qinfo
    //   outDesc.memInfo
    //   outDesc.logic
    List<Integer> outShape = calcOutShape();
    DQinfo outQinfo = calcOutQInfo();
    DMemInfo outMemInfo = calcOutMemInfo(outShape);
    DLogicInfo outLogicInfo = calcOutLogicInfo();
    DTensorDesc outDesc =
        new DTensorDesc(outShape, outQinfo, outMemInfo, outLogicInfo);
    setOutPort(getOutPortName(), outDesc);
  }

  @Override
  public void calcInDesc()
  {
    DTensorDesc inDesc = inPortsMap.get(getInPortName());
    // Back-fills only when an out port exists. memInc and qinfo are derived from it before the
    // whole out descriptor is offered as a fallback for the remaining fields.
    if (getOutPort() != null)
    {
      inDesc.getMemInfo().copyIfNull(calcInMemInfo(), true);
      inDesc.getQinfo().copyIfNull(calcInQInfo());
      inDesc.copyIfNull(outPortsMap.get(getOutPortName()));
    }
    setInPort(getInPortName(), inDesc);
  }

  private DQinfo calcInQInfo()
  {

    DQinfo outQinfo = new DQinfo(outPortsMap.get(getOutPortName()).getQinfo());
    DQinfo inQInfo = outQinfo;
    // leftDim and rightDim are the two out axes made by the split. Going back to the input merges
    // them into one axis at leftDim.
    int leftDim = getSplitRight() ? getDimIdx() : getDimIdx() - 1;
    int rightDim = getSplitRight() ? getDimIdx() + 1 : getDimIdx();
    if (inQInfo.getAxes().contains(leftDim) && inQInfo.getAxes().contains(rightDim))
    {
      // Removes by value, not by index.
      inQInfo.getAxes().remove(Integer.valueOf(rightDim));
    }
    else if (inQInfo.getAxes().contains(leftDim))
    {
      DQinfo tempQInfo = new DQinfo(inQInfo);
      tempQInfo.getAxes().add(rightDim);
    }
    else if (inQInfo.getAxes().contains(rightDim))
    {
      DQinfo tempQInfo = new DQinfo(inQInfo);
      tempQInfo.getAxes().add(leftDim);
    }
    // Axes from rightDim on shift down by one, so a lone rightDim lands on the merged axis and axes
    // [0, 1, 2, 3] with dimIdx 1 and splitRight become [0, 1, 2].
    ArrayList<Integer> newAxes = new ArrayList<>();
    for (int i : inQInfo.getAxes())
    {
      if (i < rightDim)
      {
        newAxes.add(i);
        continue;
      }
      i--;
      newAxes.add(i);
    }
    inQInfo.setAxes(newAxes);
    return inQInfo;
  }

  private DQinfo calcInQInfoOld()
  {
    DQinfo outQInfo = new DQinfo(outPortsMap.get(getOutPortName()).getQinfo());
    DQinfo inQInfo = outQInfo; //SB for quantinfo will be the out sb as default

    int leftDim = getSplitRight() ? getDimIdx() : getDimIdx() - 1;
    int rightDim = getSplitRight() ? getDimIdx() + 1 : getDimIdx();

    if (inQInfo.getAxes().contains(leftDim) && inQInfo.getAxes().contains(rightDim))
    {
      inQInfo.getAxes().remove(Integer.valueOf(rightDim));
      ArrayList<Integer> newAxes = new ArrayList<>();
      for (int i : inQInfo.getAxes())
      {
        if (i < rightDim)
        {
          newAxes.add(i);
          continue;
        }
        i--;
        newAxes.add(i);
      }
      inQInfo.setAxes(newAxes);
    }
    else if (inQInfo.getAxes().contains(leftDim))
    {
      TensorGeneral<DMinMax> tensorGeneral = new TensorGeneral<>(getQInfoShape(inQInfo), inQInfo.getMinMaxList().toArray(new DMinMax[0]));
      DQinfo tempQInfo = new DQinfo(inQInfo);

      tempQInfo.getAxes().add(rightDim);
      tensorGeneral.rep(new Shape(getQInfoShape(tempQInfo)));
      List<DMinMax> newList = new ArrayList<>();
      for (DMinMax minMax : tensorGeneral.getData())
      {
        newList.add(minMax);
      }
      inQInfo.setMinMaxList(newList);
    }
    else if (inQInfo.getAxes().contains(rightDim))
    {
      TensorGeneral<DMinMax> tensorGeneral = new TensorGeneral<>(getQInfoShape(inQInfo), inQInfo.getMinMaxList().toArray(new DMinMax[0]));
      DQinfo tempQInfo = new DQinfo(inQInfo);
      tempQInfo.getAxes().add(leftDim);
      tensorGeneral.rep(new Shape(getQInfoShape(tempQInfo)));
      List<DMinMax> newList = new ArrayList<>();
      for (DMinMax minMax : tensorGeneral.getData())
      {
        newList.add(minMax);
      }
      inQInfo.setMinMaxList(newList);
    }
    return inQInfo;
  }

  private List<Integer> getQInfoShape(DQinfo outQInfo)
  {
    List<Integer> qinfoShape = Calc.<Integer>getConstList(inPortsMap.get(getInPortName()).getShape().size(), 1);
    for (int i : outQInfo.getAxes())
    {
      qinfoShape.set(i, inPortsMap.get(getInPortName()).getShape().get(i));
    }
    // Each quantized axis keeps its input size, the others are 1, and 256/nBits is prepended. In
    // [4, 12] with axes [1] and nBits 8 gives [32, 1, 12].
    qinfoShape.add(0, 256/outQInfo.getnBits());
    return qinfoShape;
  }

  private DMemInfo calcInMemInfo()
  {
    //----------------
    // DMemInfo calculation
    // indeed, only Mem_Inc is needed to be calculated
    // memAddr is considered to be a wanted parameter
    //----------------
    // calculate the mem_inc info of inPort

    DMemInfo inMemInfo =
        getInPort() != null && getInPort().getMemInfo() != null ?
            getInPort().getMemInfo() :
            new DMemInfo();

    DMemInfo tempMemInfo = new DMemInfo(getOutPort().getMemInfo());
    // rightDim is an int, so the remove below drops the memInc entry at that index, which is the
    // stride of the out axis that merges back into its neighbour.
    int rightDim = getSplitRight() ? getDimIdx() + 1 : getDimIdx();

    //-- remove mem in right dim inPlace
    tempMemInfo.getMemInc().remove(rightDim);
    // With overwrite set, the reduced out strides replace what the in port already had.
    inMemInfo.copyIfNull(tempMemInfo, true);
    return inMemInfo;
  }

  private DLogicInfo calcOutLogicInfo()
  {

    //----------------
    // DLogicInfo calculation
    // 1. get axis info from inPort and out Port
    // 2. put the axis info from inPort to out DLogicInfo
    // 3. if new axis appeared in out Port put them in out DLogicInfo
    //----------------
    DLogicInfo logicInfo =
        getOutPort() != null && getOutPort().getLogicInfo() != null ?
            new DLogicInfo(getOutPort().getLogicInfo()) :
            new DLogicInfo();

    // copy inport logic info
    logicInfo.copyIfNull(inPortsMap.get(getInPortName()).getLogicInfo());

    //-- 2.1 add new simdAxis to logicInfo
    if (getOutPort() == null || getOutPort().getLogicInfo() == null || getOutPort().getLogicInfo().getSimdAxis().isEmpty())
    {
      //-- change simd axis parameters
      List<DSimdAxis> simdAxes = new ArrayList<>();

      // Simd axes are remapped only when the out port has none of its own.
      for (DSimdAxis simdAxis : logicInfo.getSimdAxis())
      {
        simdAxes.add(getNewSimdAxis(simdAxis));
      }

      logicInfo.setSimdAxis(simdAxes);
    }

    // Pads are extended only when the out port has no prePad yet. The split dim must carry zero
    // pre and post pad, and a 0 is inserted at dimIdx so both pad lists gain an entry for the
    // extra out dim.
    if (getOutPort() == null || getOutPort().getLogicInfo() == null || getOutPort().getLogicInfo().getPrePad().isEmpty())
    {

      //-- not required to check if the leftPad and rightPad sizes are equal.
      TestOptions.getInstance().assertion(checkPad(logicInfo.getPostPad(), logicInfo.getPrePad()), "pad is not legal");

      //-- 2.2 add a "0" pad (prePad & postPad) to the splitDim
      logicInfo.getPrePad().add(getDimIdx(), 0);
      logicInfo.getPostPad().add(getDimIdx(), 0);
    }
    return logicInfo;
  }

  //==================
  // check if pre and post pad are fine
  //==================
  private boolean checkPad(List<Integer> postPad, List<Integer> prePad)
  {
    boolean padBeforeInSplitedDim = prePad.get(getDimIdx()) == 0;
    boolean padAfterInSplitedDim = postPad.get(getDimIdx()) == 0;
    return padBeforeInSplitedDim && padAfterInSplitedDim;
  }

  //==================
  // get new Dsimd, by slicing in the clen to max before the split dim
  //==================
  private DSimdAxis getNewSimdAxis(DSimdAxis dsimdAxis)
  {
    //--
    // 1) CASE 1: dsimdAxis.axis == dimIdx
    /* (a) newDimSize == 1 => simdAxis = dim (splitRight) or dim + 1
      define the new simdAxis
      (i.e. in this case no simdAxis, so it doesn't matter where)
      (b) [incIsOneAndInTheEnd OR defaultTensor] => simdAxis = dim
      to set the new simdAxis size to the size of the dim
      define the new simdAxis = dimsize
      (c) [incIsEq OR simdIsFull] => simdAxis = dim +1
      define the new simdAxis
      (d) else => assertion
      --------

      2) CASE 2: dsimdAxis.axis > dimIdx
      define new simdAxis = +1
    */

    //==========
    //  handle dsimdAxis.axis == dimIdx (TO BE CHECKED)
    //==========
    if (dsimdAxis.axis == getDimIdx())
    {

      // True when the non-full vector has unit increment and ends exactly at the last element of
      // the split dim.
      boolean incIsOneAndInTheEnd = dsimdAxis.nonFullVecInc == 1 && dsimdAxis.nonFullVecOffset == getInPort().getShape().get(getDimIdx()) - dsimdAxis.nonFullVecLen;
      // True when the last element touched is the dim's last index. Size 12, offset 3, inc 2, len
      // 5 gives 3 + 1 + 8 = 12.
      boolean defaultTensor = dsimdAxis.nonFullVecOffset + 1 + (dsimdAxis.nonFullVecLen - 1) * dsimdAxis.nonFullVecInc == getInPort().getShape().get(getDimIdx());
      boolean incIsEq = dsimdAxis.nonFullVecLen == getInPort().getShape().get(getDimIdx());
      boolean simdIsFull = dsimdAxis.nonFullVecLen == 0 && dsimdAxis.lastVecNofElements == dsimdAxis.simdSize;
      boolean newDimSizeIsOne = getNewDimSize() == 1;

      //=== CASE: newDimSizeIsOne
      if (newDimSizeIsOne)
      {
        // With a size-1 new dim only the axis index moves; all other simd fields are copied.
        int simdAxis = getSplitRight() ? getDimIdx() : getDimIdx() + 1;
        DSimdAxis outSimdAxis = new DSimdAxis(dsimdAxis);
        outSimdAxis.axis = simdAxis;
        return outSimdAxis;
      }
      //=== CASE: incIsOneAndInTheEnd OR defaultTensor
      else if (incIsOneAndInTheEnd || defaultTensor)
      {

        int simdAxis = getSplitRight() ? getDimIdx() : getDimIdx() - 1;

        // Offset and length are integer-divided by the out size of the kept axis. An out size of 3
        // turns length 12 into 4.
        int simdNewSize = calcOutShape().get(simdAxis);

        return new DSimdAxis(simdAxis, dsimdAxis.lastVecNofElements,
                simdNewSize,
                dsimdAxis.nonFullVecOffset / simdNewSize,
                dsimdAxis.nonFullVecInc,
                dsimdAxis.nonFullVecLen / simdNewSize);
      }
      //=== CASE: incIsEq OR simdIsFull
      else if (incIsEq || simdIsFull)
      {

        int simdAxis = getDimIdx() + 1;
        // Only the length is rescaled, by outShape[dimIdx]. The simd axis moves to dimIdx + 1
        // whatever splitRight is.
        int simdNewSize = calcOutShape().get(simdAxis - 1);
        return new DSimdAxis(simdAxis,
                dsimdAxis.lastVecNofElements,
                dsimdAxis.simdSize,
                dsimdAxis.nonFullVecOffset,
                dsimdAxis.nonFullVecInc,
                dsimdAxis.nonFullVecLen / simdNewSize);

      }
      else
      {
        TestOptions.getInstance().assertion(false, "simd axis not legal");
        return null;
      }

    }
    //==========
    //  handle dsimdAxis.axis > dimIdx, add dim +1
    //==========
    else
    {
      // Axes below dimIdx are unchanged and higher ones shift up by one. The increment is applied
      // to the argument before copying, so the entry in the source list changes too.
      if (dsimdAxis.axis > getDimIdx()) dsimdAxis.axis++;
      return new DSimdAxis(dsimdAxis);
    }

  }

  private DMemInfo calcOutMemInfo(List<Integer> outShape)
  {
    // get inPort and outPort memHelper

    if (getInPort().getMemInfo() == null && (getOutPort() == null || getOutPort().getMemInfo() == null))
    {
      return new DMemInfo();
    }

    DMemInfo outMemInfo = getOutPort() == null ? new DMemInfo() : new DMemInfo(getOutPort().getMemInfo());

    if (outMemInfo.getMemInc().isEmpty() && !getInPort().getMemInfo().getMemInc().isEmpty())
    {

      // calculate the new memInc and AddeItem to the memInc
      int leftDimIdx = getDimIdx();
      // The new stride always goes at dimIdx + 1 and equals stride[dimIdx] * outShape[dimIdx],
      // whatever splitRight is. Example: memInc [1, 12], in [12, 5], dimIdx 0, newDimSize 4,
      // splitRight gives out [3, 4, 5] and memInc [1, 3, 12].
      int rightDimIdx = leftDimIdx + 1;
      int leftDimSize = outShape.get(leftDimIdx);

      // set the memAddrHelper
      List<Integer> newMemInc = new ArrayList<Integer>(getInPort().getMemInfo().getMemInc());
      newMemInc.add(rightDimIdx, newMemInc.get(getDimIdx()) * leftDimSize);

      outMemInfo.setMemInc(newMemInc);
    }

    //-- with overwrite - not just if outPort.memHelper is null!
    outMemInfo.copyIfNull(getInPort().getMemInfo(), true);

    return outMemInfo;
  }

  private DQinfo calcOutQInfo()
  {
    // copy qinfo from the inPort if
    //       outPort does not have qinfo
    DQinfo outQInfo = getOutPort() != null && getOutPort().getQinfo() != null ?
        getOutPort().getQinfo() :
        new DQinfo();

    outQInfo.copyIfNull(inPortsMap.get(getInPortName()).getQinfo());

    // Axes are remapped only if the out port has none yet. The axis at leftIdx is duplicated into
    // both halves and higher ones shift up by one, so axes [1, 2] with dimIdx 1 and splitRight
    // become [1, 2, 3].
    if (getOutPort() == null || getOutPort().getQinfo() == null || getOutPort().getQinfo().getAxes().isEmpty())
    {
      int leftIdx = getSplitRight() ? getDimIdx() : getDimIdx() - 1;
      List<Integer> newAxesList = new ArrayList<>();
      for (int i = 0; i < outQInfo.getAxes().size(); i++)
      {
        int curOrigAxis = outQInfo.getAxes().get(i);
        if (curOrigAxis < leftIdx)
        {
          newAxesList.add(curOrigAxis);
        }
        else if (curOrigAxis == leftIdx)
        {
          newAxesList.add(curOrigAxis);
          newAxesList.add(curOrigAxis + 1);
        }
        else
        {
          newAxesList.add(curOrigAxis + 1);
        }
      }
      outQInfo.setAxes(newAxesList);
    }
    return outQInfo;
  }

  private List<Integer> calcOutShape()
  {
    // outMantDim is the in shape with an additional dimension of size
    // newDimSize, while dimIdx is divided by newDimSize

    DTensorDesc inSbData = getPortData(getInPortName());

    List<Integer> mantInShape = inSbData.getShape();
    List<Integer> outMantDims = new ArrayList<>(mantInShape);

    int newDimIdx = getSplitRight() ? getDimIdx() + 1 : getDimIdx();

    outMantDims.set(getDimIdx(), Calc.trustedDiv(mantInShape.get(getDimIdx()), getNewDimSize()));
    outMantDims.add(newDimIdx, getNewDimSize());

    return outMantDims;
  }

  @Override
  public TdBox toTdbox()
  {
    TdBox tdBox = super.toTdbox();
    // Without splitRight the left half sits at dimIdx - 1, clamped to 0. Its out size is what the
    // tdb receives.
    int leftDim = getSplitRight() ? getDimIdx() : Math.max(getDimIdx() - 1, 0);
    SplitDimTdb tdb = new SplitDimTdb(getTag(), leftDim, getOutPort().getShape().get(leftDim));
    tdb.setAllPorts(tdBox);
    return tdb;
  }
}
