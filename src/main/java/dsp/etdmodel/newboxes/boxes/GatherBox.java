/*
 * Computes the output descriptor for a gather along axis 0, with a data input at index 0 and an
 * indices input at index 1. The output keeps the input's shape except dim 0, which becomes the
 * number of 256-bit vectors needed for numOfElems elements of outputNumOfBit bits. Quantization
 * copies the input's with nBits overridden, and memory increments are derived from the new shape.
 * Logic info rescales the indices' SIMD axis from 8 elements per vector to the output vector size.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.common.Param;
import dsp.common.Shape;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GatherBox extends SizeConstrainBox {

	public static final String outputNumOfBit = "outputNumOfBit";
	public static final String numOfElementsName = "numOfElems";

	public GatherBox(String tag) {
		// Two inputs, one output, broadcast input handling.
		super(tag, 2, 1, SizeConstrainBox.MultiInputsType.BROADCAST, false);
	}

	public GatherBox(String tag, DTensorDesc inSbData, DTensorDesc indixesSbData,
			Map<String, Param> params, int outNumOfBits) {
		this(tag);
		// The parameter map must include numOfElems, because calcOutDesc reads it.
		this.setParamData(params);
		setInPort(this.getInPortName(0),inSbData);
		setInPort(this.getInPortName(1), indixesSbData);
		// Set after the map, so this width is the one calcOutDesc reads.
		setParamData(outputNumOfBit, outNumOfBits);
		calcOutDesc();
	}

	public GatherBox(GatherBox other) {
		super(other);
	}

	@Override
	public GatherBox copy() {
		return new GatherBox(this);
	}

	@Override
	public int getMaxNumOfDim() {
		// Limits this box to at most two dimensions.
		return 2;
	}

	@Override
	public void calcOutDesc() {
		DTensorDesc in = getInPortData(0);
		List<Integer> outShape = new ArrayList<>(in.getShape());
		int gatherAxis=0; // gather along the first axis
		// The output holds outputNumOfBit-wide elements, 256 bits to a vector.
		int simdSize = Calc.trustedDiv(256, getParamData(outputNumOfBit).getInt());
		double numOfElements = getParamData(numOfElementsName).getInt();
		// Double division keeps the ceiling correct; e.g. 8-bit output gives 32 per vector, and
		// 100 elements give ceil(3.125)=4 vectors.
		int numOfVectors = (int) Math.ceil(numOfElements/simdSize);
		// Only dim 0 changes; the other dimensions come straight from the input.
		outShape.set(gatherAxis, numOfVectors);

		DQinfo outQinfo = calcOutQInfo(in);
		DMemInfo outMemInfo = calcOutMemInfo(outShape);
		DLogicInfo outLogicInfo = calcOutLogicInfo();

		DTensorDesc outDesc = new DTensorDesc(outShape, outQinfo, outMemInfo, outLogicInfo);
		setOutPort(getOutPortName(), outDesc);
	}

	// qinfo
	private DQinfo calcOutQInfo(DTensorDesc inDesc) {
		DQinfo outQinfo = new DQinfo(inDesc.getQinfo());
		outQinfo.setnBits(getParamData(outputNumOfBit).getInt());
		return outQinfo;
	}

	// memInfo
	private DMemInfo calcOutMemInfo(List<Integer> outShape) {
		if (this.getPortData(getOutPortName()) != null && this.getPortData(getOutPortName()).getMemInfo() != null && this.getPortData(getOutPortName()).getMemInfo().isAllocated()) {
			DMemInfo outMemInfo = this.getPortData(getOutPortName()).getMemInfo();
			// Increments are recomputed even for allocated memory, since dim 0 may have changed
			// size.
			outMemInfo.setMemInc(new Shape(outShape).getDimDistances());
			return outMemInfo;
		}
		DMemInfo memInfo = new DMemInfo();
		memInfo.setMemInc(new Shape(outShape).getDimDistances());
		return memInfo;
	}

	// logic info - should be updated due to the difference in the number of bits of the output

	private DLogicInfo calcOutLogicInfo() {
		DLogicInfo indicesLogicInfo = getInPortData(1).getLogicInfo();
		List<Integer> indicesShape = getInPortData(1).getShape();
		int indicesNumOfBits = getInPortData(1).getQinfo().getnBits();

		assert indicesLogicInfo.getSimdAxis().size() == 1 : "need to add support for multiple simd axes";
		DLogicInfo outLogicInfo = new DLogicInfo(indicesLogicInfo);

		DSimdAxis simdAxis = outLogicInfo.getSimdAxis().get(0);
		// E.g. indices shape[0]=4 with 3 in the last vector gives 3*8+3=27; with 16-bit output,
		// 27%16=11, so the last vector is non-full.
		int numOfElements = ((indicesShape.get(0))-1)*8 + simdAxis.lastVecNofElements;
		int outputNumOfBits = getParamData(outputNumOfBit).getInt();
		int outputsimdSize = Calc.trustedDiv(256,outputNumOfBits);
		// The ratio of index width to output width scales the offset down (floor) and the
		// increment (ceil) below.
		double numOfBitsFactor = (double)indicesNumOfBits/outputNumOfBits;
		simdAxis.lastVecNofElements = numOfElements%outputsimdSize;
		if(simdAxis.lastVecNofElements == 0){
			simdAxis.lastVecNofElements = outputsimdSize;
		}
		if (simdAxis.lastVecNofElements < outputsimdSize){
			simdAxis.nonFullVecLen = 1;
		}
		simdAxis.nonFullVecOffset = (int) Math.floor(simdAxis.nonFullVecOffset / numOfBitsFactor);
		simdAxis.nonFullVecInc = (int) Math.ceil(simdAxis.nonFullVecInc / numOfBitsFactor);
		simdAxis.simdSize = outputsimdSize;

		outLogicInfo.setUpdateLastVecNofElements(simdAxis.simdSize, indicesLogicInfo.getSimdAxis(0).lastVecNofElements, indicesLogicInfo.getPostPad());
		return outLogicInfo;
	}
}
