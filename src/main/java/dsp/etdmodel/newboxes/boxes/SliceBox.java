/*
 * Models a strided slice of a tensor: per-axis offset, step and length lists are stored as box
 * parameters, and the output descriptor is derived from the input descriptor. calcOutDesc uses the
 * length list as the output shape, then derives quantization ranges, memory placement and
 * padding/SIMD layout separately. calcInDesc works the other way, pushing the output bank and
 * address back onto the input. toTdbox exports the same three lists into a SliceTdb.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.common.Param;
import dsp.common.Pattern;
import dsp.common.TestOptions;
import dsp.common.Triplet;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.SliceTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DMinMax;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.etdmodel.newdesc.TensorGeneral;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SliceBox extends DBox1In1Out {


	public SliceBox(String tag,
					List<Integer> offset,
					List<Integer> inc,
					List<Integer> length,
					DTensorDesc tensorDesc) {
		super(tag);
		realEngine = false;
		setInPort(getInPortName(), tensorDesc);
		setOffset(offset);
		setInc(inc);
		setLength(length);

		// Must run after the in port and all three parameter lists are set, because every
		// derivation reads them.
		calcOutDesc();
	}


	/**
	 * Slices a single axis. oneDimSlice builds the full-rank lists and a complete box, and that
	 * box is passed to the copy constructor.
	 */
	public SliceBox(String tag, DTensorDesc in, int dimIdx, int from, int inc, int length) {
		this(oneDimSlice(tag, in, dimIdx, from, inc, length));
	}

	private void setOffset(List<Integer> offset) {
		setParamData("sliceOffset", new Param(offset));
	}

	private void setInc(List<Integer> inc) {
		setParamData("sliceInc", new Param(inc));
	}

	private void setLength(List<Integer> lengthShape) {
		setParamData("sliceLength", new Param(lengthShape));
	}

	public List<Integer> getOffset() {
		return getParamData("sliceOffset").getIntList();
	}

	public List<Integer> getInc() {
		return getParamData("sliceInc").getIntList();
	}

	public List<Integer> getLength() {
		return getParamData("sliceLength").getIntList();
	}


	public SliceBox(SliceBox other) {
		super(other);
	}

	@Override
	public SliceBox copy() {
		return new SliceBox(this);
	}

	@Override
	public void calcOutDesc() {
		// The output shape is exactly the length list, so its size has to match the input rank for
		// the per-axis loops below.
		List<Integer> outShape = new ArrayList<>(getLength());
		DTensorDesc inDesc = getPortData(getInPortName());

		DQinfo outQinfo = calcOutQInfo(inDesc);

		DMemInfo outMemInfo = calcOutMemInfo(inDesc);

		DLogicInfo outLogicInfo = calcOutLogicInfo(inDesc, outShape);

		DTensorDesc outDesc = new DTensorDesc(outShape, outQinfo, outMemInfo, outLogicInfo);
		setOutPort(getOutPortName(), outDesc);
	}

	private DQinfo calcOutQInfo(DTensorDesc inDesc) {
		DQinfo outQinfo = new DQinfo(inDesc.getQinfo());

		// Without min/max ranges there is nothing to slice, so the copied qinfo is returned as it
		// is.
		if (inDesc.getQinfo().getMinMaxList().isEmpty()) {
			return outQinfo;
		}

		int nofAxis = inDesc.getShape().size();
		TensorGeneral<DMinMax> inMinMaxTensor = inDesc.getMinMaxTensor();
		// Axes outside the qinfo axes collapse to a single entry (offset 0, step 1, length 1).
		// Quantized axes take the slice's own offset, step and length.
		List<Integer> qInfoOffset = Calc.getConstList(nofAxis, 0);
		List<Integer> qInfoInc = Calc.getConstList(nofAxis, 1);
		List<Integer> qInfoLength = Calc.getConstList(nofAxis, 1);

		for (Integer i : inDesc.getQinfo().getAxes()) {
			qInfoOffset.set(i, getOffset().get(i));
			qInfoInc.set(i, getInc().get(i));
			qInfoLength.set(i, getLength().get(i));
		}

		// The min/max tensor has one extra leading axis. It is kept whole by prepending offset 0,
		// step 1 and its full length.
		qInfoOffset.add(0, 0);
		qInfoInc.add(0, 1);
		qInfoLength.add(0, inMinMaxTensor.getShape().get(0));
		TensorGeneral<DMinMax> outMinMaxTensor = inMinMaxTensor.slice(qInfoOffset, qInfoInc, qInfoLength);
		outQinfo.setMinMaxList(outMinMaxTensor.getDataList());
		outQinfo.setAxes(inDesc.getQinfo().getAxes());
		return outQinfo;
	}

	private DMemInfo calcOutMemInfo(DTensorDesc inDesc) {
		DMemInfo inMemInfo = inDesc.getMemInfo();
		// A non-negative address means the input is placed, so the output is described as a view
		// into it.
		if (inMemInfo.getAddress() >= 0) {
			// An existing output memInfo is reused, and copyIfNull merges the computed placement
			// into it.
			DMemInfo outMemInfo = getOutPort() != null && getOutPort().getMemInfo() != null ? getOutPort().getMemInfo() : new DMemInfo();

			// The address moves by the offset dotted with the input strides. Each stride is scaled
			// by its step, except on length-1 axes. Example: address 100, strides [64,1], offset
			// [2,4], inc [1,2] and length [3,5] give address 232 and strides [64,2].
			int outAddress = inMemInfo.getAddress() + Calc.dotProduct(getOffset(), inMemInfo.getMemInc());
			ArrayList<Integer> newInc = new ArrayList<>(getInc());
			int i = 0;
			for (int len : getLength()) {
				newInc.set(i, len == 1 ? 1 : newInc.get(i));
				i++;
			}
			List<Integer> outMemInc = Calc.vecMul(newInc, inMemInfo.getMemInc());

			DMemInfo calcMemInfo = new DMemInfo(inMemInfo.isAllocated(), inMemInfo.getMemBank(), outMemInc, outAddress);

			outMemInfo.copyIfNull(calcMemInfo, true);
			return outMemInfo;
		} else if (getPortData(getOutPortName()) != null && getPortData(getOutPortName()).getMemInfo() != null && getPortData(getOutPortName()).getMemInfo().isAllocated()) {
			return getPortData(getOutPortName()).getMemInfo();
		} else {
			// Otherwise a blank placement is returned, carrying only the input's bank when one is
			// set.
			DMemInfo memInfo = new DMemInfo();
			if (getPortData(getInPortName()) != null && getPortData(getInPortName()).getMemInfo() != null && getPortData(getInPortName()).getMemInfo().getMemBank() != null) {
				memInfo.setMemBank(getPortData(getInPortName()).getMemInfo().getMemBank());
			}
			return memInfo;
		}
	}

	private DLogicInfo calcOutLogicInfo(DTensorDesc inDesc, List<Integer> outShape) {
		DLogicInfo inLogicInfo = inDesc.getLogicInfo();
		List<Integer> outPrePad = new ArrayList<>();
		List<Integer> outPostPad = new ArrayList<>();
		List<DSimdAxis> simdAxisList = new ArrayList<>();

		for (int axis = 0; axis < inDesc.getShape().size(); axis++) {
			int curInc = getInc().get(axis);
			int curInPrePad = inLogicInfo.getPrePad().get(axis);
			int curInPostPad = inLogicInfo.getPostPad().get(axis);
			int curInLength = inDesc.getShape().get(axis);
			int curOffset = getOffset().get(axis);
			int curOutLength = getLength().get(axis);

			// TODO :
			//  (instead of parsing dim size we can take the actual dimension size out)
			//  handle special case where input was 1d (even if we converted size to 2dims)
			boolean is1dim = getInPort().getShape().size() == 1;
			// axes that are not sliced keep the input padding
			if (is1dim || curOutLength < inDesc.getShape().get(axis)) {
				// Counts the pre-pad cells the slice lands on, rounded up. Example: prePad 3,
				// offset 0, inc 2 picks indices 0 and 2, since ceil(3/2) = 2.
				int curOutPrePad = (int) Math.ceil(Math.max(0, curInPrePad - curOffset) / (double) curInc);
				// Post-pad is counted only when the last picked index falls inside the input's
				// post-pad range. Example: input length 10, postPad 2, offset 0, inc 3 and length
				// 4 give last index 9 and range 8..9, so ceil(2/3) = 1.
				int lastOutIdx = curOffset + curInc * (curOutLength - 1);
				int postPadFirstIdx = curInLength - curInPostPad;
				int postPadLastIdx = curInLength - 1;
				int curOutPostPad = 0;
				if (postPadFirstIdx <= lastOutIdx && lastOutIdx <= postPadLastIdx) {
					curOutPostPad = (int) Math.ceil((lastOutIdx - postPadFirstIdx + 1.0) / curInc);
				}
				outPrePad.add(curOutPrePad);
				outPostPad.add(curOutPostPad);

				if (inLogicInfo.isAxisSimd(axis)) {
					DSimdAxis dSimdAxisIn = inLogicInfo.getSimdAxis(axis);
					int nofElementsLastVec = dSimdAxisIn.lastVecNofElements;
					Triplet<Pattern, Integer, Integer> nonFullVec = calcNonFullVecPattern(dSimdAxisIn,curOffset, curInc, curOutLength, curInLength, curInPrePad, curInPostPad);
					Pattern pattern = nonFullVec.getFirst();

					// With no partial vector left on this axis, the last vector is full. If every
					// output element is post-pad, it holds 0 instead.
					if (pattern.length == 0) {
						nofElementsLastVec = dSimdAxisIn.simdSize;
						if (curOutPostPad == curOutLength)
							nofElementsLastVec = 0;
					}

					DSimdAxis dSimdAxis = new DSimdAxis(dSimdAxisIn.axis, nofElementsLastVec, dSimdAxisIn.simdSize, pattern);
					simdAxisList.add(dSimdAxis);
				}
			} else {
				// The axis is kept whole, so its pads and SIMD axis carry over unchanged.
				outPrePad.add(curInPrePad);
				outPostPad.add(curInPostPad);
				if (inLogicInfo.isAxisSimd(axis)){
					simdAxisList.add(inLogicInfo.getSimdAxis(axis));
				}
			}
		}
		return new DLogicInfo(simdAxisList, outPrePad, outPostPad);
	}

	/**
	 * Maps the input's partial-vector index pattern through the slice and returns it together with
	 * pre- and post-pad counts of the picked indices; calcOutLogicInfo reads only the pattern.
	 * Without padding, it walks the input pattern and keeps the indices that lie on the slice
	 * grid. With padding, it walks the slice indices and matches each one, shifted by the pre-pad,
	 * against the input pattern. Padded input whose pattern step is zero collects nothing and
	 * yields Pattern(0,1,0).
	 */
	private Triplet<Pattern, Integer, Integer> calcNonFullVecPattern(DSimdAxis dSimdAxisIn,
																	 int curOffset,
																	 int curInc,
																	 int curLen,
																	 int inTotalLength,
																	 int inPrePad,
																	 int inPostPad) {
		List<Integer> nonFullVecOutSeries = new ArrayList<>();
		int modOffset = Math.floorMod(curOffset, curInc);
		int sliceLastIndex = curOffset + curInc * (curLen - 1);
		int inputNonFullVecLastIndex = dSimdAxisIn.nonFullVecOffset + dSimdAxisIn.nonFullVecInc * (dSimdAxisIn.nonFullVecLen - 1);
		int outPrePad = 0;
		int outPostPad = 0;
		if ((inPostPad == 0) && (inPrePad == 0)){
			if (dSimdAxisIn.nonFullVecLen == 0){
				// empty pattern
				return new Triplet<>(new Pattern(dSimdAxisIn.nonFullVecOffset, dSimdAxisIn.nonFullVecInc, dSimdAxisIn.nonFullVecLen), outPrePad, outPostPad);
			}

			// Example: an input pattern with offset 4, step 1 and length 4, and a slice with
			// offset 2, step 1 and length 6, keep indices 4 to 7.
			for (int i = dSimdAxisIn.nonFullVecOffset; i <= inputNonFullVecLastIndex; i += dSimdAxisIn.nonFullVecInc) {
				if ((i >= curOffset) && (Math.floorMod(i, curInc) == modOffset) && (i <= sliceLastIndex)){
					nonFullVecOutSeries.add(i);
				}
			}
		} else if (dSimdAxisIn.nonFullVecInc != 0) {
			int postPadInFirstIdx = inTotalLength - inPostPad;
			int modOffsetNonFullVec = Math.floorMod(dSimdAxisIn.nonFullVecOffset, dSimdAxisIn.nonFullVecInc);
			for (int i = curOffset; i <= sliceLastIndex; i += curInc) {
				if (i < inPrePad) outPrePad++;
				if (i >= postPadInFirstIdx) outPostPad++;
				// Pattern indices count from the first unpadded element, so the slice index is
				// shifted back by the pre-pad before it is matched.
				int indexNoPad = i - inPrePad;

				if ((indexNoPad >= dSimdAxisIn.nonFullVecOffset) &&
						(Math.floorMod(indexNoPad, dSimdAxisIn.nonFullVecInc) == modOffsetNonFullVec) &&
						indexNoPad <= inputNonFullVecLastIndex){
					nonFullVecOutSeries.add(i);
				}
			}
		}

		if (nonFullVecOutSeries.isEmpty()){
			return new Triplet<>(new Pattern(0, 1, 0), outPrePad, outPostPad);
		}

		// The hits are input indices; input index i is output index (i - offset) / inc. Example:
		// offset 2, inc 1 and hits [5,6,7] give Pattern(3,1,3). The step is taken from the first
		// two hits, so a single hit gets step 1.
		int nonFullVecOffset = (nonFullVecOutSeries.get(0) - curOffset) / curInc;
		int nonFullVecInc = 1;
		int nonFullVecLength = nonFullVecOutSeries.size();
		if (nonFullVecLength > 1){
			nonFullVecInc = (nonFullVecOutSeries.get(1) - nonFullVecOutSeries.get(0)) / curInc;
		}

		return new Triplet<>(new Pattern(nonFullVecOffset, nonFullVecInc, nonFullVecLength), outPrePad, outPostPad);
	}

	@Override
	public TdBox toTdbox() {
		// The base conversion supplies the tag, ports and params. The SliceTdb takes these over
		// and then receives the three slice lists explicitly.
		TdBox tdBox = super.toTdbox();
		SliceTdb tdb = new SliceTdb(tdBox.getTag());
		tdb.setAllPortsAndParams(tdBox);

		tdb.setOffset(getOffset());
		tdb.setInc(getInc());
		tdb.setLength(getLength());

		return tdb;
	}

	/**
	 * Builds full-rank lists that leave every other axis whole. Example: shape [4,16], dimIdx 1,
	 * from 2, inc 2 and length 7 give offset [0,2], inc [1,2] and length [4,7]. Only from is
	 * checked against the dimension size.
	 */
	private static SliceBox oneDimSlice(String tag, DTensorDesc in, int dimIdx, int from, int inc, int length) {
		List<Integer> inShape = in.getShape();
		TestOptions.getInstance().assertion(from < inShape.get(dimIdx), "in slice, from must be smaller than dim size");
		int nofDim = inShape.size();
		List<Integer> offsetDimSizes = new ArrayList<>(Collections.nCopies(nofDim, 0));
		offsetDimSizes.set(dimIdx, from);
		List<Integer> incDimSizes = new ArrayList<>(Collections.nCopies(nofDim, 1));
		incDimSizes.set(dimIdx, inc);
		List<Integer> lengthDimSizes = new ArrayList<>(inShape);
		lengthDimSizes.set(dimIdx, length);

		return new SliceBox(tag, offsetDimSizes, incDimSizes, lengthDimSizes, in);
	}

	/**
	 * Pushes the output bank back to the input unless it is NONE. When only the output is placed,
	 * the input address is the output address minus the offset dot product with the input
	 * strides, each output stride divided by its step (length-1 axes are not stepped).
	 */
	@Override
	public void calcInDesc() {
		if (getPortData(getOutPortName()) != null && getPortData(getOutPortName()).getMemInfo() != null && getPortData(getOutPortName()).getMemInfo().getMemBank() != null) {
			if (!getPortData(getOutPortName()).getMemInfo().getMemBank().equals(MemBankNames.NONE)) {
				MemBankNames outMemBank = getPortData(getOutPortName()).getMemInfo().getMemBank();
				getPortData(getInPortName()).getMemInfo().setMemBank(outMemBank);
			}
			if (isMemInfoSet(getOutPortName()) && !isMemInfoSet(getInPortName())) {
				int outBaseMant = getPortData(getOutPortName()).getMemInfo().getAddress();
				// TODO : assume in inc is always positive
				List<Integer> inMemInc = new ArrayList<>(getPortData(getOutPortName()).getMemInfo().getMemInc());
				// This inverts the forward example. Output address 232, strides [64,2], inc [1,2]
				// and length [3,5] give input strides [64,1] and address 232 - 132 = 100. The
				// division is integer division.
				for (int i = 0; i < inMemInc.size(); i++) {
					inMemInc.set(i, getLength().get(i) == 1 ? inMemInc.get(i) : inMemInc.get(i) / getInc().get(i));
				}
				int inBaseMant = outBaseMant - Calc.dotProduct(getOffset(), inMemInc);
				getPortData(getInPortName()).getMemInfo().setAddress(inBaseMant);
			}
		}
	}
}
