/*
 * Describes a plain copy box with one input port and one output port that sets no memory banks of
 * its own; its descriptor calculations delegate to the TdBox unsigned helpers.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class CopyTdb extends TdBox {
  public static String inPort = "input";
  public static String outPort = "output";
  public CopyTdb(String tag) {
    super(tag);
    setInPort(inPort);
    setOutPort(outPort);
  }
  /**
   * Builds the output from the input. Mantissa and exponent keep the input's shape, meminc, bits,
   * simd and simdIdx but take the given base and memory bank, and the type is copied from the
   * input.
   */
  public CopyTdb(String tag,
                 EtensorDescriptor input,
                 int baseMant, int baseExp,
                 MemBankNames bankMant, MemBankNames bankExp) {
    super(tag);
    setInPort(inPort, input);
    TensorDescriptor mant = input.getMant();
    TensorDescriptor exp = input.getExp();

    setOutPort(outPort, new EtensorDescriptor(
        new TensorDescriptor(mant.getShape(), mant.getMeminc(), baseMant,
                             mant.getBits(), mant.getSimd(),mant.getSimdIdx(),
                             bankMant),
        new TensorDescriptor(exp.getShape(), exp.getMeminc(), baseExp,
                             exp.getBits(), exp.getSimd(),exp.getSimdIdx(),
                             bankExp),
        input.getType()
    ));
  }
  /**
   * Unlike the constructor above, this one takes the output descriptor exactly as given.
   */
  public CopyTdb(String tag,
                 EtensorDescriptor input, EtensorDescriptor output) {
    this(tag);
    setInPort(inPort, input);
    setOutPort(outPort, output);
  }
	public CopyTdb(CopyTdb other) {
    super(other);
	}
  @Override
  public CopyTdb copy() {
    return new CopyTdb(this);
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
