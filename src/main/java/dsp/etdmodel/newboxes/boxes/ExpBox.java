/*
 * Builds the output tensor descriptor for a box that has one main input and two lookup-table
 * inputs. The constructor registers the two lookup-table ports and the dimension-limit parameter,
 * then runs calcOutDesc. calcOutDesc copies the input's shape and logic info into the output. It
 * keeps any quantization and memory info already on the output port, and copies the memory
 * increments from the input.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;

public class ExpBox extends SizeConstrainBox {
	// port names
	public static String lutMsbPort = "lutMsb";
	public static String lutLsbPort = "lutLsb";
	public static String outputPort = "output";

	/**
	 * Parameter key written by the constructor and read back by getMaxNumOfDim.
	 */
	private static String maxNofDims = "maxNofDims";

	public ExpBox(String tag,
				  DTensorDesc input,
				  DTensorDesc output,
				  DTensorDesc lutMsb,
				  DTensorDesc lutLsb,
				  boolean paddingFlag,
				  int nofDimsLimit) {
		super(tag, input, output, paddingFlag);

		setInPort(lutMsbPort, lutMsb);
		setInPort(lutLsbPort, lutLsb);
		setParamData(maxNofDims, nofDimsLimit);
		// Must run last, because it reads input port 0, which the superclass constructor sets.
		calcOutDesc();
	}


	public ExpBox(ExpBox other) {
		super(other);
	}

	@Override
	public ExpBox copy() {
		return new ExpBox(this);
	}

	@Override
	public void calcOutDesc(){
		DTensorDesc inDesc = getInPortData(0);

		List<Integer> outShape = calcOutShape(inDesc);
		DQinfo outQinfo = calcOutQInfo();
		DMemInfo outMemInfo = calcOutMemInfo(inDesc);
		DLogicInfo outLogicInfo = calcOutLogicInfo(inDesc);
		DTensorDesc outDesc = new DTensorDesc(outShape, outQinfo, outMemInfo, outLogicInfo);
		setOutPort(getOutPortName(), outDesc);
	}

	// shape
	private List<Integer> calcOutShape(DTensorDesc in){
		return new ArrayList<>(in.getShape());
	}

	//qinfo
	private DQinfo calcOutQInfo(){
		// Reuses the output's existing qinfo object so a quantization set earlier survives
		// recomputation; otherwise it starts from a blank one.
		return (this.getOutPort() != null  && this.getOutPort().getQinfo() != null) ? this.getOutPort().getQinfo() : new DQinfo();
	}

	//Mem info
	private DMemInfo calcOutMemInfo(DTensorDesc in){
		// An existing memory info is changed in place, so its bank and allocation stay; only the
		// increments are overwritten from the input.
		DMemInfo outMemInfo = (this.getOutPort() != null && this.getOutPort().getMemInfo() != null) ? this.getOutPort().getMemInfo() : new DMemInfo();
		outMemInfo.setMemInc(in.getMemInfo().getMemInc());
		return outMemInfo;
	}

	// logic info
	private DLogicInfo calcOutLogicInfo(DTensorDesc in){
		return new DLogicInfo(in.getLogicInfo());
	}

	public String getLutMsbPortName() {
		return lutMsbPort;
	}

	public String getLutLsbPortName() {
		return lutLsbPort;
	}

	public String getOutPortName() {
		return outputPort;
	}

	public DTensorDesc getOutPort() {
		return this.getPortData(getOutPortName());
	}

	@Override
	public int getMaxNumOfDim() {
		return getParamData(maxNofDims).getInt();
	}

}
