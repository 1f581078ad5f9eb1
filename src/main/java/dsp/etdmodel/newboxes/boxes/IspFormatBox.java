/*
 * Reformats an input feature map according to the ispMode string parameter, producing a main
 * output and a scratch output. The shape depends on the mode, while quantization, memory and logic
 * info already on the output port are reused when present. The scratch port shares the shape,
 * qinfo and logic info but has its own memory: a virtual bank by default, or L2 for RAW10. toTdbox
 * copies ports and parameters into an IspFormatTdb and adds H and W taken from the output shape.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.IspMode;
import dsp.common.Param;
import dsp.common.Shape;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.IspFormatTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;

public class IspFormatBox extends DBox1In1Out {

	/**
	 * Used as a divisor and as a new dimension for RAW12/RAW10, and as a size multiplier for
	 * RAW12R.
	 */
	public final int C = 4; // num of sub images

	public static String scratchPort = "scratchPort"; // scratch output port name

	public IspFormatBox (String tag,String ispMode, DTensorDesc ifmap) {
		super(tag);
		setInPort(this.getInPortName(),ifmap);
		// The mode must be set before calcOutDesc, because both the shape and the scratch memory
		// bank depend on it.
		setIspMode(ispMode);
		calcOutDesc();
	}

	public IspFormatBox(IspFormatBox other) {
		super(other);
	}

	@Override
	public IspFormatBox copy() {
		return new IspFormatBox(this);
	}

	@Override
	public void calcOutDesc() {
		List<Integer> outShape = calcOutShape();
		DQinfo outQinfo = calcOutQInfo();
		DMemInfo outMemInfo = calcOutMemInfo();
		DLogicInfo outLogicInfo = calcOutLogicInfo();

		DTensorDesc outDesc = new DTensorDesc(outShape, outQinfo, outMemInfo, outLogicInfo);
		setOutPort(getOutPortName(), outDesc);

		// Only the memory info differs between the main and scratch outputs.
		DTensorDesc outScratchDesc = new DTensorDesc(outShape, outQinfo, calcOutMemInfoScratch(outShape), outLogicInfo);
		setOutPort(scratchPort, new DTensorDesc(outScratchDesc));
	}

	private List<Integer> calcOutShape() {
		DTensorDesc ifmapDesc = this.getPortData(getInPortName());
		List<Integer> outShape = new ArrayList<>(ifmapDesc.getShape());
		String ispMode=getIspMode();
		if( ispMode.equals("IRGBproprietaryRAW12") || ispMode.equals("IRGBproprietaryRAW10") ) {
			int simdIn = 128;
			int simdOut = 16;
			int inNumOfBits = ifmapDesc.getQinfo().getnBits();

			// The bit ratio uses integer division; e.g. a ratio of 2 with logical size 1000 gives
			// ceil(1000/(4*2*16)) = ceil(7.8) = 8.
			outShape.set(0,(int) Math.ceil( (double)ifmapDesc.getLogicSize(0) / (C * (IspMode.getInNumOfBits(ispMode)/inNumOfBits) * simdOut) ));
			// Inserting at index 2 shifts later dimensions up, so the input needs at least two
			// dimensions.
			outShape.add(2, C);
		} else if(ispMode.equals("IRGBproprietaryRAW12R")){
			int logicNumOfElementsInSimd=ifmapDesc.getLogicSize(ifmapDesc.getSimdFirstDim());
			int totalSize=logicNumOfElementsInSimd*C;
			int outNumOfBitsLogic= IspMode.getOutNumOfBits(ispMode);

			int outNumOfBitsPhy = 2;
			// E.g. 100 elements per SIMD times C gives 400; a 12-bit logical width makes 6 two-bit
			// units each, so 2400 units, then ceil(2400/128)=19 vectors.
			int totalSize2bits=totalSize*(outNumOfBitsLogic/outNumOfBitsPhy);
			int simdOut=128;		//the size of a single simd
			int simdDimSize=(int)Math.ceil((double)totalSize2bits/(double)simdOut);//num of simds in a dimension
			int H = outShape.get(1);
			// The shape becomes a fixed two-element list [vectors, H], dropping any dimensions
			// past index 1; other modes keep an editable copy of the input shape.
			outShape=List.of(simdDimSize,H);

		}
		return outShape;
	}

	//qinfo
	private DQinfo calcOutQInfo() {
		DQinfo outQinfo = null;
		// An existing qinfo is reused as is; otherwise a blank one is created.
		if (!isQinfoSet(getOutPortName())) {
			outQinfo = new DQinfo();
		} else {
			outQinfo = this.getPortData(getOutPortName()).getQinfo();
		}
		return outQinfo;
	}

	//Mem info
	private DMemInfo calcOutMemInfo() {
		DMemInfo outMemInfo = null;
		if (this.getPortData(getOutPortName()) != null && this.getPortData(getOutPortName()).getMemInfo() != null && this.getPortData(getOutPortName()).getMemInfo().isAllocated()) {
			outMemInfo = this.getPortData(getOutPortName()).getMemInfo();
		} else {
			// Memory that is not yet allocated defaults to the L2 bank.
			outMemInfo = new DMemInfo(MemBankNames.L2);
		}
		return outMemInfo;
	}

	private DMemInfo calcOutMemInfoScratch(List<Integer> outShape) {
		DMemInfo outMemInfo = null;
		if (this.getPortData(scratchPort) != null && this.getPortData(scratchPort).getMemInfo() != null && this.getPortData(scratchPort).getMemInfo().isAllocated()) {
			outMemInfo = this.getPortData(scratchPort).getMemInfo();
		} else {
			outMemInfo = new DMemInfo(MemBankNames.VIRTUAL);
			if(this.getIspMode().equals("IRGBproprietaryRAW10")){
				outMemInfo.setMemBank(MemBankNames.L2);
			}
			// Increments are set only for freshly created scratch memory; allocated memory keeps
			// its own.
			outMemInfo.setMemInc(new Shape(outShape).getDimDistances());
		}
		return outMemInfo;
	}

	//logic info
	private DLogicInfo calcOutLogicInfo(){
		DLogicInfo logicInfo = null;
		// The output's logic info is reused only if it already has at least one SIMD axis.
		if( (this.getPortData(getOutPortName())!= null && this.getPortData(getOutPortName()).getLogicInfo() != null) && !this.getPortData(getOutPortName()).getLogicInfo().getSimdAxis().isEmpty()) {
			logicInfo = this.getPortData(getOutPortName()).getLogicInfo();
		} else {
			logicInfo = new DLogicInfo();
		}
		return logicInfo;
	}

	public String getIspMode(){
		return getParamData("ispMode").getString();
	}

	public void setIspMode(String mode){
		setParamData("ispMode", new Param(mode));
	}

	@Override
	public IspFormatTdb toTdbox() {
		TdBox tdBox = super.toTdbox();
		IspFormatTdb tdb = new IspFormatTdb(tdBox.getTag());
		tdb.setAllPortsAndParams(tdBox);
		// H and W come from the output shape's dimensions 1 and 0.
		tdb.setParamData("H",tdb.getPortData("output").getMant().getShape().getDimSizes().get(1));
		tdb.setParamData("W",tdb.getPortData("output").getMant().getShape().getDimSizes().get(0));
		if(getIspMode().equals("IRGBproprietaryRAW12R")){
			// For RAW12R, output dim 0 counts 128-wide vectors of 2-bit units, so W is taken from
			// the input's logical dim 0 instead.
			tdb.setParamData("W",getInPort().getLogicShape().get(0));
		}
		return tdb;
	}

}
