/*
 * Describes a softmax step whose output keeps the input's shape and logical layout. calcOutDesc
 * copies the input shape and logic info. It reuses the output port's quantization info only when
 * that info already holds min/max ranges, and uses an empty DQinfo otherwise. It keeps an already
 * allocated output placement, or else requests a new one in L2. The two-argument constructor sets
 * the input port before calling calcOutDesc, which reads it.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.enums.MemBankNames;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;

public class SoftMaxBox extends SizeConstrainBox {
    public static String lut = "lut";
    public static String lutExpXPort = "lutExpXPort";
    public static String lutOneDivXPort = "lutOneDivXPort";

    public SoftMaxBox(String tag) {
        super(tag, 1, 1, MultiInputsType.LUT, false);
    }

    public SoftMaxBox(String tag, DTensorDesc in) {
        this(tag);
        setInPort(getInPortName(), in);
        calcOutDesc();
    }


    /**
     * copyOutput is passed straight to the base copy constructor. copy() always passes true.
     */
    public SoftMaxBox(SoftMaxBox other, boolean copyOutput) {
        super(other, copyOutput);
    }

    @Override
    public SoftMaxBox copy() {
        return new SoftMaxBox(this, true);
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc inDesc = getPortData(getInPortName());
        List<Integer> outShape = new ArrayList<>(inDesc.getShape());

        DQinfo outQinfo = calcOutQInfo();

        DMemInfo outMemInfo = calcOutMemInfo(outShape);

        DLogicInfo outLogicInfo = new DLogicInfo(inDesc.getLogicInfo());

        DTensorDesc outDesc = new DTensorDesc(outShape, outQinfo, outMemInfo, outLogicInfo);
        setOutPort(getOutPortName(), outDesc);
    }

    private DQinfo calcOutQInfo() {
        if (getPortData(getOutPortName()) != null && getPortData(getOutPortName()).getQinfo() != null && !getPortData(getOutPortName()).getQinfo().getMinMaxList().isEmpty()) {
            return getPortData(getOutPortName()).getQinfo();
        } else {
            return new DQinfo();
        }
    }


    private DMemInfo calcOutMemInfo(List<Integer> outShape) {
        if (getPortData(getOutPortName()) != null && getPortData(getOutPortName()).getMemInfo() != null && getPortData(getOutPortName()).getMemInfo().isAllocated()) {
            return getPortData(getOutPortName()).getMemInfo();
        } else {
            return new DMemInfo(MemBankNames.L2);
        }
    }

    /**
     * Copies the input layout, then updates the last-vector element counts from the first SIMD
     * axis's size and count and the input post-pad. The assertion requires exactly one SIMD axis.
     */
    private DLogicInfo calcOutLogicInfo(DTensorDesc inDesc) {
        DLogicInfo inLogicInfo = inDesc.getLogicInfo();
        assert inLogicInfo.getSimdAxis().size() == 1 : "need to add support for multiple simd axes";
        DLogicInfo outLogicInfo = new DLogicInfo(inLogicInfo);
        outLogicInfo.setUpdateLastVecNofElements(inLogicInfo.getSimdAxis(0).simdSize, inLogicInfo.getSimdAxis(0).lastVecNofElements, inLogicInfo.getPostPad());
        return outLogicInfo;
    }

    @Override
    public int getMaxNumOfDim() {
        return 2;
    }
}
