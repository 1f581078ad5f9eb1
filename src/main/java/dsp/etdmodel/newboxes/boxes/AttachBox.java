/*
 * Joins two input tensors along one dimension into a single output, where the second input starts
 * overlap elements before the end of the first and contributes nofElementsSecond elements. All
 * settings live in the box's param map, so the getters and setters are the only store of state.
 * calcOutDesc builds the output shape, qinfo, memory info and logic info from the two inputs.
 * Along the way, calcOutputShape records any zero-padding needed where the other dimensions
 * differ. calcInDesc then pushes the output's memory info back onto the first input, and toTdbox
 * turns the result into an AttachTdb.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.common.Shape;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.AttachTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.math.Services;
import dsp.etdmodel.newboxes.api.DBoxMultipleIn1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.etdmodel.params.GeneralParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The static names below are the param keys; most reuse AttachTdb's keys, so the params copy
 * across unchanged in toTdbox.
 */
public class AttachBox extends DBoxMultipleIn1Out {
  public static String firstPort = "first";
  public static String secondPort = "second";
  public static String overlap = AttachTdb.overlap;
  public static String nofElementsSecond = AttachTdb.nofElementsSecond;
  public static String dimIdx = AttachTdb.dimIdx;
  public static String secondMantShift = AttachTdb.secondMantShift;
  public static String afterPad1st = AttachTdb.afterPad1st;
  public static String afterPad2nd = AttachTdb.afterPad2nd;

  public AttachBox(
      String tag,
      DTensorDesc firstInput,
      DTensorDesc secondInput,
      int overlap,
      int nofElementsSecond,
      int dimIdx,
      int secondMantShift,
      boolean unsigned2Signed) {
    super(tag);
    setInPort(getInPortName(0), firstInput);
    setInPort(getInPortName(1), secondInput);
    setOverlap(overlap);
    setNofElementsSecond(nofElementsSecond);
    setDimIdx(dimIdx);
    setSecondMantShift(secondMantShift);
    setUnsigned2Signed(unsigned2Signed);
    // The after-pad lists must exist, one zero per dimension of each input, before calcOutDesc
    // runs. calcOutputShape reads them and writes single entries by index.
    setAfterPad1(Collections.nCopies(firstInput.getShape().size(), 0));
    setAfterPad2(Collections.nCopies(secondInput.getShape().size(), 0));
    // Goes with calcInDesc, which hands the output's memory info to the first input.
    isOutAffectIn = true;
    calcOutDesc(); // init out-port
  }

  public AttachBox(AttachBox other) {
    super(other);
  }

  @Override
  public AttachBox copy() {
    return new AttachBox(this);
  }

  @Override
  public String getInPortName(int i) {
    // Index 0 maps to "first"; any other index maps to "second".
    return i == 0 ? AttachBox.firstPort : AttachBox.secondPort;
  }

  public int getOverlap() {
    return getParamData(overlap).getInt();
  }

  public void setOverlap(int value) {
    setParamData(overlap, new Param(value));
  }

  public void setNofElementsSecond(int value) {
    setParamData(nofElementsSecond, new Param(value));
  }

  public int getNofElementsSecond() {
    return getParamData(nofElementsSecond).getInt();
  }

  public int getDimIdx() {
    return getParamData(dimIdx).getInt();
  }

  public void setDimIdx(int value) {
    setParamData(dimIdx, new Param(value));
  }

  public void setSecondMantShift(int value) {
    setParamData(secondMantShift, value);
  }

  public boolean getUnsigned2Signed() {
    return getParamData(GeneralParams.unsigned2Signed).getBoolean();
  }

  public void setUnsigned2Signed(boolean value) {
    setParamData(GeneralParams.unsigned2Signed, value);
  }

  private void setAfterPad1(List<Integer> list) {
    // Wrapped in a fresh ArrayList, so later edits to the caller's list do not reach the stored
    // param.
    setParamData(afterPad1st, new Param(new ArrayList<>(list)));
  }

  private void setAfterPad2(List<Integer> list) {
    setParamData(afterPad2nd, new Param(new ArrayList<>(list)));
  }

  public List<Integer> getAfterPad2() {
    return getParamData(afterPad2nd).getIntList();
  }

  public List<Integer> getAfterPad1() {
    return getParamData(afterPad1st).getIntList();
  }

  /**
   * Example: the first input has 3 vectors on dimIdx with simdSize 32, overlap is 10 and
   * nofElementsSecond is 20. That gives 96 - 10 + 20 = 106 elements, which calcOutputShape turns
   * into ceil(106/32) = 4 vectors.
   */
  @Override
  public void calcOutDesc() {
    DTensorDesc inDesc0 = getPortData(getInPortName(0));
    DTensorDesc inDesc1 = getPortData(getInPortName(1));
    int dimIdx = getDimIdx();
    // Calculating shape
    int outConcatDimSize =
        inDesc0.getShape().get(dimIdx) * inDesc0.getSimdSize()
            - getOverlap()
            + getNofElementsSecond();
    List<Integer> outShape = calcOutputShape(outConcatDimSize);

    // Quantization info comes from the first input only.
    DQinfo outQinfo = new DQinfo(inDesc0.getQinfo());

    // An output memory info that was already set is kept, so repeated recalculation does not
    // discard an allocation; otherwise a new L2 descriptor is made.
    DMemInfo outMemInfo =
        isMemInfoSet(getOutPortName())
            ? getPortData(getOutPortName()).getMemInfo()
            : new DMemInfo(MemBankNames.L2);

    DLogicInfo outLogicInfo = calcOutLogicInfo();
    DTensorDesc outDesc = new DTensorDesc(outShape, outQinfo, outMemInfo, outLogicInfo);
    setOutPort(getOutPortName(), outDesc);
  }

