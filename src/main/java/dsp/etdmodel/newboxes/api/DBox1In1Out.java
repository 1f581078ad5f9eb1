/*
 * Defines a box with one input port "input" and one output port "output"; its getters fetch those
 * ports' descriptors through getPortData.
 */
package dsp.etdmodel.newboxes.api;

import dsp.etdmodel.newdesc.DTensorDesc;

public class DBox1In1Out extends DBox {

	private static String inPort = "input";
	private static String outPort = "output";

	public DBox1In1Out(String tag) {
		super(tag);
	}

	public DBox1In1Out(DBox1In1Out dBox) {
		super(dBox);
	}

	public String getInPortName() {
		return inPort;
	}

	public String getOutPortName() {
		return outPort;
	}

	public DTensorDesc getInPort() {
		return this.getPortData(this.getInPortName());
	}

	public DTensorDesc getOutPort() {
		return this.getPortData(this.getOutPortName());
	}

}
