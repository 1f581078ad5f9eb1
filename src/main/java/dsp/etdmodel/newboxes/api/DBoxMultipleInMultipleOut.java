/*
 * Defines a box with numbered input and output ports, named by appending the index to "input" or
 * "output".
 */
package dsp.etdmodel.newboxes.api;

import dsp.etdmodel.newdesc.DTensorDesc;

public class DBoxMultipleInMultipleOut extends DBox {

	private static String inPort = "input";
	private static String outPort = "output";

	public DBoxMultipleInMultipleOut(String tag) {
		super(tag);
	}

	public DBoxMultipleInMultipleOut(DBoxMultipleInMultipleOut dboxMultipleInMultipleOut) {
		super(dboxMultipleInMultipleOut);
	}

	public String getInPortName(int i) {
		return inPort + i;
	}

	public String getOutPortName(int i) {
		return outPort + i;
	}

	/**
	 * The no-argument form names the first port, "input0", same as getInPortName(0).
	 */
	public String getInPortName() {
		return inPort+"0";
	}
	
	/**
	 * Builds the name directly, matching getOutPortName(i).
	 */
	public DTensorDesc getOutPort(int i){
		return this.getPortData(outPort + i);
	}
	
	public DTensorDesc getInPort(int i){
		return this.getPortData(inPort + i);
	}
	

	/**
	 * Same as getOutPortName(0), giving "output0".
	 */
	public String getOutPortName() {
		return outPort+"0";
	}

}
