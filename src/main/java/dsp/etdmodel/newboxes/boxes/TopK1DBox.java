/*
 * Describes a top-k box over an input of at most two dimensions that packs its k results into
 * 8-wide vectors. The constructor sets the input and the kSize parameter, then calcOutDesc builds
 * shape, quantization, memory and logic info. The output is the input shape with dimension 0
 * replaced by the vector count, and carries a 32-bit range.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DMinMax;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;

public class TopK1DBox extends SizeConstrainBox {

    public static String kSizeName = "kSize";
    public static final int OCH_SIMD = 8;

    public TopK1DBox(String tag, DTensorDesc input, int kSize) {
        super(tag, 1, 1, false);
        setInPort(getInPortName(), input);
        setParamData(kSizeName, kSize);
        calcOutDesc();
    }

    public TopK1DBox(TopK1DBox other) {
        super(other);
    }

    @Override
    public TopK1DBox copy() {
        return new TopK1DBox(this);
    }

    @Override
    public void calcOutDesc() {
        List<Integer> outShape = calcOutShape();
        DQinfo outQInfo = calcOutQInfo();
        DMemInfo outMemInfo = calcOutMemInfo();
        DLogicInfo outLogicInfo = calcOutLogicInfo();
        DTensorDesc outDesc = new DTensorDesc(outShape, outQInfo, outMemInfo, outLogicInfo);
        setOutPort(getOutPortName(), outDesc);
    }

    private DLogicInfo calcOutLogicInfo() {
        DTensorDesc in = getInPort(0);
        DLogicInfo outLogicInfo = new DLogicInfo(in.getLogicInfo());
        final int axis = 0;
        final int simdSize = OCH_SIMD;
        int kSize = getParamData(kSizeName).getInt();
        // A remainder of zero means the last vector is full: kSize 20 gives a last vector of 4 and
        // 3 vectors, while kSize 16 gives 8 and 2.
        int lastVecNofElements = kSize % simdSize;
        lastVecNofElements = lastVecNofElements == 0 ? simdSize : lastVecNofElements;
        int numOfVec  = (int) Math.ceil( (double) kSize / simdSize);
        DSimdAxis simdAxis = new DSimdAxis(axis, lastVecNofElements, simdSize, numOfVec);

        outLogicInfo.setSimdAxis(new ArrayList<>(List.of(simdAxis)));
        return outLogicInfo;
    }

    private DMemInfo calcOutMemInfo() {
        DTensorDesc ofmap = getOutPortData();
        DMemInfo outMemInfo;
        // A non-negative address counts as already placed, so that memory info is copied;
        // otherwise a default DMemInfo is used.
        if (ofmap != null && ofmap.getMemInfo() != null && ofmap.getMemInfo().getAddress() >= 0) {
            outMemInfo = new DMemInfo(ofmap.getMemInfo());
        }
        else {
            outMemInfo = new DMemInfo();
        }
        return outMemInfo;
    }

    private DQinfo calcOutQInfo() {
        int bits = 32;
        double ml = Math.pow(2, bits - 1);
        // Single fixed range of ±2^31 with 32 bits and an empty second list, independent of the
        // input.
        List<DMinMax> minMaxList = List.of(new DMinMax(-ml, ml));
        return new DQinfo(minMaxList, List.of(), bits, false);
    }

    private List<Integer> calcOutShape() {
        int kSize = getParamData(kSizeName).getInt();
        // kSize plus the padding Calc.getPadRequired reports for OCH_SIMD, divided by OCH_SIMD; if
        // the pad for kSize 20 is 4, that gives 3 vectors.
        int kSizeVec = (kSize + Calc.getPadRequired(kSize, OCH_SIMD)) / OCH_SIMD;
        List<Integer> outShape = new ArrayList<>(getInPort(0).getShape());
        outShape.set(0, kSizeVec);
        return outShape;
    }

    @Override
    public int getMaxNumOfDim() {
        return 2;
    }
}
