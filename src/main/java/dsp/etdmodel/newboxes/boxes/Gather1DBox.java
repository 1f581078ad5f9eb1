/*
 * Computes the output descriptor for a gather that reads the inputSlice port through the
 * indicesSlice port. Output shape, nBits and allocated memory are taken from whatever the output
 * port already holds. Logic info is derived from the indices' single SIMD axis, re-split from 8
 * elements per vector into vectors of 256 / input-nBits elements. toTdbox converts the box to a
 * Gather1DTdb carrying the output's element count.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.etdmodel.boxes.Gather1DTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBoxMultipleIn1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;

public class Gather1DBox extends DBoxMultipleIn1Out {

	public static final String inputSlicePort = "inputSlice";
	public static final String indicesSlicePort = "indicesSlice";

	public Gather1DBox(String tag, DTensorDesc inputSlice, DTensorDesc indicesSlice) {
		super(tag);
		setInPort(inputSlicePort, inputSlice);
		setInPort(indicesSlicePort, indicesSlice);
		calcOutDesc();
	}

	public Gather1DBox(Gather1DBox other) {
		super(other);
	}

	@Override
	public Gather1DBox copy() {
		return new Gather1DBox(this);
	}

	@Override
	public void calcOutDesc() {

		DTensorDesc inDesc = this.getPortData(inputSlicePort);
		List<Integer> outShape = new ArrayList<>();
		// The shape stays empty unless the output already has a non-empty one; that list is
		// reused, not copied.
		if(this.getPortData(getOutPortName()) != null && !this.getPortData(getOutPortName()).getShape().isEmpty()){
			outShape = this.getPortData(getOutPortName()).getShape(); // the shape is set by the user
		}
		DQinfo outQinfo = calcOutQInfo(inDesc);
		DMemInfo outMemInfo = calcOutMemInfo();
		DLogicInfo outLogicInfo = calcOutLogicInfo();
		DTensorDesc outDesc = new DTensorDesc(outShape, outQinfo, outMemInfo, outLogicInfo);
		setOutPort(getOutPortName(), outDesc);
	}

	private DQinfo calcOutQInfo(DTensorDesc inDesc) {
		DQinfo outQinfo = new DQinfo(inDesc.getQinfo());

		// default value is nBits=-1
		outQinfo.setnBits(-1);
		if(this.getPortData(getOutPortName()) != null && this.getPortData(getOutPortName()).getQinfo() != null) {
			if(this.getPortData(getOutPortName()).getQinfo().getnBits() != -1) {
				// set nBits to the value already set on the output
				outQinfo.setnBits(this.getPortData(getOutPortName()).getQinfo().getnBits());
			}
		}
		return outQinfo;
	}

	private DMemInfo calcOutMemInfo() {
		// Memory info is reused only once allocated; otherwise a fresh default is used.
		if (this.getPortData(getOutPortName()) != null && this.getPortData(getOutPortName()).getMemInfo() != null && this.getPortData(getOutPortName()).getMemInfo().isAllocated()) {
			return this.getPortData(getOutPortName()).getMemInfo();
		}
		return new DMemInfo();
	}

	private DLogicInfo calcOutLogicInfo() {
		DLogicInfo indicesLogicInfo = this.getPortData(indicesSlicePort).getLogicInfo();
		List<Integer> indicesShape = this.getPortData(indicesSlicePort).getShape();
		int indicesNumOfBits = this.getPortData(indicesSlicePort).getQinfo().getnBits();

		assert indicesLogicInfo.getSimdAxis().size() == 1 : "need to add support for multiple simd axes";
		DLogicInfo outLogicInfo = new DLogicInfo(indicesLogicInfo);

		DSimdAxis simdAxis = outLogicInfo.getSimdAxis().get(0);
		// Full index vectors hold 8 elements each, plus the last vector's count; e.g. shape[0]=3
		// with 5 in the last vector gives 2*8+5=21.
		int numOfElements = ((indicesShape.get(0))-1)*8 + simdAxis.lastVecNofElements;
		int outputNumOfBits = this.getPortData(inputSlicePort).getQinfo().getnBits();
		// Divides by the input's nBits, so that width must be nonzero; 16 bits gives 16 elements
		// per vector.
		int outputsimdSize = 256/outputNumOfBits;
		// E.g. 32-bit indices and 16-bit output give 2.0; an offset of 6 then becomes floor(3)=3,
		// and an increment of 3 becomes ceil(1.5)=2.
		double numOfBitsFactor = (double)indicesNumOfBits/outputNumOfBits;
		// With 21 elements and 16 per vector, the last vector holds 5 and is marked non-full.
		simdAxis.lastVecNofElements = numOfElements%outputsimdSize;
		// A zero remainder means the last vector is full, not empty.
		if(simdAxis.lastVecNofElements == 0){
			simdAxis.lastVecNofElements = outputsimdSize;
		}
		if (simdAxis.lastVecNofElements < outputsimdSize){
			simdAxis.nonFullVecLen = 1;
		}
		simdAxis.nonFullVecOffset = (int) Math.floor(simdAxis.nonFullVecOffset / numOfBitsFactor);
		simdAxis.nonFullVecInc = (int) Math.ceil(simdAxis.nonFullVecInc / numOfBitsFactor);
		simdAxis.simdSize = outputsimdSize;

		// Passes the new SIMD size together with the indices' original last-vector count and post
		// padding.
		outLogicInfo.setUpdateLastVecNofElements(simdAxis.simdSize, indicesLogicInfo.getSimdAxis(0).lastVecNofElements, indicesLogicInfo.getPostPad());
		return outLogicInfo;
	}

	@Override
	public Gather1DTdb toTdbox() {
		TdBox tdBox = super.toTdbox();
		Gather1DTdb tdb = new Gather1DTdb(tdBox.getTag());
		tdb.setAllPortsAndParams(tdBox);
		// Reads the output's logical size on dim 0, so calcOutDesc must already have set the
		// output port.
		tdb.setParamData("numOfElems", this.getPortData(getOutPortName()).getLogicSize(0));
		return tdb;
	}

}
