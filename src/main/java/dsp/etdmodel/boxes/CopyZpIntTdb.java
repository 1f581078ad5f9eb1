/*
 * Describes a copy box that carries padding, interleaving and mask settings, all kept only as
 * named parameters. A memory-constraint index picks the banks of its two ports. Only the full
 * constructor sets the parameters, the ports and the index, and it calls applyConstraints last
 * because that method reads the port descriptors and the index. The tag constructor and the copy
 * constructor do nothing beyond calling super.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class CopyZpIntTdb extends TdBox {
  public static String inPort = "input";
  public static String outPort = "output";

  /**
   * Parameter key names; beforePad and afterPad are not used as keys, because those values are
   * stored under prePadAfter and postPadAfter.
   */
  public static String padDimIdx = "padDimIdx";
  public static String beforePad = "beforePad";
  public static String afterPad = "afterPad";
  public static String intSrcDimIdx = "intSrcDimIdx";
  public static String intSnkDimIdx = "intSnkDimIdx";
  public static String interleaverType = "interleaverType";
  public static String maskIn = "maskIn";
  public static String maskOut = "maskOut";

  /**
   * In applyConstraints, A maps to the L1_SDSPA bank: 0 sends A to L2, 1 sends L2 to A, 2 sends A
   * to A, and 3 sends L2 to L2.
   */
  public static final int MEMCONSTRAIND_IDX_A_TO_L2 = 0;
  public static final int MEMCONSTRAIND_IDX_L2_TO_A = 1;
  public static final int MEMCONSTRAIND_IDX_A_TO_A = 2;
  public static final int MEMCONSTRAIND_IDX_L2_TO_L2 = 3;

  public CopyZpIntTdb(String tag) {
    super(tag);
  }

  public CopyZpIntTdb(String tag,
                      Integer padDimIdx,
                      Integer beforePad,
                      Integer afterPad,
                      Integer intSrcDimIdx,
                      Integer intSnkDimIdx,
                      Integer interleaverType,
                      Integer maskIn,
                      Integer maskOut,
                      EtensorDescriptor input,
                      EtensorDescriptor output,
                      Integer memConstraint) {
    this(tag);
    setPadDimIdx(padDimIdx);
    setBeforePad(beforePad);
    setAfterPad(afterPad);
    setIntSrcDimIdx(intSrcDimIdx);
    setIntSnkDimIdx(intSnkDimIdx);
    setInterleaverType(interleaverType);
    setMaskOut(maskOut);
    setMaskIn(maskIn);
    setInPort(inPort, input);
    setOutPort(outPort, output);
    // The index is set before applyConstraints, which reads it to pick the banks.
    setMemConstraintsIdx(memConstraint);
    applyConstraints();
  }

  /**
   * Values are passed to setParamData as plain Integers, not wrapped in Param as in the other copy
   * boxes.
   */
  private void setPadDimIdx(Integer val) {
    setParamData(padDimIdx, val);
  }

  private void setBeforePad(Integer val) {
    // The before-pad value goes under the key prePadAfter, and getBeforePad reads that same key,
    // so the pair round-trips.
    setParamData("prePadAfter", val);
  }

  private void setAfterPad(Integer val) {
    // Likewise, the after-pad value goes under postPadAfter, which getAfterPad reads.
    setParamData("postPadAfter", val);
  }

  private void setIntSrcDimIdx(Integer val) {
    setParamData(intSrcDimIdx, val);
  }

  private void setIntSnkDimIdx(Integer val) {
    setParamData(intSnkDimIdx, val);
  }

  private void setInterleaverType(Integer val) {
    setParamData(interleaverType, val);
  }

  private void setMaskOut(Integer val) {
    setParamData(maskOut, val);
  }

  private void setMaskIn(Integer val) {
    setParamData(maskIn, val);
  }


  public Integer getPadDimIdx() {
    return getParamData(padDimIdx).getInt();
  }

  public Integer getBeforePad() {
    return getParamData("prePadAfter").getInt();
  }

  public Integer getAfterPad() {
    return getParamData("postPadAfter").getInt();
  }

  public Integer getIntSrcDimIdx() {
    return getParamData(intSrcDimIdx).getInt();
  }

  public Integer getIntSnkDimIdx() {
    return getParamData(intSnkDimIdx).getInt();
  }

  public Integer getInterleaverType() {
    return getParamData(interleaverType).getInt();
  }

  public Integer getMaskOut() {
    return getParamData(maskOut).getInt();
  }

  public Integer getMaskIn() {
    return getParamData(maskIn).getInt();
  }

  @Override
  public CopyZpIntTdb copy() {
    return new CopyZpIntTdb(this);
  }

  public CopyZpIntTdb(CopyZpIntTdb other) {
    super(other);
  }

  @Override
  public void applyConstraints() {
    EtensorDescriptor input = getPortData(inPort);
    EtensorDescriptor output = getPortData(outPort);

    final int memConstraintsIdx = getMemConstraintsIdx();
    // An index outside 0 to 3 matches no case and leaves both ports' banks unchanged, yet the box
    // is still marked memory-constrained below.
    switch (memConstraintsIdx) {
      // Example: index 0 puts the input mantissa in L1_SDSPA and the output mantissa in L2;
      // exponents go to VIRTUAL in every case.
      case MEMCONSTRAIND_IDX_A_TO_L2:
        // input:
        input.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        input.getExp().setMemBankName(MemBankNames.VIRTUAL);

        // output:
        output.getMant().setMemBankName(MemBankNames.L2);
        output.getExp().setMemBankName(MemBankNames.VIRTUAL);
        break;

      case MEMCONSTRAIND_IDX_L2_TO_A:
        // input:
        input.getMant().setMemBankName(MemBankNames.L2);
        input.getExp().setMemBankName(MemBankNames.VIRTUAL);

        // output:
        output.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        output.getExp().setMemBankName(MemBankNames.VIRTUAL);
        break;

      case MEMCONSTRAIND_IDX_A_TO_A:
        // input:
        input.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        input.getExp().setMemBankName(MemBankNames.VIRTUAL);

        // output:
        output.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        output.getExp().setMemBankName(MemBankNames.VIRTUAL);
        break;

      case MEMCONSTRAIND_IDX_L2_TO_L2:
        // input:
        input.getMant().setMemBankName(MemBankNames.L2);
        input.getExp().setMemBankName(MemBankNames.VIRTUAL);

        // output:
        output.getMant().setMemBankName(MemBankNames.L2);
        output.getExp().setMemBankName(MemBankNames.VIRTUAL);
        break;
    }

    setMemConstraint(true);
  }

  @Override
  public void calcInputs() {
    setInputUnsignedFromOutputs();
  }

  @Override
  public void calcOutputDescriptor() {
    setOutputUnsignedFromInputs();
  }

}
