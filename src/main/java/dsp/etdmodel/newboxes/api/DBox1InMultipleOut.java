/*
 * Defines a box with one input port "input" and numbered output ports made by appending the index,
 * e.g. "output3".
 */
package dsp.etdmodel.newboxes.api;

public class DBox1InMultipleOut extends DBox {

	private static String inPort = "input";
	private static String outPort = "output";

	public DBox1InMultipleOut(String tag) {
		super(tag);
	}

	public String getInPortName() {
		return inPort;
	}

	public String getOutPortName(int i) {
		return outPort + i;
	}
}
