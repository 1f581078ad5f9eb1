/*
 * Maps a tensor to a one-dimensional output with one element per OCH_SIMD-wide vector of the
 * input's first dimension. The constructor stores the input and runs calcOutDesc, which derives
 * the shape, a new quantization object built from the input's, memory info and a SIMD layout on
 * axis 0, then sets the output port. toTdbox converts both port descriptors for a
 * ConcatFirstSimdElementTdb.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.ConcatFirstSimdElementTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;

public class  ConcatFirstSimdElementBox extends DBox {

    public static String outPort = "output";
    public static String inPort = "input";
    /**
     * Vector width used for both the output length and the output SIMD axis.
     */
    public static final int OCH_SIMD = 8;

    public ConcatFirstSimdElementBox(String tag, DTensorDesc input) {
        super(tag);
        setInPort(inPort, input);
        calcOutDesc();
    }

    public ConcatFirstSimdElementBox(ConcatFirstSimdElementBox other) {
        super(other);
    }

    @Override
    public ConcatFirstSimdElementBox copy() {
        return new ConcatFirstSimdElementBox(this);
    }

    @Override
    public void calcOutDesc() {

        // 1. calculate shape
        List<Integer> outShape = calcOutShape();

        // 2. calculate quantization
        DQinfo outQInfo = calcOutQInfo();

        // 3. calculate DMemInfo
        DMemInfo outMemInfo = calcOutMemInfo(outShape);

        // 4. calculate DLogicInfo
        DLogicInfo outLogicInfo = calcOutLogicInfo();

        // 5. create new DTensor
        DTensorDesc outDesc = new DTensorDesc(outShape, outQInfo, outMemInfo, outLogicInfo);

        // 6. Set out-port
        setOutPort(outPort, outDesc);
    }

    private DLogicInfo calcOutLogicInfo() {

        DTensorDesc in = getPortData(inPort);

        DLogicInfo outLogicInfo = new DLogicInfo(in.getLogicInfo());

        // Axis 0 is described as vectors of OCH_SIMD elements over the input's first dimension.
        // For example, 20 gives 3 vectors with 4 elements in the last one, and 16 gives 2 vectors
        // whose last one is full (8, not 0).
        int axis = 0;
        int simdSize = OCH_SIMD;
        int kSize = in.getShape().get(0);
        int lastVecNofElements = kSize % simdSize;
        if(lastVecNofElements == 0) lastVecNofElements = simdSize;
        int numOfVec = (int) Math.ceil((double) kSize / simdSize);

        DSimdAxis simdAxis = new DSimdAxis(axis, lastVecNofElements, simdSize, numOfVec);

        outLogicInfo.setSimdAxis(new ArrayList<>(List.of(simdAxis)));
        return outLogicInfo;
    }

    private DMemInfo calcOutMemInfo(List<Integer> shape) {

        DTensorDesc ofmap = getPortData(outPort);
        DMemInfo outMemInfo;
        // Reuses the output's memory info only if it already has a non-negative address; otherwise
        // it allocates in L2 with increments taken from the new shape. On the first call from the
        // constructor the output port may not exist yet, hence the null checks.
        if (ofmap != null && ofmap.getMemInfo() != null && ofmap.getMemInfo().getAddress() >= 0) {
           outMemInfo = ofmap.getMemInfo();
        } else {
            outMemInfo = new DMemInfo(MemBankNames.L2);
            outMemInfo.setMemInc((new Shape(shape)).getDimDistances());
        }
        return outMemInfo;
    }

    private DQinfo calcOutQInfo() {

        return new DQinfo((getPortData(inPort)).getQinfo());
    }

    private List<Integer> calcOutShape() {

        DTensorDesc in = getPortData(inPort);

        //// out-shape ////
        int kSize = in.getShape().get(0);
        // Pads the first dimension up with Calc.getPadRequired and divides by OCH_SIMD to get the
        // vector count, which becomes the output's only dimension.
        int kSizeVec = (kSize + Calc.getPadRequired(kSize, OCH_SIMD)) / OCH_SIMD;
        return new ArrayList<>(List.of(kSizeVec));
    }

    @Override
    public TdBox toTdbox() {
        return new ConcatFirstSimdElementTdb(getTag(),
                new EtensorDescriptor(DBox.dTensorDescToEtensorDesc((getPortData(inPort)))),
                new EtensorDescriptor(DBox.dTensorDescToEtensorDesc((getPortData(outPort)))));
    }
}
