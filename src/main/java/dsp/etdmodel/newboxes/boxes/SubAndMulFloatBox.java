/*
 * Models a box that takes an input tensor, a subtraction argument and a multiplier split into
 * mantissa and exponent tensors, and gives one 16-bit signed output. The constructor registers the
 * four inputs and the expOut parameter, then calcOutDesc derives the output shape, quantization,
 * memory and logic info from the input descriptor. toTdboxSg recomputes that descriptor and lowers
 * the box into a two-node graph. In that graph a MantUniteTdb merges the mantissa and exponent
 * inputs and feeds the SubAndMulFloatTdb. A port map tells callers which inner node and port each
 * outer port now maps to.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.MantExpUniteTdb;
import dsp.etdmodel.boxes.MantUniteTdb;
import dsp.etdmodel.boxes.SubAndMulFloatTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBoxMultipleIn1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DMinMax;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

public class SubAndMulFloatBox extends DBoxMultipleIn1Out {
	
	public static String inputPort  = "input";
	public static String subArgumentPort = "subArgument";
	public static String mulArgumentMantPort = "mulArgumentMant";
	public static String mulArgumentExpPort = "mulArgumentExp";
	public static String expOutParam = "expOut";
	
	/**
	 * The ratio IFMAP_SIMD/OFMAP_SIMD scales the HW dimension of the output, and OFMAP_SIMD is the
	 * SIMD size written into the output logic info.
	 */
	private final int OFMAP_SIMD = 16;
	private final int IFMAP_SIMD = 32;
	/**
	 * Indices into the input shape, which must have at least three dimensions.
	 */
	private final int HW_DIM      = 0;
	private final int CG_DIM      = 1;
	private final int GROUPS_DIM  = 2;


	public SubAndMulFloatBox(String tag, DTensorDesc input, DTensorDesc subArgument, DTensorDesc mulArgumentMant, DTensorDesc mulArgumentExp, int expOut) {
		super(tag);
		setInPort(inputPort, input);
		setInPort(subArgumentPort, subArgument);
		setInPort(mulArgumentMantPort, mulArgumentMant);
		setInPort(mulArgumentExpPort, mulArgumentExp);
		setParamData(expOutParam, expOut);		
		// Runs last, so every port and the expOut parameter are set before the output is derived.
		calcOutDesc();
	}
	
	public SubAndMulFloatBox(SubAndMulFloatBox other) {
		super(other);
	}
	

	@Override
	public SubAndMulFloatBox copy() {
		return new SubAndMulFloatBox(this);
	}

	@Override
	public void calcOutDesc() {
		DTensorDesc inDesc = getPortData(inputPort);
		
		// Integer math multiplies before dividing, so an HW size of 10 becomes 10*32/16 = 20; CG
		// and groups sizes pass through unchanged.
		List<Integer> outShape = List.of(inDesc.getShape().get(HW_DIM) * IFMAP_SIMD/OFMAP_SIMD, inDesc.getShape().get(CG_DIM), inDesc.getShape().get(GROUPS_DIM));
		
		DQinfo outQinfo = calcOutQInfo(inDesc);
		DMemInfo outMemInfo = new DMemInfo(calcOutMemInfo(outShape));
		DLogicInfo outLogicInfo = calcOutLogicInfo(inDesc);
		
		DTensorDesc outDesc = new DTensorDesc(outShape, outQinfo, outMemInfo, outLogicInfo);
		setOutPort(getOutPortName(), outDesc);
	}

	private DQinfo calcOutQInfo(DTensorDesc inDesc) {
		DQinfo outQinfo = new DQinfo(inDesc.getQinfo());
		// Every min/max entry becomes the symmetric range ±2^expOut, so expOut 3 gives -8..8; the
		// number of entries follows the input's list.
		double outMl = Math.pow(2., getParamData(expOutParam).getInt());
		List<DMinMax> newMinMaxList = new ArrayList<>();
		for (int i = 0; i < outQinfo.getMinMaxList().size(); i++) { //Because of sub operation min and max will be changed max + sub_argument calculate TBD
			newMinMaxList.add(new DMinMax(-outMl, outMl));
		}
		outQinfo.setMinMaxList(newMinMaxList);
		outQinfo.setnBits(16);
		outQinfo.setUnsigned(false); //TBD change sign due to sub argument
		return outQinfo;
	}

	private DMemInfo calcOutMemInfo(List<Integer> outShape) {
		// An output that already has allocated memory keeps it, so a later recompute does not
		// discard the allocation.
		if (getPortData(getOutPortName()) != null && getPortData(getOutPortName()).getMemInfo() != null && getPortData(getOutPortName()).getMemInfo().isAllocated()) {
			return getPortData(getOutPortName()).getMemInfo(); //Leave existing mem info
		}

		// A fresh output goes to the L2 bank, with per-dimension increments taken from the output
		// shape's distances.
		DMemInfo memInfo = new DMemInfo(MemBankNames.L2);
		memInfo.setMemInc( new Shape(outShape).getDimDistances());
		return memInfo;
	}
	
	private DLogicInfo calcOutLogicInfo(DTensorDesc inDesc) {
		DLogicInfo outLogicInfo = new DLogicInfo(inDesc.getLogicInfo());
		assert outLogicInfo.getSimdAxis().size() == 1 : "need to add support for multiple simd axes";
		// Copies the input logic info, then rescales its single SIMD axis from the input's first
		// SIMD dimension to OFMAP_SIMD lanes.
		outLogicInfo.updateSimdAxisOnSimdSizeChange(OFMAP_SIMD, inDesc.getSimdFirstDim()); 
		return outLogicInfo;
	}
	
	
	//right now everything is const, Need to set as function after all model is finish
	@Override
	public Tuple2<NodeGraph, Map<String, Tuple2<Node, String>>> toTdboxSg() {
		// Refreshes the output descriptor so the tdbox below is built from the current port data.
		calcOutDesc();
		TdBox tdBox = super.toTdbox(); //parse port for tdb
		
		SubAndMulFloatTdb tdb = new SubAndMulFloatTdb(tdBox.getTag());
		tdb.setAllPortsAndParams(tdBox);
		
		//TBD add parse input exp from DTensor desc in order to support etensor offset
		int inExp = (int) Calc.log2(getPortData(inputPort).getQinfo().getMinMaxList().get(0).max); //TBD max min should be from some function
		tdb.setParamData(SubAndMulFloatTdb.inputExpParam, inExp);
		
		
		NodeGraph subGraph = new NodeGraph();
		subGraph.addNode(tdb);

		//Unite node
		EtensorDescriptor mantDesc = new EtensorDescriptor (( tdb.getPortData(mulArgumentMantPort)).getMant(),  (tdb.getPortData(mulArgumentExpPort)).getMant());
		MantUniteTdb mantUniteTdb = new MantUniteTdb("uniteMant", mantDesc, mantDesc);
		subGraph.addNode(mantUniteTdb);
		
		subGraph.addEdge(mantUniteTdb, tdb, new EdgeInfo(MantUniteTdb.outPort, SubAndMulFloatTdb.mulArgumentPort));
		
		//Remove from tdb input and add connection instead
		tdb.getInPortsMapOrig().remove(mulArgumentMantPort);
		tdb.getInPortsMapOrig().remove(mulArgumentExpPort);
		tdb.setInPortData(SubAndMulFloatTdb.mulArgumentPort, mantUniteTdb.getPortData(MantExpUniteTdb.outPort));

		//Prepare mapping
		Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
		// Outer input and output ports map onto the tdb, while the mantissa and exponent ports map
		// onto the unite node's inputs.
		portMap.put(inputPort, new Tuple2<Node, String>(tdb, inputPort)); //In port to tbd
		portMap.put(subArgumentPort, new Tuple2<Node, String>(tdb, subArgumentPort)); 
		portMap.put(mulArgumentMantPort, new Tuple2<Node, String>(mantUniteTdb, MantUniteTdb.inMantPort));
		portMap.put(mulArgumentExpPort, new Tuple2<Node, String>(mantUniteTdb, MantUniteTdb.inExpPort));
		portMap.put(getOutPortName(), new Tuple2<Node, String>(tdb, getOutPortName()));

		return new Tuple2<NodeGraph, Map<String,Tuple2<Node,String>>>(subGraph, portMap);
	}

	

}
