/*
 * Describes a batch-normalization node with eight input ports, one output port and two integer
 * params. The constructor fills the ports in a fixed index order, stores the params and then
 * derives the output descriptor. calcOutDesc flattens the input's last two logic dimensions into
 * one axis and counts that axis in SIMD vectors. Quantization and memory info come from the output
 * port when already present there, and a SIMD layout is built only once the output's logic info is
 * marked as set.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LayerBatchNormalizationBox extends SizeConstrainBox {

    /**
     * Param keys under which the constructor stores its two integer arguments.
     */
    public static String reluThrParam         = "reluThr";
    public static String batchNormExpInParam  = "batchNormExpIn";


    public LayerBatchNormalizationBox(String tag,
                                      DTensorDesc inSbData,
                                      DTensorDesc gammaConst,
                                      DTensorDesc betaConst,
                                      DTensorDesc gammaExpConst,
                                      DTensorDesc betaExpConst,
                                      DTensorDesc muInput,
                                      DTensorDesc sqrtInvVarInputMant,
                                      DTensorDesc sqrtInvVarInputExp,
                                      int reluThr,
                                      int batchNormExpIn
                                      )
    {
        // Declares eight inputs and one output, which the setInPort calls below fill at indices 0
        // to 7; calcOutDesc reads index 0 as the data tensor, so the order matters.
        super(tag, 8, 1, MultiInputsType.LAYER_NORMAL,false);

        setInPort(getInPortName(0), inSbData);
        setInPort(getInPortName(1), gammaConst);
        setInPort(getInPortName(2), betaConst);
        setInPort(getInPortName(3), gammaExpConst);
        setInPort(getInPortName(4), betaExpConst);
        setInPort(getInPortName(5), muInput);
        setInPort(getInPortName(6), sqrtInvVarInputMant);
        setInPort(getInPortName(7), sqrtInvVarInputExp);

        setParamData(reluThrParam, reluThr);
        setParamData(batchNormExpInParam, batchNormExpIn);

        // Runs last so that port 0 is already in place when the output is derived.
        calcOutDesc();
    }

    public LayerBatchNormalizationBox(LayerBatchNormalizationBox other) {
        super(other);
    }

    @Override
    public LayerBatchNormalizationBox copy() {
        return new LayerBatchNormalizationBox(this);
    }

    @Override
    public void calcOutDesc() {
        // The input's logic shape needs at least three dimensions, or get(2) below throws.
        final DTensorDesc inDesc = super.getInPortData(0);
        List<Integer> outputShape = new ArrayList<>();
        outputShape.add(inDesc.getLogicShape().get(0));
        // Merges logic dimensions 1 and 2 by multiplying them: a logic shape of [4, 5, 10] becomes
        // [4, 50].
        outputShape.add(inDesc.getLogicShape().get(1) * inDesc.getLogicShape().get(2));


        final int outSimdAxis           = 1;
        // Converts the merged axis from elements to SIMD vectors, rounding up: with a SIMD size of
        // 32, 50 rounds to 64 and gives 2, so the output shape becomes [4, 2].
        int outAxis1VecSize       = Calc.roundUp(outputShape.get(outSimdAxis), inDesc.getSimdSize())/inDesc.getSimdSize();
        outputShape.set(outSimdAxis,outAxis1VecSize);

        //qinfo
        final DQinfo outQinfo = calcOutQInfo();

        //memInfo
        final DMemInfo outMemInfo = calcOutMemInfo();

        //logicInfo
        final DLogicInfo dLogicInfo = calcOutLogicInfo();

        //make it
        final DTensorDesc outDescData = new DTensorDesc(outputShape,outQinfo,outMemInfo,dLogicInfo);
        setOutPort(getOutPortName(), outDescData);
    }

    private DQinfo calcOutQInfo() {
        // Keeps quantization already on the output so that a recalculation does not drop it; a
        // null descriptor, null Qinfo or empty min/max list counts as unset and yields a fresh
        // DQinfo.
        if((getPortData(getOutPortName()) == null)||(getPortData(getOutPortName()).getQinfo() == null) ||
                (getPortData(getOutPortName()).getQinfo().getMinMaxList().isEmpty()))
        {
            return new DQinfo();
        }

        return getPortData(getOutPortName()).getQinfo();
    }

    private DMemInfo calcOutMemInfo() {
        // Reuses the output's memory info only after it has been allocated; otherwise a fresh
        // DMemInfo is returned.
        if ((getPortData(getOutPortName()) == null) ||
                (getPortData(getOutPortName()).getMemInfo() == null) ||
                (!getPortData(getOutPortName()).getMemInfo().isAllocated()))
        {
            return new DMemInfo();
        }
        return getPortData(getOutPortName()).getMemInfo();
    }

    private DLogicInfo calcOutLogicInfo() {

        // With no logic info set on the output port, the result is an empty DLogicInfo, which is
        // the case on the first pass.
        if(!isLogicInfoSet(getOutPortName()))
        {
            return new DLogicInfo();
        }

        //simd-axis
        if(isLogicInfoSet(getInPortName(0)))
        {
            final int outSimdAxis                                               = 1;

            // Two zeros, one per output axis, passed below as both the pre- and the post-padding
            // list.
            List<Integer> prePostPad                                            = Calc.getConstList(2,0);
            final List<Integer> inputLogicShape = new ArrayList<>();
            inputLogicShape.add(getInPortData(0).getLogicShape().get(0));
            inputLogicShape.add(getInPortData(0).getLogicShape().get(1) * getInPortData(0).getLogicShape().get(2));

            // The SIMD width is fixed at 32 here instead of being read from the input descriptor.
            final int simdSize                                                  = 32;
            final int totalElementsSimdAxis                                     = inputLogicShape.get(outSimdAxis);
            final int nofVectorsSimdAxis                                        = (int) Math.ceil(((double) totalElementsSimdAxis) / simdSize);

            // 1. Calc last vector size
            int lastVecNofElements                                              = simdSize - ((nofVectorsSimdAxis*simdSize)-totalElementsSimdAxis);
            // Worked example: 50 elements give 2 vectors and a last vector of 32 - (64 - 50) = 18
            // elements at vector offset 1 with a non-full length of 1; with 64 elements the last
            // vector is full (32) and the length is 0.
            int nonFullVecOffset                                                = nofVectorsSimdAxis-1;
            int nonFullVecInc                                                   = 1;
            int nonFullVecLen                                                   = lastVecNofElements == simdSize ? 0 : 1;
            DSimdAxis dSimdAxis                                                 = new DSimdAxis(outSimdAxis,lastVecNofElements,simdSize,nonFullVecOffset,nonFullVecInc,nonFullVecLen);
            return new DLogicInfo(Arrays.asList(dSimdAxis),prePostPad,prePostPad);
        }
        else {
            // When the input has no logic info, the output keeps the logic info it already holds.
            return getOutPort(0).getLogicInfo();
        }
    }


}
