/*
 * Describes a two-input, one-output element-wise operation whose inputs are combined under
 * broadcast rules, keeping its operation type, shifts, quantization exponents and limits as named
 * params. The constructor that takes both input descriptors stores the params and then derives the
 * output descriptor through calcOutDesc. calcOutDesc combines a fresh common shape with any
 * quantization, memory and logic info already on the output port. toTdboxSg lowers the node into a
 * small graph: one BinaryOpTdb, plus a MantExpUniteTdb in front of each input that has a separate
 * exponent port. It also returns a map from this node's port names to the inner node and port that
 * should receive outside edges.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.common.Param;
import dsp.common.Shape;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.BinaryOpTdb;
import dsp.etdmodel.boxes.MantExpUniteTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

public class BinaryOpBox extends SizeConstrainBox {

	/**
	 * Names of params and ports, used as keys into the param and port maps; the lut and exponent
	 * ports are optional, and toTdboxSg wires each one only when data has been set on it.
	 */
	public static String input0Shift = "input0Shift";
	public static String input1Shift = "input1Shift";
	public static String outputShift = "outputShift";
	public static String lutPort = "lut_div";
	public static String input0ExpPort = "input0Exp"; // optional
	public static String input1ExpPort = "input1Exp"; // optional
	public static String binaryOpTypName = "binaryOpType";
	public static String vectorExponentIndicator = "vectorExponentIndicator";
	public static String simdBroadcastIndicator = "simdBroadcastIndicator";
	public static String simdBroadcastInputUnsigned = "simdBroadcastInputUnsigned"; 
	public static final String in0QinfoLog2MlName = "in0QinfoLog2Ml";
	public static final String in1QinfoLog2MlName = "in1QinfoLog2Ml";
	public static final String outQinfoLog2MlName = "ofmapQinfoLog2Ml";
	public static final String reluThHighName = "reluThHigh";
	public static final String maxExpName = "maxExp";
	
	/**
	 * Creates the node without input descriptors, so calcOutDesc is not run here; toTdboxSg reads
	 * all the named params, so the rest have to be supplied before it is called.
	 */
	public BinaryOpBox(String tag)
	{
		super(tag, 2, 1, MultiInputsType.BROADCAST, false);
		// input1 and output shifts default to 0
		this.setParamData(input1Shift, 0);
		this.setParamData(outputShift, 0);
	}
	
	public BinaryOpBox(String tag, String binaryOpType, int input0Shift, int input1Shift, int outputShift,  
			int in0QinfoLog2Ml, int in1QinfoLog2Ml, int outQinfoLog2Ml, DTensorDesc in0, DTensorDesc in1,
			int vectorExponentIndicator, int simdBroadcastInput, boolean simdBroadcastInputUnsigned,
			double reluThHigh, int maxExp)
	{
		// The superclass registers both input descriptors before calcOutDesc runs, because
		// calcOutDesc reads both input ports; outQinfoLog2Ml is stored separately since setParams
		// has no argument for it.
		super(tag,2,1, Arrays.asList(in0,in1), MultiInputsType.BROADCAST, false); 
		this.setParams(binaryOpType, input0Shift, input1Shift, outputShift,  
				in0QinfoLog2Ml, in1QinfoLog2Ml, vectorExponentIndicator, simdBroadcastInput, simdBroadcastInputUnsigned, reluThHigh, maxExp);
		this.setParamData(outQinfoLog2MlName, outQinfoLog2Ml);
		this.calcOutDesc();
	}

	/**
	 * Changes the bank on the port's existing mem info object in place, so the port must already
	 * hold a descriptor whose mem info is not null.
	 */
	public void setMemBank(String portName, MemBankNames memBank)
	{
		this.getPortData(portName).getMemInfo().setMemBank(memBank);
	}
	
	protected void setParams(String binaryOpType, int input0Shift, int input1Shift, int outputShift,  
			int in0QinfoLog2Ml, int in1QinfoLog2Ml, int vectorExponentIndicator, int simdBroadcastIndicator,
			boolean simdBroadcastInputUnsigned, double reluThHigh, int maxExp)
	{
		this.setParamData(binaryOpTypName, new Param(binaryOpType));
		// The qualified BinaryOpBox.input0Shift is the static key; the bare name here is the int
		// argument that shadows it, and the same holds for the other qualified keys below.
		this.setParamData(BinaryOpBox.input0Shift, input0Shift);
		this.setParamData(BinaryOpBox.input1Shift, input1Shift);
		this.setParamData(BinaryOpBox.outputShift, outputShift);
		this.setParamData(in0QinfoLog2MlName, in0QinfoLog2Ml);
		this.setParamData(in1QinfoLog2MlName, in1QinfoLog2Ml);
		this.setParamData(BinaryOpBox.vectorExponentIndicator, vectorExponentIndicator);
		this.setParamData(BinaryOpBox.simdBroadcastIndicator, simdBroadcastIndicator);
		this.setParamData(BinaryOpBox.simdBroadcastInputUnsigned, simdBroadcastInputUnsigned);
		this.setParamData(reluThHighName, new Param(reluThHigh));
		this.setParamData(maxExpName, maxExp);
	}

	/**
	 * The lut and exponent ports are extra inputs beyond the two counted by the constructor;
	 * toTdboxSg checks each for null to decide whether to wire it.
	 */
	public void   setLut(DTensorDesc lut) 
	{
		this.setInPort(lutPort, lut);
	}

	public void   setInput0Exp(DTensorDesc input0Exp) 
	{
		this.setInPort(input0ExpPort, input0Exp);
	}

	public void   setInput1Exp(DTensorDesc input1Exp) 
	{
		this.setInPort(input1ExpPort, input1Exp);
	}

	/**
	 * Used by copy(); this class has no instance fields of its own, so params and ports are
	 * whatever the superclass copy carries over.
	 */
	public BinaryOpBox(BinaryOpBox other) {
		super(other);
	}

	public BinaryOpBox(BinaryOpBox other, boolean copyOutput) {
		super(other, copyOutput);
	}

	@Override
	public BinaryOpBox copy() {
		return new BinaryOpBox(this);
	}

	@Override
	public void calcOutDesc() {
		
		DTensorDesc inDesc0 = this.getPortData(this.getInPortName(0));
		DTensorDesc inDesc1 = this.getPortData(this.getInPortName(1));
		// Reusing the current output descriptor instead of always building a new one keeps values
		// set on it earlier, such as an assigned address.
		DTensorDesc outDesc = this.getOutPort(0) == null ? new DTensorDesc(): this.getOutPort(0);
		// The output shape is the common shape of the two input shapes as computed by
		// Shape.CalcCommonOutShape.
		List<Integer> outShape = Shape.CalcCommonOutShape(inDesc0.getShape(), inDesc1.getShape());
		DQinfo outQinfo = calcOutQInfo();
		DMemInfo outMemInfo = calcOutMemInfo(outShape);
		DLogicInfo outLogicInfo = calcOutLogicInfo(inDesc0, inDesc1);
		DTensorDesc tempDesc = new DTensorDesc(outShape, outQinfo, outMemInfo, outLogicInfo);
		// to retain the originaly set address - because of constraints
		outDesc.copyIfNull(tempDesc);
		this.setOutPort(this.getOutPortName(), outDesc);
	}

	/**
	 * Returns the output port's current qinfo when it already has at least one min/max entry,
	 * otherwise a new DQinfo, so quantization set on the output survives a recomputation.
	 */
	private DQinfo calcOutQInfo()
	{
		DQinfo outQinfo; 
		
		if (this.getPortData(getOutPortName()) != null && this.getPortData(getOutPortName()).getQinfo() != null
				 && !this.getPortData(getOutPortName()).getQinfo().getMinMaxList().isEmpty())
			outQinfo = this.getPortData(getOutPortName()).getQinfo();
		else outQinfo = new DQinfo(); 
		
		return outQinfo; 
	}

	/**
	 * Same reuse rule for memory: an allocated output mem info is kept, otherwise a new DMemInfo
	 * is returned; outShape plays no part in the choice.
	 */
	private DMemInfo calcOutMemInfo(List<Integer> outShape)
	{
		DMemInfo memInfo = null;
		
		if (this.getPortData(getOutPortName()) != null && this.getPortData(getOutPortName()).getMemInfo() != null
				&& this.getPortData(getOutPortName()).getMemInfo().isAllocated())
		{
			memInfo = this.getPortData(getOutPortName()).getMemInfo();
		}
		else
		{
			memInfo = new DMemInfo();
		}

		return memInfo; 
	}

	/**
	 * Copies the logic info of whichever input is longer along its SIMD axis for the output;
	 * inDesc1 and inDesc2 are input 0 and input 1.
	 */
	private DLogicInfo calcOutLogicInfo(DTensorDesc inDesc1, DTensorDesc inDesc2 )
	{
		DLogicInfo in1LogicInfo = inDesc1.getLogicInfo();
		DLogicInfo in2LogicInfo = inDesc2.getLogicInfo();
		
		// Only one SIMD axis per input is handled; these asserts fire only when assertions are
		// enabled, and otherwise just the first axis of each list is read.
		assert in1LogicInfo.getSimdAxis().size() == 1:"need to add support for multiple simd axes";
		assert in2LogicInfo.getSimdAxis().size() == 1:"need to add support for multiple simd axes";

		int simdAxisIn1 = in1LogicInfo.getSimdAxis().get(0).axis;
		int simdAxisIn2 = in2LogicInfo.getSimdAxis().get(0).axis;
		
		// check in order to fix simd axis here see if a tensor is scalar.
		if(Calc.isAllEqualTo(inDesc1.getLogicShape(),1))
		{
				// An input whose logic shape is all ones is treated as a scalar and takes the
				// other input's SIMD axis, so the comparison below reads both shapes on the same
				// axis. For example, input 0 with shape [1,64,32] and axis 1, plus a scalar input
				// 1 with shape [1,1,1], gives input 1 axis 1; then 64 > 1 selects input 0's logic
				// info with axis 1.
				simdAxisIn1 = simdAxisIn2;
		}
		else if(Calc.isAllEqualTo(inDesc2.getLogicShape(),1))
				{
					simdAxisIn2 = simdAxisIn1;
				}
		
		DLogicInfo outLogicInfo;
		
		if( inDesc1.getShape().get(simdAxisIn1) < inDesc2.getShape().get(simdAxisIn2) )
		{
			// A new DSimdAxis and a new list replace the copied axis, so the chosen axis value is
			// written to a fresh object rather than to the DSimdAxis reached through the copy;
			// Arrays.asList yields a fixed-size list.
			outLogicInfo = new DLogicInfo(in2LogicInfo);
			DSimdAxis dSimdAxisOrig = outLogicInfo.getSimdAxis().get(0);
			DSimdAxis outDsimdAxis = new DSimdAxis(dSimdAxisOrig);
			outDsimdAxis.axis = simdAxisIn2;
			outLogicInfo.setSimdAxis(Arrays.asList(outDsimdAxis));
		}
		else if (inDesc1.getShape().get(simdAxisIn1) > inDesc2.getShape().get(simdAxisIn2) )
		{
			outLogicInfo = new DLogicInfo(in1LogicInfo);
			DSimdAxis dSimdAxisOrig = outLogicInfo.getSimdAxis().get(0);
			DSimdAxis outDsimdAxis = new DSimdAxis(dSimdAxisOrig);
			outDsimdAxis.axis = simdAxisIn1;
			outLogicInfo.setSimdAxis(Arrays.asList(outDsimdAxis));
		}
		else{
			// equals compares the Integer values, whereas == would compare references. When the
			// extents on the SIMD axis are equal, the input with the larger logic size on that
			// axis wins, and input 1 also wins a tie.
			if(inDesc1.getShape().get(simdAxisIn1).equals( inDesc2.getShape().get(simdAxisIn2)) )
			{
				if(inDesc1.getLogicSize(simdAxisIn1) > inDesc2.getLogicSize(simdAxisIn2))
				{
					outLogicInfo = new DLogicInfo(in1LogicInfo);
					DSimdAxis dSimdAxisOrig = outLogicInfo.getSimdAxis().get(0);
					DSimdAxis outDsimdAxis = new DSimdAxis(dSimdAxisOrig);
					outDsimdAxis.axis = simdAxisIn1;
					outLogicInfo.setSimdAxis(Arrays.asList(outDsimdAxis));
				}
				else // for simplicity just set to the second input.
				{
					outLogicInfo = new DLogicInfo(in2LogicInfo);
					DSimdAxis dSimdAxisOrig = outLogicInfo.getSimdAxis().get(0);
					DSimdAxis outDsimdAxis = new DSimdAxis(dSimdAxisOrig);
					outDsimdAxis.axis = simdAxisIn2;
					outLogicInfo.setSimdAxis(Arrays.asList(outDsimdAxis));
				}				
			}
			else // this is illegal !!!
			{
				outLogicInfo = new DLogicInfo(in1LogicInfo);
				DSimdAxis dSimdAxisOrig = outLogicInfo.getSimdAxis().get(0);
				DSimdAxis outDsimdAxis = new DSimdAxis(dSimdAxisOrig);
				outDsimdAxis.axis = simdAxisIn1;
				outLogicInfo.setSimdAxis(Arrays.asList(outDsimdAxis));
			}
		}
		
		return outLogicInfo;
	}
	
	/**
	 * True when the SIMD axis has extent 1 and its partial vector is a single element at offset 0.
	 */
	private boolean isBC(DSimdAxis dSimdAxis, List<Integer> shape)
	{
		return shape.get(dSimdAxis.axis) == 1 && 
				dSimdAxis.nonFullVecLen == 1 &&
				dSimdAxis.nonFullVecOffset == 0;
	}
	
	/**
	 * True when the last vector is full, or when the partial vector is one element at the last
	 * index of the axis; for example, an axis of extent 10 with nonFullVecOffset 9 and
	 * nonFullVecLen 1.
	 */
	private boolean isDefaultSimd(DSimdAxis dSimdAxis, List<Integer> shape)
	{
		return dSimdAxis.lastVecNofElements == dSimdAxis.simdSize ||
				(dSimdAxis.nonFullVecOffset == shape.get(dSimdAxis.axis)-1 &&
				dSimdAxis.nonFullVecLen == 1);
	}

	@Override
	public Tuple2<NodeGraph, Map<String, Tuple2<Node, String>>> toTdboxSg() {

		// The generic TdBox holds this node's ports and params; setAllPorts copies its ports onto
		// the BinaryOpTdb built below.
		TdBox tdBox = super.toTdbox();

		// The output exponent and signedness come from the first min/max entry of the output
		// qinfo, so the output must carry quantization with at least one entry before this call,
		// or get(0) throws.
		BinaryOpTdb tdb = new BinaryOpTdb(
				this.getTag(),
				this.getParamData(binaryOpTypName).getString(),
				this.getParamData(input0Shift).getInt(),
				this.getParamData(input1Shift).getInt(), 
				this.getParamData(outputShift).getInt(),
				this.getParamData(in0QinfoLog2MlName).getInt(), 
				this.getParamData(in1QinfoLog2MlName).getInt(),
				this.getOutPortData().getQinfo().getMinMaxList().get(0).getExp(), 
				this.getOutPortData().getQinfo().isUnsigned(),
				this.getParamData(vectorExponentIndicator).getInt(),
				this.getParamData(simdBroadcastIndicator).getInt(),
				this.getParamData(reluThHighName).getDouble(),
				this.getParamData(maxExpName).getInt(),
				0,
				DBox.dTensorDescToEtensorDesc(this.getInPortData(0)),
				DBox.dTensorDescToEtensorDesc(this.getInPortData(1)),
				DBox.dTensorDescToEtensorDesc(this.getOutPortData()));

		// The lut descriptor is attached only when the lut port holds data, and the same null
		// check below decides whether the lut appears in the port map.
		if (this.getPortData(lutPort) != null)
			tdb.setLut(DBox.dTensorDescToEtensorDesc(this.getPortData(lutPort)));
		// setting input, output and parameters
		tdb.setAllPorts(tdBox);
				
		NodeGraph subGraph = new NodeGraph(); 
		subGraph.addNode(tdb);
		// A LinkedHashMap keeps insertion order: lut, input 0 and its exponent, input 1 and its
		// exponent, then the output.
		Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<String, Tuple2<Node, String>>();
		if (this.getPortData(lutPort) != null)
			portMap.put(lutPort, new Tuple2<Node, String>(tdb, lutPort));
		
		// When input 0 has a separate exponent, a MantExpUniteTdb tagged "uniteinput0Exp" joins
		// mantissa and exponent and feeds input 0 of the BinaryOpTdb over an inner edge. The
		// BinaryOpTdb's own entries for both ports are removed and its input 0 is rebound to the
		// unite output. Outside edges for the mantissa and exponent are routed to the unite node's
		// inMantPort and inExpPort.
		if (this.getPortData(input0ExpPort) != null){
			MantExpUniteTdb mantExpUniteInput0Tdb = new MantExpUniteTdb(
					"unite"+input0ExpPort,
					tdb.getPortData(this.getInPortName(0)),
					tdb.getPortData(input0ExpPort));
			subGraph.addNode(mantExpUniteInput0Tdb);
			subGraph.addEdge(mantExpUniteInput0Tdb, tdb, 
					new EdgeInfo(MantExpUniteTdb.outPort,tdb.getInPortName(0)));
			tdb.getInPortsMapOrig().remove(this.getInPortName(0));
			tdb.getInPortsMapOrig().remove(input0ExpPort);
			tdb.setInPortData(tdb.getInPortName(0), mantExpUniteInput0Tdb.getPortData(MantExpUniteTdb.outPort));
			portMap.put(this.getInPortName(0), new Tuple2<Node, String>(mantExpUniteInput0Tdb, MantExpUniteTdb.inMantPort));
			portMap.put(input0ExpPort, new Tuple2<Node, String>(mantExpUniteInput0Tdb, MantExpUniteTdb.inExpPort));
		}
		else
			portMap.put(this.getInPortName(0), new Tuple2<Node, String>(tdb, tdb.getInPortName(0)));
		
		// Same rewiring for input 1, with the unite node tagged "uniteinput1Exp".
		if (this.getPortData(input1ExpPort) != null){
			MantExpUniteTdb mantExpUniteInput1Tdb = new MantExpUniteTdb(
					"unite"+input1ExpPort,
					tdb.getPortData(this.getInPortName(1)),
					tdb.getPortData(input1ExpPort));
			subGraph.addNode(mantExpUniteInput1Tdb);
			subGraph.addEdge(mantExpUniteInput1Tdb, tdb, 
					new EdgeInfo(MantExpUniteTdb.outPort,tdb.getInPortName(1)));
			tdb.getInPortsMapOrig().remove(this.getInPortName(1));
			tdb.getInPortsMapOrig().remove(input1ExpPort);
			tdb.setInPortData(tdb.getInPortName(1), mantExpUniteInput1Tdb.getPortData(MantExpUniteTdb.outPort));
			portMap.put(this.getInPortName(1), new Tuple2<Node, String>(mantExpUniteInput1Tdb, MantExpUniteTdb.inMantPort));
			portMap.put(input1ExpPort, new Tuple2<Node, String>(mantExpUniteInput1Tdb, MantExpUniteTdb.inExpPort));
		}
		else
			portMap.put(this.getInPortName(1), new Tuple2<Node, String>(tdb, tdb.getInPortName(1)));
		
		// The output has no unite step, so it always maps straight to the BinaryOpTdb's output
		// port.
		portMap.put(this.getOutPortName(), new Tuple2<Node, String>(tdb, tdb.getOutPortName()));
			
		return new Tuple2<NodeGraph, Map<String, Tuple2<Node, String>>>(subGraph, portMap);
	}
}
