/*
 * Describes a box-decode node with anchors, ifmap and lut inputs, an ofmap output and four loop
 * outputs, holding five integer params both as fields and as named params. The full constructor
 * pins the three inputs to L1_SDSPA. It builds each loop output from a two-dimension shape sized
 * by the anchors, with qinfo taken from the ifmap and anchors ports, so those inputs have to be
 * set first. toTdbox copies ports and params into a BoxDecode1AxisTdb and adds an input exponent
 * derived from the ifmap range.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.common.Param;
import dsp.common.Shape;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.BoxDecode1AxisTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBoxMultipleInMultipleOut;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.Arrays;

public class BoxDecode1AxisBox extends DBoxMultipleInMultipleOut {

	// set input ports
	public static String anchorsPort = "anchors";
	public static String ifmapPort = "ifmap";
	
	// set output ports
	public static String ofmapPort = "ofmap";
	
	// dynamic lut
	public static String lutPort = "lut";
	
	// loops
	public static String loops1c3cPort = "loops1c3c";
	public static String loops1w3wPort = "loops1w3w";
	public static String loops2Qtx4lowPort = "loops2Qtx4low";
	public static String loops2ExpLut4hghPort = "loops2ExpLut4hgh";
	
	// set params
	private int factorX;
	private int factorWX;
	private int thrXlow;
	private int thrXhigh;
	private int expDelta;
	
	public BoxDecode1AxisBox(String tag) {
		
		super(tag);
	}
	
	public BoxDecode1AxisBox(String tag, int  factorX, int factorWX, int thrXlow, int thrXhigh, int expDelta, DTensorDesc anchors,
			DTensorDesc ifmap, DTensorDesc ofmap, DTensorDesc lut) {
		this(tag);
		
		setInPort(anchorsPort, anchors);
		setInPort(ifmapPort, ifmap);
		setInPort(lutPort, lut);
		setOutPort(ofmapPort,ofmap);
		
		setFactorX(factorX);
		setFactorWX(factorWX);
		setThrXlow(thrXlow);
		setThrXhigh(thrXhigh);
		setexpDelta(expDelta);
		
		// the destination memory bank is fixed
		Shape loopMant = Shape.setByIndexList(Arrays.asList(0,1),Arrays.asList(anchors.getShape().get(0),1));
		
		// The banks for the three inputs are fixed here; the ifmap and anchors ports are set above
		// because getDataHolderQInfo reads them.
		setHardCoddedMemInfo(anchorsPort, MemBankNames.L1_SDSPA);
		setHardCoddedMemInfo(ifmapPort, MemBankNames.L1_SDSPA);
		setHardCoddedMemInfo(lutPort, MemBankNames.L1_SDSPA);
	
		// Each loop output has two dims: the anchors' first extent and 1, so anchors shape [100,4]
		// gives [100,1]. Each also gets its own new qinfo, mem info and logic info objects.
		setOutPort(loops1c3cPort,new DTensorDesc(loopMant.getDimSizes(), new DQinfo(getDataHolderQInfo()),
				new DMemInfo(getDataHolderMemInfo(loopMant)), new DLogicInfo(ofmap.getLogicInfo())));
		
		setOutPort(loops1w3wPort,new DTensorDesc(loopMant.getDimSizes(), new DQinfo(getDataHolderQInfo()),
				new DMemInfo(getDataHolderMemInfo(loopMant)), new DLogicInfo(ofmap.getLogicInfo())));
		
		setOutPort(loops2Qtx4lowPort,new DTensorDesc(loopMant.getDimSizes(), new DQinfo(getDataHolderQInfo()),
				new DMemInfo(getDataHolderMemInfo(loopMant)), new DLogicInfo(ofmap.getLogicInfo())));
		
		setOutPort(loops2ExpLut4hghPort,new DTensorDesc(loopMant.getDimSizes(), new DQinfo(getDataHolderQInfo()),
				new DMemInfo(getDataHolderMemInfo(loopMant)), new DLogicInfo(ofmap.getLogicInfo())));
	}
	
	/**
	 * A superclass constructor cannot set these private fields, so they are copied here through
	 * the setters, which also rewrite the matching param entries.
	 */
	public BoxDecode1AxisBox(BoxDecode1AxisBox other) {
		super(other);
		setFactorX(other.getFactorX());
		setFactorWX(other.getFactorWX());
		setThrXlow(other.getThrXlow());
		setThrXhigh(other.getThrXhigh());
		setexpDelta(other.getexpDelta());
	}
	
	@Override
	public BoxDecode1AxisBox copy() {
		return new BoxDecode1AxisBox(this);
	}
	
	public int getFactorX() {
		return factorX;
	}

	public void setFactorX(int factorX) {
		this.setParamData("factorX",new Param(factorX));
		this.factorX = factorX;
	}
	
	public int getFactorWX() {
		return factorWX;
	}

	public void setFactorWX(int factorWX) {
		this.setParamData("factorWX",new Param(factorWX));
		this.factorWX = factorWX;
	}
	
	public int getThrXlow() {
		return thrXlow;
	}

	public void setThrXlow(int thrXlow) {
		this.setParamData("thrXlow",new Param(thrXlow));
		this.thrXlow = thrXlow;
	}
	
	public int getThrXhigh() {
		return thrXhigh;
	}
	
	public int getexpDelta() {
		return expDelta;
	}


	public void setThrXhigh(int thrXhigh) {
		this.setParamData("thrXhigh",new Param(thrXhigh));
		this.thrXhigh = thrXhigh;
	}
	
	public void setexpDelta(int expDelta) {
		this.setParamData("expDelta",new Param(expDelta));
		this.expDelta = expDelta;
	}
	
	/**
	 * The new L1_SDSPA mem info takes the given shape's dimension distances as its memory
	 * increments.
	 */
	public DMemInfo getDataHolderMemInfo(Shape loopMant) {
		DMemInfo dataHolderMemInfo = new DMemInfo(MemBankNames.L1_SDSPA);
		dataHolderMemInfo.setMemInc(loopMant.getDimDistances());
		return dataHolderMemInfo;
	}
	
	/**
	 * Starts from the ifmap's qinfo and replaces its min/max list with the anchors' list; both
	 * ports must be set and carry qinfo.
	 */
	public DQinfo getDataHolderQInfo() {
		DQinfo dataHolderQInfo = new DQinfo(this.getPortData(ifmapPort).getQinfo());
		dataHolderQInfo.setMinMaxList(this.getPortData(anchorsPort).getQinfo().getMinMaxList());
		return dataHolderQInfo;

	}

	@Override
	public BoxDecode1AxisTdb toTdbox() {
		
		TdBox tdBox = super.toTdbox();
		BoxDecode1AxisTdb tdb = new BoxDecode1AxisTdb(tdBox.getTag());
		
		// copy the ports and the params from the tdBox
		tdb.setAllPortsAndParams(tdBox);
		
		// Only the first min/max entry of the ifmap is used, and it must exist; the (int) cast
		// truncates toward zero, so a result of 2.58 becomes 2 and -0.5 becomes 0.
		double mlIn = getInPortsMap().get(ifmapPort).getQinfo().getMinMaxList().get(0).max;
		int expIn = (int) Calc.log2(mlIn);
		tdb.setexpIn(expIn);
		tdb.setFactorX(getFactorX());
		tdb.setFactorWX(getFactorWX());
		tdb.setThrXlow(getThrXlow());
		tdb.setThrXhigh(getThrXhigh());
		tdb.setexpDelta(getexpDelta());
		
		
		return tdb;
	}
}
