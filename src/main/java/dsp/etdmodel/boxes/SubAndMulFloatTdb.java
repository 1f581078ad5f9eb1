/*
 * Describes a float box in which an input, a subtraction argument and a multiplication argument
 * feed one output, with expIn and expOut integer parameters. The full constructor sets the ports
 * and parameters, then places the banks. Input and output mantissas go to L2 and argument
 * mantissas to L1_SDSPA. Every exponent goes to VIRTUAL except the multiplication argument's,
 * which also goes to L1_SDSPA.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class SubAndMulFloatTdb extends TdBox {
	
	static public String inputPort = "input";
	static public String subArgumentPort  = "subArgument";
	static public String mulArgumentPort  = "mulArgument";
	static public String outputPort = "output";
	static public String inputExpParam = "expIn";
	static public String outputExpParam = "expOut";
	
	
	public SubAndMulFloatTdb(
			String tag,
			EtensorDescriptor input,
			EtensorDescriptor subArgument,
			EtensorDescriptor mulArgument,
			EtensorDescriptor output,
			int expIn,
			int expOut
	) {
		super(tag);
		setInPort(inputPort, input);
		setInPort(subArgumentPort, subArgument);
		setInPort(mulArgumentPort, mulArgument);
		setParamData(inputExpParam, expIn);
		setParamData(outputExpParam, expOut);
		setOutPort(outputPort, output);
		applyConstraints();
	}

	/**
	 * Declares the four ports without descriptors and applies no bank constraints.
	 */
	public SubAndMulFloatTdb(String tag) {
		super(tag);
		setInPort(inputPort);
		setInPort(subArgumentPort);
		setInPort(mulArgumentPort);
		setOutPort(outputPort);
	}

	public SubAndMulFloatTdb(SubAndMulFloatTdb other) {
		super(other);
	}

	@Override
	public SubAndMulFloatTdb copy() {
		return new SubAndMulFloatTdb(this);
	}

	/**
	 * All four ports must already hold descriptors, because each one's mantissa and exponent are
	 * edited.
	 */
	@Override
	public void applyConstraints() {
		EtensorDescriptor input = getPortData(inputPort);
		input.getMant().setMemBankName(MemBankNames.L2);
		input.getExp().setMemBankName(MemBankNames.VIRTUAL);

		EtensorDescriptor subArgument = getPortData(subArgumentPort);
		subArgument.getMant().setMemBankName(MemBankNames.L1_SDSPA);
		subArgument.getExp().setMemBankName(MemBankNames.VIRTUAL);

		EtensorDescriptor mulArgument = getPortData(mulArgumentPort);
		mulArgument.getMant().setMemBankName(MemBankNames.L1_SDSPA);
		mulArgument.getExp().setMemBankName(MemBankNames.L1_SDSPA);

		EtensorDescriptor output = getPortData(outputPort);
		output.getMant().setMemBankName(MemBankNames.L2);
		output.getExp().setMemBankName(MemBankNames.VIRTUAL);

		setMemConstraint(true);
	}
}
