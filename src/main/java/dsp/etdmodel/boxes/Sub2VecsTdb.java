/*
 * Describes a two-input vector subtraction box with shift0 and shift1 parameters and one output.
 * The full constructor stores the shifts, the ports and a memory-constraint index.
 * applyConstraints then places both input mantissas in L1_SDSPA and all exponents in VIRTUAL. It
 * places the output mantissa in L1_SDSPA or L2 depending on the index.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class Sub2VecsTdb extends TdBox {
	
	/**
	 * Values of the memory-constraint index read in applyConstraints; they choose the bank for the
	 * output mantissa.
	 */
	public final static Integer MEM_CONSTRAINTS_OUTPUT_L1 = 0;
	public final static Integer MEM_CONSTRAINTS_OUTPUT_L2 = 1;
	static public String inPort0 = "in0";
	static public String inPort1 = "in1";
	static public String shift0 = "shift0";
	static public String shift1 = "shift1";
	static public String outPort = "out";
	
	public Sub2VecsTdb(String tag) {
		super(tag);
		setRealEngine(true);
		setMemWrEngine(true);
	}

	public Sub2VecsTdb(String tag, int shift0, int shift1, EtensorDescriptor input0, EtensorDescriptor input1, EtensorDescriptor output, Integer memConstraintsIdx) {
		this(tag);
		// The int parameters shadow the static key names, so the keys are qualified with the class
		// name.
		setParamData(Sub2VecsTdb.shift0, shift0);
		setParamData(Sub2VecsTdb.shift1, shift1);
		setInPort(inPort0, input0);
		setInPort(inPort1, input1);
		setOutPort(outPort, output);
		setMemConstraintsIdx(memConstraintsIdx);
		applyConstraints();
	}

	public Sub2VecsTdb(Sub2VecsTdb other) {
		super(other);
	}

	@Override
	public Sub2VecsTdb copy() {
		return new Sub2VecsTdb(this);
	}

	@Override
	public void applyConstraints() {
		EtensorDescriptor ifmap1 = this.getPortData(inPort1);
		EtensorDescriptor ifmap0 = this.getPortData(inPort0);
		EtensorDescriptor ofmap = this.getPortData(outPort);
		
		ifmap0.getMant().setMemBankName(MemBankNames.L1_SDSPA);
		ifmap0.getExp().setMemBankName(MemBankNames.VIRTUAL);
		
		ifmap1.getMant().setMemBankName(MemBankNames.L1_SDSPA);
		ifmap1.getExp().setMemBankName(MemBankNames.VIRTUAL);
		
		// The int is compared to the Integer constants by unboxing, so values are compared, not
		// identity. An index other than 0 or 1 leaves the output banks untouched but still marks
		// the box constrained.
		int memConstraintsIdx = getMemConstraintsIdx();
		if(memConstraintsIdx == MEM_CONSTRAINTS_OUTPUT_L1) {
			ofmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
			ofmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
		}else if(memConstraintsIdx == MEM_CONSTRAINTS_OUTPUT_L2){
			ofmap.getMant().setMemBankName(MemBankNames.L2);
			ofmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
		}
		
		setMemConstraint(true);
	}
}
