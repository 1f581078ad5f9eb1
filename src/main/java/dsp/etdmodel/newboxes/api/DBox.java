/*
 * Defines a graph node whose ports carry DTensorDesc descriptors and whose flags live partly in
 * node params, partly in fields. The realSb and processIdx values live only in params, while
 * dynamicSb is kept both in a field and in a param. toTdboxSg calls toTdbox, which turns each port
 * descriptor into an EtensorDescriptor through dTensorDescToEtensorDesc, builds a TdBox, and wraps
 * it in a one-node graph with a port lookup map. The is*Set checks let callers test which parts of
 * a port descriptor are filled in before converting it.
 */
package dsp.etdmodel.newboxes.api;

import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.common.enums.EtensorType;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DMinMax;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.etdmodel.newdesc.TensorGeneral;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

/**
 * A box node keyed by port name; in and out port maps keep insertion order, so conversion visits
 * ports in the order they were added.
 */
public class DBox extends Node<DTensorDesc> {

	/**
	 * getDynamicSbFlag reads this field, not the "dynamicSb" param; setDynamicSbFlag keeps both in
	 * step.
	 */
	private boolean dynamicSb = true; // indicate if the block is dynamic (will
										// be created dynamically during runtime
										// or static which will be set
										// statically)
	protected int processIdx = -1;
	protected boolean realEngine = true; // indicate if the engine is executable
	/**
	 * Only the copy constructor and isOutAffectIn touch this here.
	 */
	protected boolean isOutAffectIn = false;
	/**
	 * Param key used by setProcessIdx and getProcessIdx; getProcessIdx reads this param, not the
	 * processIdx field.
	 */
	public String processIdxParam = "processIdx"; // the process index param.

	/**
	 * Defaults: realSb param true, dynamicSb true in both field and param, processIdx param 0.
	 */
	public DBox(String tag) {
		super(tag);
		setRealSb(true); // this param is set by default to true. Defines if
							// the target engine is executable
		setDynamicSbFlag(true);
		setProcessIdx(0);
	}

	/**
	 * Port maps are rebuilt with a fresh DTensorDesc per entry, so edits to the copy's port
	 * descriptors do not reach the source box.
	 */
	public DBox(DBox dBox) {
		super(dBox);
		this.processIdx = dBox.processIdx;

		setRealSb(dBox.getIsRealSb());
		setDynamicSbFlag(dBox.getDynamicSbFlag());
		this.realEngine = dBox.isRealEngine();
		this.isOutAffectIn = dBox.isOutAffectIn;

		this.inPortsMap = new LinkedHashMap<>();
		this.outPortsMap = new LinkedHashMap<>();

		for (Map.Entry<String, DTensorDesc> mapEntry : dBox.getInPortsMap().entrySet()) {
			this.inPortsMap.put(mapEntry.getKey(), new DTensorDesc(mapEntry.getValue()));
		}

		for (Map.Entry<String, DTensorDesc> mapEntry : dBox.getOutPortsMap().entrySet()) {
			this.outPortsMap.put(mapEntry.getKey(), new DTensorDesc(mapEntry.getValue()));
		}
	}

	@Override
	public DBox copy() {
		return new DBox(this);
	}

	public void setInPort(String portName, DTensorDesc portData) {

		// Stores the given descriptor itself, so later changes by the caller are seen by the box.
		super.setInPortData(portName, portData);
	}

	public void setOutPort(String portName, DTensorDesc portData) {

		// Stores a copy, unlike setInPort, so the caller's object stays separate from the box's.
		super.setOutPortData(portName, new DTensorDesc(portData));
	}

	public void removeOutPort(String portName) {
		this.outPortsMap.remove(portName);
	}

	public void setRealSb(boolean isRealSb) {
		this.setParamData("realSb", isRealSb);
	}

	public boolean getIsRealSb() {
		return this.getParamData("realSb").getBoolean();
	}

	public void setDynamicSbFlag(boolean isDynamicSbFlag) {

		this.dynamicSb = isDynamicSbFlag;
		this.setParamData("dynamicSb", isDynamicSbFlag);
	}

	public boolean isRealEngine() {
		return realEngine;
	}

	public boolean isOutAffectIn() {
		return isOutAffectIn;
	}

	public boolean getDynamicSbFlag() {
		return dynamicSb;
	}

	public void setProcessIdx(int processIdx) {
		this.setParamData(processIdxParam, processIdx);
	}

	public int getProcessIdx() {
		return this.getParamData(processIdxParam).getInt();
	}

	/**
	 * Does nothing in DBox itself.
	 */
	public void calcOutDesc() {
	}

	public void calcInDesc() {
	}

	/****************************************************
	 * For TdBox Cast
	 ******************************************************/

	public TdBox toTdbox() {
		TdBox tdBox = new TdBox(this.getTag());
		tdBox.setMemWrEngine(true);
		tdBox.setRealEngine(this.getIsRealSb());
		tdBox.setDynamicFlag(this.getDynamicSbFlag());
		// Every "Box" in the type becomes "Tdb", e.g. "ReluBox" gives "ReluTdb".
		String nodeType = this.getNodeType().replaceAll("Box", "Tdb");
		tdBox.setNodeType(nodeType);

		for (Map.Entry<String, DTensorDesc> portEntry : this.inPortsMap.entrySet()) {
			String portName = portEntry.getKey();
			DTensorDesc dTensorDesc = portEntry.getValue();
			EtensorDescriptor etensorDescriptor = dTensorDescToEtensorDesc(dTensorDesc);
			tdBox.setInPort(portName, etensorDescriptor);
		}

		for (Map.Entry<String, DTensorDesc> portEntry : this.outPortsMap.entrySet()) {
			String portName = portEntry.getKey();
			DTensorDesc dTensorDesc = portEntry.getValue();
			EtensorDescriptor etensorDescriptor = dTensorDescToEtensorDesc(dTensorDesc);
			tdBox.setOutPort(portName, etensorDescriptor);
		}

		// The params are copied after the flags are set; the two flag keys are then dropped
		// because TdBox carries them through setRealEngine and setDynamicFlag.
		tdBox.setParamData(this.params);
		tdBox.removeParamData("dynamicSb");
		tdBox.removeParamData("realSb");

		return tdBox;
	}

