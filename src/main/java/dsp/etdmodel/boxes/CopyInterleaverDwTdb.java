/*
 * Describes a copy-interleaver box: a TdBox with one input port and one output port whose settings
 * are kept both in private fields and as named parameters. Each setter writes the parameter and
 * the field together. The stride and padding getters read the fields, while the slice getters read
 * only the parameter store. Every value constructor first runs the tag constructor to create
 * default ports. It then sets parameters, replaces the ports with the given descriptors, and calls
 * applyConstraints last, because that method edits the descriptors now on the ports.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

import java.util.ArrayList;
import java.util.List;

public class CopyInterleaverDwTdb extends TdBox {
  public static String inPort = "input";
  public static String outPort = "output";
  /**
   * InterleaverType, nofZeros and outDimMap have no defaults: they are 0, 0 and null until a value
   * constructor or the copy constructor sets them.
   */
  private int InterleaverType;
  private int nofZeros;
  private ArrayList<Integer> outDimMap;
  /**
   * Stride and all four padding amounts default to 1 in the fields, but the padding values appear
   * as parameters only once their setters run.
   */
  private int strideW = 1;
  private int zpHTop = 1;
  private int zpHLow = 1; 
  private int zpWLeft = 1;
  private int zpWRight = 1;

  public CopyInterleaverDwTdb(String tag) {
		super(tag);
		// Publishes the default stride of 1 as the strideW parameter, so that key exists even on a
		// box built from a tag alone.
		setStrideW(this.strideW);

		// Empty descriptors give the ports something to hold until a value constructor replaces
		// them.
		setInPort(inPort, new EtensorDescriptor());
		setOutPort(outPort, new EtensorDescriptor());
	}
  /**
   * Rewrites every setting through its setter, so the new box gets both fields and parameters.
   * outDimMap is passed on as the same list reference, while the three slice lists are rewrapped
   * in new ArrayLists by their setters.
   */
  public CopyInterleaverDwTdb(CopyInterleaverDwTdb other) {
    super(other);
    setInterleaverType(other.InterleaverType);
    setnofZeros(other.nofZeros);
    setoutDimMap(other.outDimMap);
    setStrideW(other.strideW);
    setOffset(other.getOffset());
    setInc(other.getInc());
    setLength(other.getLength());
    setZpHTop(other.getZpHTop());
    setZpHLow(other.getZpHLow());
    setZpWLeft(other.getZpWLeft());
    setZpWRight(other.getZpWRight());
	}
  @Override
  public CopyInterleaverDwTdb copy() {
    return new CopyInterleaverDwTdb(this);
  }
  public int getStrideW() {
    return strideW;
  }
  /**
   * Writes the parameter first and then the field; each setter in this class keeps this pairing,
   * so the two agree after any setter call.
   */
  public void setStrideW(int strideW) {
    setParamData("strideW", new Param(strideW));
    this.strideW = strideW;
  }
  public int getZpHTop() {
    return zpHTop;
  } 
  public void setZpHTop(int zpHTop) {
    setParamData("zpHTop", new Param(zpHTop));
    this.zpHTop = zpHTop;
  }                              
  public int getZpHLow() {
    return zpHLow;
  }                            
  public void setZpHLow(int zpHLow) {
    setParamData("zpHLow", new Param(zpHLow));
    this.zpHLow = zpHLow;
  }
	public int getZpWLeft() {
    return zpWLeft;
  }
  public void setZpWLeft(int zpWLeft) {
    setParamData("zpWLeft", new Param(zpWLeft));
    this.zpWLeft = zpWLeft;
  }
	public int getZpWRight() {
    return zpWRight;
  }
  public void setZpWRight(int zpWRight) {
    setParamData("zpWRight", new Param(zpWRight));
    this.zpWRight = zpWRight;
  }

  /**
   * Private: interleaver type, zero count and dimension map are set only from constructors.
   */
  private void setInterleaverType (int InterleaverType){
    setParamData("InterleaverType", new Param(InterleaverType));
    this.InterleaverType = InterleaverType;
  }

  private void setnofZeros (int nofZeros){
    setParamData("nofZeros", new Param(nofZeros));
    this.nofZeros = nofZeros;
  }

  /**
   * The field keeps the caller's list itself, so later changes made by the caller show through
   * getoutDimMap.
   */
  private void setoutDimMap (ArrayList<Integer> outDimMap){
    setParamData("outDimMap", new Param(outDimMap));
    this.outDimMap = outDimMap;
  }
  
  public int getInterleaverType() {
    return InterleaverType;
  }

  public int getnofZeros() {
    return nofZeros;
  }

  public ArrayList<Integer> getoutDimMap() {
    return outDimMap;
  }

  /**
   * Slice settings live only in the parameter store; wrapping the input in a new ArrayList keeps
   * later edits to the caller's list out of the stored value.
   */
  private void setOffset(List<Integer> list) {
    setParamData("sliceOffset", new Param(new ArrayList<Integer>(list)));
  }
  private void setInc(List<Integer> list) {
    setParamData("sliceInc", new Param(new ArrayList<Integer>(list)));
  }
  private void setLength(List<Integer> list) {
    setParamData("sliceLength", new Param(new ArrayList<Integer>(list)));
  }
  /**
   * Reads from the parameter store rather than a field, so it returns what setOffset stored, via
   * the full constructor or the copy constructor.
   */
  public List<Integer> getOffset() {
    return getParamData("sliceOffset").getIntList();
  }
  public List<Integer> getInc() {
    return getParamData("sliceInc").getIntList();
  }
  public List<Integer> getLength() {
    return getParamData("sliceLength").getIntList();
  }

  /**
   * Uses the default stride and padding of 1; the setStrideW call republishes the default already
   * set by the tag constructor.
   */
  public CopyInterleaverDwTdb(String tag,
                        int InterleaverType,
                        int nofZeros, 
                        ArrayList<Integer> outDimMap,
                        EtensorDescriptor input, EtensorDescriptor output) {
    this(tag);
    setInterleaverType(InterleaverType);
    setnofZeros(nofZeros);
    setoutDimMap(outDimMap);
    setStrideW(this.strideW);
    setInPort(inPort, input);
    setOutPort(outPort, output);
    applyConstraints();
  }
  /**
   * Same as the previous constructor but with an explicit stride; the padding fields keep their
   * default of 1.
   */
  public CopyInterleaverDwTdb(String tag,
                        int InterleaverType,     
                        int nofZeros,
                        int strideWidth,     
                        ArrayList<Integer> outDimMap,
                        EtensorDescriptor input, EtensorDescriptor output) {
    this(tag);
    setInterleaverType(InterleaverType);
    setnofZeros(nofZeros);
    setoutDimMap(outDimMap);
    setStrideW(strideWidth);
    setInPort(inPort, input);
    setOutPort(outPort, output);
    applyConstraints();
  }
  public CopyInterleaverDwTdb(String tag,
                        int InterleaverType,     
                        int nofZeros,
                        int strideWidth,
                        int zpHTop,
                        int zpHLow,     
                        int zpWLeft,
                        int zpWRight,
                        ArrayList<Integer> outDimMap,
                        EtensorDescriptor input, EtensorDescriptor output) {
    this(tag);
    setInterleaverType(InterleaverType);
    setnofZeros(nofZeros);
    setoutDimMap(outDimMap);
    setStrideW(strideWidth);
    setZpHTop(zpHTop);
    setZpHLow(zpHLow);
    setZpWLeft(zpWLeft);
    setZpWRight(zpWRight);
    setInPort(inPort, input);
    setOutPort(outPort, output);
    applyConstraints();
  } 
  /**
   * The only value constructor that sets slice offset, increment and length; the other value
   * constructors leave those parameters unset.
   */
  public CopyInterleaverDwTdb(String tag,
                        int InterleaverType,     
                        int nofZeros,
                        int strideWidth,
                        int zpHTop,
                        int zpHLow,     
                        int zpWLeft,
                        int zpWRight,
                        ArrayList<Integer> outDimMap,
                        List<Integer> offset,
                        List<Integer> inc,
                        List<Integer> length,
                        EtensorDescriptor input,
                        EtensorDescriptor output) {
    this(tag);
    setInterleaverType(InterleaverType);
    setnofZeros(nofZeros);
    setoutDimMap(outDimMap);
    setStrideW(strideWidth);
    setZpHTop(zpHTop);
    setZpHLow(zpHLow);
    setZpWLeft(zpWLeft);
    setZpWRight(zpWRight);
    setOffset(offset);
    setInc(inc);
    setLength(length);
    setInPort(inPort, input);
    setOutPort(outPort, output);
    applyConstraints();
  }
 
  @Override
  public void applyConstraints() {
    // Places the input mantissa in L2 and the output mantissa in L1_SDSPC, and sends both exponent
    // parts to VIRTUAL; only the output mantissa gets addDataPathDim(2).
    EtensorDescriptor input = getPortData(inPort);
    input.getMant().setMemBankName(MemBankNames.L2);
    input.getExp().setMemBankName(MemBankNames.VIRTUAL);

    EtensorDescriptor output = getPortData(outPort);
    output.getMant().setMemBankName(MemBankNames.L1_SDSPC);
    output.getMant().addDataPathDim(2);
    output.getExp().setMemBankName(MemBankNames.VIRTUAL);

    // Marks the box as memory-constrained once the banks are assigned.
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
