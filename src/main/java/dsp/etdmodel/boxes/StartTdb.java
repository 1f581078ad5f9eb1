/*
 * Describes a start box with a single output port whose mantissa is pinned to the L2 bank, plus a
 * dynamicExp boolean parameter that both tag constructors set to false.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class StartTdb extends TdBox {
	
	static public String outPort = "out";
	public static final String dynamicExp = "dynamicExp";

	public StartTdb(String tag) {
		super(tag);
		setOutPort(outPort, new EtensorDescriptor());
		setRealEngine(false);
		setDynamicExp(false);
	}

	public StartTdb(String tag, EtensorDescriptor out) {
		super(tag);
		// The port gets a new EtensorDescriptor built from out. applyConstraints then edits the
		// port's descriptor, so the port must be set first.
		setOutPort(outPort, new EtensorDescriptor(out));
		applyConstraints();
		setRealEngine(false);
		setDynamicExp(false);
	}

	public StartTdb(StartTdb other) {
		super(other);
	}

	@Override
	public StartTdb copy() {
		return new StartTdb(this);
	}

	@Override
	public void applyConstraints() {
		EtensorDescriptor out = this.getPortData(outPort);
		out.getMant().setMemBankName(MemBankNames.L2);
		setMemConstraint(true);
	}

	public void setDynamicExp(boolean mode) {
		setParamData(dynamicExp, new Param(mode));
	}

	public boolean isDynamicExp() {
		return getParamData(dynamicExp).getBoolean();
	}
}
