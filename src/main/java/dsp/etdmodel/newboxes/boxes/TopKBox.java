/*
 * Describes a top-k box whose output is a one-dimensional tensor of kSize elements with a 32-bit
 * range. calcOutDesc derives the output from the kSize parameter alone, and the input's shape is
 * not used. toTdbox converts both descriptors into a TopKTdb that also receives kSize and the
 * input's logical size along its first SIMD dimension.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.TopKTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DMinMax;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;

public class TopKBox extends DBox {
	
	public static String outPort  = "output";
	public static String inPort = "input";
	public static String kSizeName = "kSize";

	public static final int OCH_SIMD = 8;

	public TopKBox(String tag, DTensorDesc input, int kSize) {
		super(tag);
		setInPort(inPort, input);
		setParamData(kSizeName, kSize);
		
		calcOutDesc();
	}
	
	public TopKBox(TopKBox other) {
		super(other);
	}
	

	@Override
	public TopKBox copy() {
		return new TopKBox(this);
	}

	@Override
	public void calcOutDesc() {
		List<Integer> outShape = calcOutShape();
		DQinfo outQInfo = calcOutQInfo();
		DMemInfo outMemInfo = calcOutMemInfo(outShape);
		DLogicInfo outLogicInfo = calcOutLogicInfo();
		DTensorDesc outDesc = new DTensorDesc(outShape, outQInfo, outMemInfo, outLogicInfo);
		setOutPort(outPort, outDesc);
	}

	private DLogicInfo calcOutLogicInfo() {
		List<Integer> pad = List.of(0);
		// One SIMD axis on dimension 0 that uses kSize as the vector count, each vector holding
		// OCH_SIMD elements, including the last one; padding lists are zero.
		DSimdAxis simdAxis = new DSimdAxis(0, OCH_SIMD, OCH_SIMD, getParamData(kSizeName).getInt());
		return new DLogicInfo(List.of(simdAxis), pad, pad);
	}

	private DMemInfo calcOutMemInfo(List<Integer> shape) {
		DTensorDesc ofmap = getPortData(outPort);
		// Memory info with a non-negative address is copied and kept; otherwise the output goes to
		// the L1_SDSPA bank with increments from the shape's distances.
		if (ofmap != null && ofmap.getMemInfo() != null && ofmap.getMemInfo().getAddress() >= 0) {
			return new DMemInfo(ofmap.getMemInfo());
		} else {
			DMemInfo memInfo = new DMemInfo(MemBankNames.L1_SDSPA);
			memInfo.setMemInc(new Shape(shape).getDimDistances());
			return memInfo;
		}
	}

	private DQinfo calcOutQInfo() {
		int inNBits = 32;
		double ml = Math.pow(2, inNBits - 1);

		List<DMinMax> minMaxList = new ArrayList<>(List.of(new DMinMax(-ml, ml)));
		return new DQinfo(minMaxList, List.of(), inNBits , false);
	}

	private List<Integer> calcOutShape() {
		int kSize = getParamData(kSizeName).getInt();
		// Shape is a single dimension of kSize, so kSize 5 gives [5].
		return new ArrayList<>(List.of(kSize));
	}
		
	@Override
	public TdBox toTdbox() {
		DTensorDesc ifmap = getPortData(inPort);
		DTensorDesc ofmap = getPortData(outPort);

		// The last argument is the input's logical size along its first SIMD dimension.
		return new TopKTdb(getTag(), 
				new EtensorDescriptor(dTensorDescToEtensorDesc(ifmap)), 
				new EtensorDescriptor(dTensorDescToEtensorDesc(ofmap)), 
				getParamData(kSizeName).getInt(),
				ifmap.getLogicSize(ifmap.getSimdFirstDim()));
	}

}