	/**
	 * If an in port and an out port share a name, the out entry replaces the in entry in portMap;
	 * each entry points at the single TdBox under the same port name.
	 */
	public Tuple2<NodeGraph, Map<String, Tuple2<Node, String>>> toTdboxSg() {
		TdBox tdb = this.toTdbox();
		NodeGraph subGraph = new NodeGraph();
		subGraph.addNode(tdb);

		Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<String, Tuple2<Node, String>>();

		for (Map.Entry<String, EtensorDescriptor> entry : tdb.getInPortsMap().entrySet()) {
			portMap.put(entry.getKey(), new Tuple2<Node, String>(tdb, entry.getKey()));
		}
		for (Map.Entry<String, EtensorDescriptor> entry : tdb.getOutPortsMap().entrySet()) {
			portMap.put(entry.getKey(), new Tuple2<Node, String>(tdb, entry.getKey()));
		}

		return new Tuple2<NodeGraph, Map<String, Tuple2<Node, String>>>(subGraph, portMap);
	}

	public void setHardCoddedMemInfo(String portNme, MemBankNames memBank) {
		// Changes a copy and stores it back, so the earlier DMemInfo object is left as it was; a
		// missing port gives a NullPointerException.
		DMemInfo memInfo = new DMemInfo(getPortData(portNme).getMemInfo());
		memInfo.setMemBank(memBank);
		getPortData(portNme).setMemInfo(memInfo);
	}

	public boolean isLogicInfoSet(String portName) {
		// True only when the port exists, has logic info, and that info lists at least one simd
		// axis.
		if ((getPortData(portName) != null) && (getPortData(portName).getLogicInfo() != null)
				&& (!getPortData(portName).getLogicInfo().getSimdAxis().isEmpty())) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isMemInfoSet(String portName) {
		// Needs an allocated mem info, not only a non-null one.
		if ((getPortData(portName) != null) && (getPortData(portName).getMemInfo() != null)
				&& (getPortData(portName).getMemInfo().isAllocated())) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isQinfoSet(String portName) {
		if ((getPortData(portName) != null) && (getPortData(portName).getQinfo() != null)) {
			return true;
		} else {
			return false;
		}
	}

	// convert dtensor desc (new tensor description of the new backend) to
	// EtensorDescriptor (tensor description of the old backend flow)
	public static EtensorDescriptor dTensorDescToEtensorDesc(DTensorDesc dTensorDesc) {
		// mantissa part is Tensor descriptor: Fill missing fields mantissa
		// tensor description

		Shape mantShape = new Shape(dTensorDesc.getShape());
		// Needs mem info, qinfo and logic info with at least one simd axis on the descriptor; a
		// missing one makes these calls throw.
		List<Integer> mantMemInc = dTensorDesc.getMemInfo().getMemInc();
		int mantNbits = dTensorDesc.getQinfo().getnBits();
		boolean mantUnsigned = dTensorDesc.getQinfo().isUnsigned();
		int mantSimd = dTensorDesc.getSimdSize();
		// Only the first listed simd axis is carried over.
		int mantSimdAxis = ((DSimdAxis) dTensorDesc.getLogicInfo().getSimdAxis().get(0)).axis;
		MemBankNames mantMemBank = dTensorDesc.getMemInfo().getMemBank();
		List<Integer> mantDataPathDims = Arrays.asList();
		int mantBase = dTensorDesc.getMemInfo().getAddress();

		TensorDescriptor mant = new TensorDescriptor(mantShape, mantMemInc, mantNbits, mantSimd, mantSimdAxis,
				mantMemBank, mantDataPathDims, mantBase, mantUnsigned);

		// exponent part is Tensor descriptor: Generate & Fill missing fields
		// exponent tensor description
		TensorGeneral<DMinMax> minMaxTensor = dTensorDesc.getMinMaxTensor();
		List<Integer> minMaxScalarShape = minMaxTensor.getShape();
		// The exponent shape drops the min-max tensor's leading dimension, e.g. [2,4,8] gives
		// [4,8].
		List<Integer> minMaxVecShape = minMaxScalarShape.subList(1, minMaxScalarShape.size());

		Shape expShape = new Shape(minMaxVecShape);
		List<Integer> expMemInc = expShape.getDimDistances();
		// At least 8 bits: a 4-bit mantissa gives an 8-bit exponent, a 16-bit mantissa a 16-bit
		// one.
		int expNbits = Math.max(8, mantNbits);
		boolean expUnsigned = false;
		int expSimd = mantSimd;
		int expSimdAxis = mantSimdAxis;
		// The exponent has no real memory: virtual bank and a null base address.
		MemBankNames expMemBank = MemBankNames.VIRTUAL;
		List<Integer> expDataPathDims = Arrays.asList();
		Integer expBase = null;

		TensorDescriptor exp = new TensorDescriptor(expShape, expMemInc, expNbits, expSimd, expSimdAxis, expMemBank,
				expDataPathDims, expBase, expUnsigned);

		// create the Etensor descriptor
		return new EtensorDescriptor(mant, exp, EtensorType.FLP_VIRTUAL);
	}

}
