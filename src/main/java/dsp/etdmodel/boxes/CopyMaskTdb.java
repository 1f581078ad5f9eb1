/*
 * Describes a masked copy box whose input and output ports share one memory bank, chosen by a
 * constraint index. It has an optional write-back mode in which the output port is bypassed to the
 * input. The mask value lives in a field and a parameter, while write-back, decompression and
 * sink-slice settings live only in the parameter store and read back with defaults when absent.
 * Value constructors set the ports before applyConstraints, which reads them. In write-back mode,
 * calcInputs copies the output's base and memory increment onto the input.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.TensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

import java.util.ArrayList;
import java.util.List;

public class CopyMaskTdb extends TdBox {
  /**
   * Port names come from CopyEngTdb, so both boxes use the same names.
   */
  public static String inPort = CopyEngTdb.inPort;
  public static String outPort = CopyEngTdb.outPort;
  public static String writeOut2In = "writeOut2In";
  public static String lenSnk = "lengthSnk";

  public static String outputShape = "outputShape";
  public static String offsetSnk = "offsetSnk";
  public static String incSnk = "incSnk";
  /**
   * Defaults to -1; the tag constructor publishes it as the maskVal parameter.
   */
  private int maskVal = -1;
  /**
   * Memory-constraint index values: 1 places both ports in L1_SDSPA, and 0 or any other value
   * places both in L2.
   */
  public static final int MEMCONSTRAIND_IDX_L2_TO_L2 = 0;
  public static final int MEMCONSTRAIND_IDX_L1A_TO_L1A = 1;

  public CopyMaskTdb(String tag) {
    super(tag);
    setMaskVal(maskVal);
    setInPort(inPort, new EtensorDescriptor());
    setOutPort(outPort, new EtensorDescriptor());
    setWriteOut2In(false);
    // Starts at L2-to-L2, so applyConstraints has an index even when no constructor chooses one.
    setMemConstraintsIdx(MEMCONSTRAIND_IDX_L2_TO_L2);
  }

  /**
   * Beyond what super(other) does, only the mask value and memory-constraint index are set here.
   */
  public CopyMaskTdb(CopyMaskTdb other) {
    super(other);
    setMaskVal(other.maskVal);
    setMemConstraintsIdx(other.getMemConstraintsIdx());
  }

  public CopyMaskTdb(String tag,
                     EtensorDescriptor input,
                     EtensorDescriptor output) {
    this(tag);
    // Republishes the default mask value already set by the tag constructor.
    setMaskVal(maskVal);
    setInPort(inPort, input);
    setOutPort(outPort, output);
    applyConstraints();
  }

  public CopyMaskTdb(String tag,
                     int numOfMasks,
                     EtensorDescriptor input,
                     EtensorDescriptor output,
                     boolean writeOut2In) {
    this(tag);
    setMaskVal(numOfMasks);
    setInPort(inPort, input);
    setWriteOut2In(writeOut2In);
    // In write-back mode the output port is bypassed to the input instead of taking the given
    // output descriptor, which then goes unused.
    if (writeOut2In) {
      setPortBypass(inPort, outPort);
    } else {
      setOutPort(outPort, output);
    }
    applyConstraints();
  }

  public CopyMaskTdb(String tag,
                     int numOfMasks,
                     EtensorDescriptor input,
                     EtensorDescriptor output,
                     boolean writeOut2In,
                     int processIdx) {
    // Delegates with the default L2-to-L2 constraint index.
    this(tag, numOfMasks, input, output, writeOut2In, processIdx, MEMCONSTRAIND_IDX_L2_TO_L2);
  }

  public CopyMaskTdb(String tag,
                     int numOfMasks,
                     EtensorDescriptor input,
                     EtensorDescriptor output,
                     boolean writeOut2In,
                     int processIdx,
                     int memConstraintsIdx) {
    this(tag, numOfMasks, input, output, writeOut2In);
    // The five-argument constructor already ran applyConstraints with the default index; setting
    // the chosen index and calling it again makes the port banks follow that index.
    setMemConstraintsIdx(memConstraintsIdx);
    setProcessIdx(processIdx);
    applyConstraints();
  }

  public CopyMaskTdb(String tag,
                     int numOfMasks,
                     boolean decompression,
                     List<Integer> decompressionLut,
                     List<Integer> offsetSnk,
                     List<Integer> incSnk,
                     List<Integer> lenSnk,
                     List<Integer> outputShape,
                     EtensorDescriptor input,
                     EtensorDescriptor output,
                     boolean writeOut2In) {
    this(tag);

    setMaskVal(numOfMasks);

    // Decompression parameters are stored before the ports are set; this constructor keeps the
    // default L2-to-L2 index.
    setDecompression(decompression, decompressionLut, offsetSnk, incSnk, lenSnk, outputShape);

    setInPort(inPort, input);
    setWriteOut2In(writeOut2In);
    if (writeOut2In) {
      setPortBypass(inPort, outPort);
    } else {
      setOutPort(outPort, output);
    }
    applyConstraints();
  }

  @Override
  public CopyMaskTdb copy() {
    return new CopyMaskTdb(this);
  }

  public int getMaskVal() {
    return maskVal;
  }

  public void setMaskVal(int maskVal) {
    setParamData("maskVal", new Param(maskVal));
    this.maskVal = maskVal;
  }

  /**
   * Writes all six values as parameters; getDecompressionLut later returns the table only while
   * the decompression flag is true.
   */
  public void setDecompression(boolean decompression,
                               List<Integer> decompressionLut,
                               List<Integer> offset_snk,
                               List<Integer> inc_snk,
                               List<Integer> len_snk,
                               List<Integer> output_shape) {
    setParamData("decompression", new Param(decompression));
    setParamData("decompression_lut", new Param(decompressionLut));
    this.setParamData(lenSnk, new Param(len_snk));
    setParamData(offsetSnk, new Param(offset_snk));
    setParamData(incSnk, new Param(inc_snk));
    setParamData(outputShape, new Param(output_shape));
  }

  @Override
  public void applyConstraints() {
    EtensorDescriptor input = getPortData(inPort);
    MemBankNames inOutMemBank;
    // Example: index 1 puts both mantissas in L1_SDSPA, while index 0, or an unlisted value such
    // as 5, puts both in L2; exponents go to VIRTUAL in every case.
    int memConstraintsIdx = getMemConstraintsIdx();
    if (memConstraintsIdx == MEMCONSTRAIND_IDX_L1A_TO_L1A) {
      inOutMemBank = MemBankNames.L1_SDSPA;
    } else {
      inOutMemBank = MemBankNames.L2;
    }
    input.getMant().setMemBankName(inOutMemBank);
    input.getExp().setMemBankName(MemBankNames.VIRTUAL);

    EtensorDescriptor output = getPortData(outPort);
    output.getMant().setMemBankName(inOutMemBank);
    output.getExp().setMemBankName(MemBankNames.VIRTUAL);

    setMemConstraint(true);
  }

  @Override
  public void calcInputs() {
    // The base and meminc copies below run after this call, so in write-back mode they are the
    // last values written to the input.
    setInputUnsignedFromOutputs();
    if (getWriteOut2In()) {
      TensorDescriptor mantOut = getPortData(outPort).getMant();
      TensorDescriptor expOut = getPortData(outPort).getExp();
      // A null output base leaves the input's base and meminc as they were; mantissa and exponent
      // are checked separately, so one can be copied without the other.
      if (mantOut.getBase() != null) {
        getPortData(inPort).getMant().setBase(mantOut.getBase());
        getPortData(inPort).getMant().setMeminc(mantOut.getMeminc());
      }
      if (expOut.getBase() != null) {
        getPortData(inPort).getExp().setBase(expOut.getBase());
        getPortData(inPort).getExp().setMeminc(expOut.getMeminc());
      }
    }
  }

  public boolean getWriteOut2In() {
    // The tag constructor stores false under this key, so any box built through it has the key.
    return getParamData(writeOut2In).getBoolean();
  }

  public void setWriteOut2In(boolean writeOut2In) {
    setParamData(CopyMaskTdb.writeOut2In, new Param(writeOut2In));
  }

  @Override
  public void calcOutputDescriptor() {
    setOutputUnsignedFromInputs();
  }

  public boolean getDecompression() {
    // A missing key reads as false, so a box built without setDecompression counts as not
    // decompressing.
    return getParams().containsKey("decompression") ?
        getParamData("decompression").getBoolean() : false;
  }

  public List<Integer> getOffsetSnk() {
    // This getter and the three below return a new empty list when the key is missing rather than
    // reading the store.
    return getParams().containsKey(offsetSnk) ? getParamData(offsetSnk).getIntList() : new ArrayList<Integer>();
  }

  public List<Integer> getIncSnk() {
    return getParams().containsKey(incSnk) ? getParamData(incSnk).getIntList() : new ArrayList<Integer>();
  }

  public List<Integer> getLengthSnk() {
    return getParams().containsKey(lenSnk) ? getParamData(lenSnk).getIntList() : new ArrayList<Integer>();
  }

  public List<Integer> getOutputShape() {
    return getParams().containsKey(outputShape) ? getParamData(outputShape).getIntList() : new ArrayList<Integer>();
  }

  public List<Integer> getDecompressionLut() {
    // Throws a RuntimeException when the flag is false or absent, even if a table was stored by
    // setDecompression with the flag false.
    if (getDecompression()) {
      return getParamData("decompression_lut").getIntList();
    }
    throw new RuntimeException("try to get decompression lut with decompression flag off");
  }
}