  /**
   * Besides returning the shape, this method updates the after-pad params as a side effect. On
   * each non-concatenation dimension the smaller input is padded at its end up to the larger one,
   * and the output takes the larger size.
   */
  private List<Integer> calcOutputShape(int outConcatDimSize) {
    List<Integer> firstShape = getPortData(getInPortName(0)).getShape();
    List<Integer> secondShape = getPortData(getInPortName(1)).getShape();

    List<Integer> output = new ArrayList<>(firstShape);
    for (int i = 0; i < firstShape.size(); i++) {
      if (i != getDimIdx()) {
        // Example: first is 5 and second is 3 on dimension i, so afterPad2[i] = 2 and the output
        // keeps 5.
        if (firstShape.get(i) > secondShape.get(i)) { // we pad from the end
          List<Integer> aftZp2 = getAfterPad2();
          aftZp2.set(i, firstShape.get(i) - secondShape.get(i));
          setAfterPad2(aftZp2);
        } else if (firstShape.get(i) < secondShape.get(i)) {
          List<Integer> aftZp1 = getAfterPad1();
          aftZp1.set(i, secondShape.get(i) - firstShape.get(i));
          setAfterPad1(aftZp1);
          output.set(i, output.get(i) + aftZp1.get(i));
        }
      }
    }
    // Now, set the output-size at the concatenation-dimension (overwrite old value) that we re-calc:
    int dimIdx = getDimIdx();
    int simdSize = getPortData(getInPortName(0)).getSimdSize();
    // Only checked when assertions are enabled; with them off, a larger overlap passes through.
    assert getOverlap() <= simdSize
        : "overlap is the size of a vector. inhere, overlap is bigger than 32";

    // number of vectors needed for the concatenated elements
    int outputLength = (int) Math.ceil((double) outConcatDimSize / simdSize);

    // The concatenation dimension is counted in vectors, not elements, which replaces the first
    // input's value copied above.
    output.set(dimIdx, outputLength);
    return output;
  }

  private DMemInfo calcOutMemInfo(List<Integer> outShape) {
    if (!isMemInfoSet(getOutPortName())) {
      DMemInfo memInfo = new DMemInfo(MemBankNames.L2);
      memInfo.setMemInc(new Shape(outShape).getDimDistances());
      return memInfo;
    } else {
      return getPortData(getOutPortName()).getMemInfo();
    }
  }

  /**
   * Recomputes the concatenated length and calls calcOutputShape again, so it also rewrites the
   * after-pad params. Only the first SIMD axis of the first input is considered.
   */
  private DLogicInfo calcOutLogicInfo() {
    DTensorDesc inDesc0 = getPortData(getInPortName(0));
    int dimIdx = getDimIdx();
    // Calculating shape
    int outConcatDimSize =
        inDesc0.getShape().get(dimIdx) * inDesc0.getSimdSize()
            - getOverlap()
            + getNofElementsSecond();
    List<Integer> outShape = calcOutputShape(outConcatDimSize);
    DLogicInfo outLogicInfo = new DLogicInfo(inDesc0.getLogicInfo());
    List<Integer> firstShape = getPortData(getInPortName(0)).getShape();
    List<Integer> secondShape = getPortData(getInPortName(1)).getShape();
    // A size mismatch on any dimension other than dimIdx means padding is involved, so the logic
    // info is marked undefined and returned at once.
    for (int i = 0; i < firstShape.size(); i++) {
      if ((i != dimIdx)
          && (!firstShape
              .get(i)
              .equals(
                  secondShape.get(
                      i)))) { // both our inputs have different shapes (except from concatenation dim)
        // padding is needed, so the logic is set to undefined
        outLogicInfo.setUndefined();
        return outLogicInfo;
      }
    }
    // otherwise, if both inputs have the same shape, keep simd and purge information
    // check if there is a concatenation on simd:
    DSimdAxis inputSimdAxis = inDesc0.getLogicInfo().getSimdAxis().get(0);
    // When the join happens along the SIMD axis, the last-vector fill changes. lastVecNofElements
    // becomes simdSize minus the padding Services.getPadRequired reports for the new length, and
    // the vector count comes from outShape.
    if (dimIdx == inputSimdAxis.axis) {
      // then we have to change simd information
      int simdPadding = Services.getPadRequired(outConcatDimSize, inputSimdAxis.simdSize);
      int lastVecNofElements = inputSimdAxis.simdSize - simdPadding;
      DSimdAxis simdAxis =
          new DSimdAxis(
              inputSimdAxis.axis,
              lastVecNofElements,
              inputSimdAxis.simdSize,
              outShape.get(inputSimdAxis.axis));
      outLogicInfo.setSimdAxis(Arrays.asList(simdAxis));
    }
    // otherwise, just take the one we didnt touch
    return outLogicInfo;
  }

  @Override
  public void calcInDesc() {
    // we just need the out memory info to be passed to the first input
    DTensorDesc outputPortDesc = getPortData(getOutPortName());
    // Only the first input receives the output's DMemInfo object; the second input's memory info
    // is left as it is.
    DTensorDesc firtsInputPortDesc = getPortData(getInPortName(0));
    DMemInfo memInfo = outputPortDesc.getMemInfo();
    firtsInputPortDesc.setMemInfo(memInfo);
  }

  @Override
  public TdBox toTdbox() {
    TdBox tdBox = super.toTdbox();
    AttachTdb tdb = new AttachTdb(getTag());
    tdb.setAllPortsAndParams(tdBox);
    // Ports and params are copied into the AttachTdb first, so applyConstraints works on the final
    // values.
    tdb.applyConstraints();
    return tdb;
  }
}
