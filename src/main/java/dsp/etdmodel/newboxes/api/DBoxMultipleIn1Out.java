/*
 * Defines a box with numbered input ports made by appending the index, e.g. index 2 gives
 * "input2", and one output port "output".
 */
package dsp.etdmodel.newboxes.api;

public class DBoxMultipleIn1Out extends DBox {

	private static String inPort = "input";
	private static String outPort = "output";

	public DBoxMultipleIn1Out(String tag) {
		super(tag);
	}

	public DBoxMultipleIn1Out(DBoxMultipleIn1Out dboxMultipleIn1Out) {
		super(dboxMultipleIn1Out);
	}

	public String getInPortName(int i) {
		return inPort + i;
	}

	public String getOutPortName() {
		return outPort;
	}
}
