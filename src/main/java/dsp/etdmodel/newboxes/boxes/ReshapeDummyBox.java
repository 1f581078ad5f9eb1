/*
 * Reshapes a tensor descriptor without changing its data or quantization. The output shape comes
 * from the outShape param, and memory increments are recomputed from that shape's dimension
 * distances. Output logic info has three sources, in order: logic info already on the output, then
 * a param-given SIMD index, then a simulated chain of SplitDimBox and UniteDimBox steps. That
 * chain turns the input shape into the required one, and its last descriptor supplies the logic
 * info. calcInDesc fills in the input's memory info from the output's.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.common.Shape;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;

public class ReshapeDummyBox extends DBox1In1Out {
    // inputShape not included in params since outputShape and SimdIdx suffice to define the op.

    public static String outputSimdIdx = "outSimdIdx";
    public static String outputShape = "outShape";

    //   If output given, input doesn't have to be given.
    public ReshapeDummyBox(String tag, DTensorDesc input, DTensorDesc output) {
        super(tag);
        this.setInPort(this.getInPortName(), input);
        // The output descriptor is taken as given, and both params are derived from it;
        // calcOutDesc is not called here.
        this.setOutPortData(this.getOutPortName(), output);
        this.setParamData(outputShape, output.getShape());
        this.setParamData(outputSimdIdx, output.getSimdFirstDim());
    }

    public ReshapeDummyBox(String tag, DTensorDesc input, List<Integer> outShape) {
        super(tag);
        this.setInPort(this.getInPortName(), input);
        this.setParamData(outputShape, outShape);
        calcOutDesc();
    }

    public ReshapeDummyBox(String tag, DTensorDesc input, List<Integer> outShape, int outSimdIdx) {
        super(tag);
        this.setInPort(this.getInPortName(), input);
        this.setParamData(outputShape, outShape);
        this.setParamData(outputSimdIdx, outSimdIdx);
        calcOutDesc();
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc input = getInPort();
        // Requires the outShape param and an input descriptor to be set.
        List<Integer> outShape = getParamData(outputShape).getIntList();

        DLogicInfo outLogicInfo = calcOutLogicInfo(outShape);

        // mem info
        DMemInfo outMemInfo = new DMemInfo(input.getMemInfo());
        outMemInfo.setMemInc(new Shape(outShape).getDimDistances());

        //desc
        DTensorDesc outDesc = new DTensorDesc(outShape, new DQinfo(input.getQinfo()), outMemInfo, outLogicInfo);
        setOutPortData(getOutPortName(), outDesc);
    }

    private DLogicInfo calcOutLogicInfo(List<Integer> outShape) {
        // if out not given, need to update out logic info according to in logic info and given simd index.
        if (isLogicInfoSet(getOutPortName())) {
            return getOutPort().getLogicInfo();
        } else if (getParamData(outputSimdIdx) != null) {
            DTensorDesc input = getInPort();
            int outSimdIdx = getParamData(outputSimdIdx).getInt();

            // simd axis
            DLogicInfo outLogicInfo = new DLogicInfo(input.getLogicInfo());
            // Only the input's first SIMD axis supplies lastVecNofElements. The axis length is the
            // output dimension at outSimdIdx.
            DSimdAxis simdAxis = new DSimdAxis(outSimdIdx,
                    input.getLogicInfo().getSimdAxis().get(0).lastVecNofElements,
                    input.getSimdSize(), outShape.get(outSimdIdx));
            outLogicInfo.setSimdAxis(List.of(simdAxis));

            // pre and post padding
            outLogicInfo.setPostPad(Calc.getConstList(outShape.size(), 0));
            outLogicInfo.setPrePad(Calc.getConstList(outShape.size(), 0));
            return outLogicInfo;
        } else {
            return computeSplitUniteResult();
        }
    }

    private DLogicInfo computeSplitUniteResult() {
        DTensorDesc firstDesc = getInPort();
        List<Integer> requiredOutputShape = getParamData(outputShape).getIntList();
        // Tracks the current shape as split and unite steps are applied, so each step sees the
        // dimension sizes left by the previous one.
        List<Integer> originalOutputShapeUpdate = new ArrayList<>(firstDesc.getShape());
        DTensorDesc lastDesc = firstDesc;
        for (int i = 0; i < requiredOutputShape.size(); i++) {
            int dimSizeRequired = requiredOutputShape.get(i);
            // Smaller required dimensions, or ones past the current rank, are split. Larger ones
            // are united with following dimensions until reached and split back on overshoot. For
            // example [24] to [2,3,4] splits to [2,12], then [2,3,4].
            if (i >= originalOutputShapeUpdate.size() || dimSizeRequired != originalOutputShapeUpdate.get(i)) {
                if ((i >= originalOutputShapeUpdate.size()) || (dimSizeRequired < originalOutputShapeUpdate.get(i))) {
                    lastDesc = addSplit(lastDesc, i, dimSizeRequired, originalOutputShapeUpdate);
                } else if (dimSizeRequired > originalOutputShapeUpdate.get(i)) {
                    // addUnite merges dimension i with i+1, so a following dimension must exist
                    // while the required size is still larger.
                    while (dimSizeRequired > originalOutputShapeUpdate.get(i)) {
                        lastDesc = addUnite(lastDesc, i, originalOutputShapeUpdate);
                    }
                    if (dimSizeRequired < originalOutputShapeUpdate.get(i)) {
                        lastDesc = addSplit(lastDesc, i, dimSizeRequired, originalOutputShapeUpdate);
                    }
                }
            }
        }

        // dimIdx is recomputed each pass, so surplus trailing dimensions are always merged into
        // the last required one. For example [6,1] to [6] unites dimension 0 once.
        for (int dimIdx = requiredOutputShape.size() - 1; lastDesc.getShape().size() > requiredOutputShape.size(); dimIdx = requiredOutputShape.size() - 1) {
            lastDesc = addUnite(lastDesc, dimIdx, originalOutputShapeUpdate);
        }

        return lastDesc.getLogicInfo();
    }

    private DTensorDesc addSplit(DTensorDesc lastDesc, int dimIdx, int dimSizeRequired, List<Integer> originalOutputShapeUpdate) {
        // A required dimension past the current rank splits the last existing dimension, and the
        // bookkeeping list is not extended in that case.
        int splitDim = (dimIdx >= originalOutputShapeUpdate.size()) ? originalOutputShapeUpdate.size() - 1 : dimIdx;
        int originDimSize = originalOutputShapeUpdate.get(splitDim);
        // If the size is not divisible, dimensions are united until it is, then split again. For
        // example, a 6 followed by a 2 with 4 required gives 12, which splits cleanly.
        if (originDimSize % dimSizeRequired == 0) {
            int newDimSize = (dimIdx >= originalOutputShapeUpdate.size()) ? dimSizeRequired : originDimSize / dimSizeRequired;
            boolean splitRight = true;
            //edge case: splitting a size 1 dim off the simd dim splits to the left
            if ((splitDim == lastDesc.getSimdFirstDim()) && (dimSizeRequired == 1) && (dimIdx < originalOutputShapeUpdate.size())) {
                splitRight = false;
                newDimSize = dimSizeRequired;
            }
            SplitDimBox splitBox = new SplitDimBox(
                    "split dim " + splitDim + " to " + originalOutputShapeUpdate.get(splitDim) / dimSizeRequired + " and " + dimSizeRequired,
                    splitDim, newDimSize, splitRight, lastDesc);
            lastDesc = splitBox.getOutPort();
            if (dimIdx < originalOutputShapeUpdate.size()) {
                // Bookkeeping mirrors the split: splitting 2 out of [24] turns the list into
                // [2,12].
                originalOutputShapeUpdate.add(dimIdx, dimSizeRequired);
                originalOutputShapeUpdate.set(dimIdx + 1, originDimSize / dimSizeRequired);
            }
        } else {
            // dim size not divisible by required: unite dims until it is, then split again.
            while (originalOutputShapeUpdate.get(dimIdx) % dimSizeRequired != 0) {
                lastDesc = addUnite(lastDesc, dimIdx, originalOutputShapeUpdate);
            }
            lastDesc = addSplit(lastDesc, dimIdx, dimSizeRequired, originalOutputShapeUpdate);
        }
        return lastDesc;
    }

    private DTensorDesc addUnite(DTensorDesc lastDesc, int dimIdx, List<Integer> originalOutputShapeUpdate) {
        UniteDimBox uniteBox = new UniteDimBox(
                "unite dims size " + originalOutputShapeUpdate.get(dimIdx) + " and " + originalOutputShapeUpdate.get(dimIdx + 1),
                dimIdx, lastDesc);
        lastDesc = uniteBox.getOutPort();
        originalOutputShapeUpdate.set(dimIdx,
                originalOutputShapeUpdate.get(dimIdx) * originalOutputShapeUpdate.get(dimIdx + 1));
        originalOutputShapeUpdate.remove(dimIdx + 1);
        return lastDesc;
    }

    @Override
    public void calcInDesc() {
        // Requires an input descriptor with non-null memory info.
        DTensorDesc inDesc = inPortsMap.get(this.getInPortName());
        if (this.getOutPort() != null) {
            DMemInfo inMemInfo = new DMemInfo(this.getOutPort().getMemInfo());
            // Starts from the output's memory info but with increments from the input's own shape.
            // Only fields still null in the input memory info are then filled from it.
            inMemInfo.setMemInc(new Shape(inDesc.getShape()).getDimDistances());
            inDesc.getMemInfo().copyIfNull(inMemInfo, true);
        }
        this.setInPort(this.getInPortName(), inDesc);
    }

    public ReshapeDummyBox(ReshapeDummyBox a) {
        super(a);
    }

    public ReshapeDummyBox(String tag) {
        super(tag);
    }

    @Override
    public ReshapeDummyBox copy() {
        return new ReshapeDummyBox(this);
    }
}
