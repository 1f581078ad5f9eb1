/*
 * Describes a layer-normalization node with six inputs and one output, configured from a parameter
 * map. Input 0 is the data tensor and drives both slicing and the output shape, while inputs 1 to
 * 5 are pinned to the L1_SDSPA memory bank. calcOutDesc runs the superclass calculation and then
 * turns the logic shape's axis 1 into a count of SIMD vectors. Quantization, memory and logic info
 * are reused from the output port when already filled in there and are otherwise left empty.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.common.Param;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.newboxes.api.SliceParams;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LayerNormalizationBox extends SizeConstrainBox {

    public static String epsilonParam = "eps";
    public static String reluThrParam = "reluThr";
    public static String batchNormExpInParam = "batchNormExpIn";
    public static String groupsNum = "numOfGroups";
    public static String xTileSizeVecSizeParam = "xTileSizeVecSize";
    public static final int ichGrpIdx = 1;

    public LayerNormalizationBox(String tag,
                                 DTensorDesc inSbData,
                                 DTensorDesc gammaConst,
                                 DTensorDesc betaConst,
                                 DTensorDesc lutConst,
                                 DTensorDesc gammaExpConst,
                                 DTensorDesc betaExpConst,
                                 Map<String,Param> params)
    {
        super(tag, 6, 1, MultiInputsType.LAYER_NORMAL,false);
        // The params come from the map before any port is set; the int getters below read from
        // what is stored here or set later.
        setParamData(params);
        setInPort(getInPortName(0), inSbData);
        setInPort(getInPortName(1), gammaConst);
        setInPort(getInPortName(2), betaConst);
        setInPort(getInPortName(3), lutConst);
        setInPort(getInPortName(4), gammaExpConst);
        setInPort(getInPortName(5), betaExpConst);

        // Pins the five non-data inputs to the L1_SDSPA bank, leaving the data input at port 0
        // free.
        setHardCoddedMemInfo(getInPortName(1), MemBankNames.L1_SDSPA);
        setHardCoddedMemInfo(getInPortName(2), MemBankNames.L1_SDSPA);
        setHardCoddedMemInfo(getInPortName(3), MemBankNames.L1_SDSPA);
        setHardCoddedMemInfo(getInPortName(4), MemBankNames.L1_SDSPA);
        setHardCoddedMemInfo(getInPortName(5), MemBankNames.L1_SDSPA);

        calcOutDesc();
    }


    @Override
    public List<SliceParams> getInputSliceSizeInRelationToMainShape(String inputName,
                                                                    List<Integer> inputShape,
                                                                    Map<Integer, List<SliceParams>> mainInputSlice,
                                                                    int dim) {
        // Only the data input follows the main slicing; every other input gets an empty slice list
        // for every dimension.
        if (inputName.equals(getInPortName(0))) {
            return getMainInputSlicePerDim(mainInputSlice, dim);
        }
        return new ArrayList<>();
    }



    public LayerNormalizationBox(LayerNormalizationBox other) {
        super(other);
    }

    @Override
    public LayerNormalizationBox copy() {
        return new LayerNormalizationBox(this);
    }

    @Override
    public Tuple2<String, List<Integer>> getMainShapeToSliceBy() {
        // Slicing follows the physical shape of input 0, not its logic shape.
        return new Tuple2<>(getInPortName(0), getInPortData(0).getShape());
    }

    public void setXTileVecSizeParam(int xTileSize) {
        setParamData(xTileSizeVecSizeParam,xTileSize);
    }

    /**
     * Each getter reads its param as an int, so the key must be present, either from the
     * constructor map or from a later set.
     */
    public int getEpsilonParam() {
        return getParamData(epsilonParam).getInt();
    }

    public int getReluThrParam() {
        return getParamData(reluThrParam).getInt();
    }

    public int getBatchNormExpInParam() {
        return getParamData(batchNormExpInParam).getInt();
    }

    public int getGroupsNumParam() {
        return getParamData(groupsNum).getInt();
    }


    @Override
    public void calcOutDesc() {
        super.calcOutDesc();
        final DTensorDesc inDesc = super.getInPortData(0);
        // Unlike the batch-normalization box, the logic shape is taken as it is, with no merging
        // of axes.
        List<Integer> outputShape = inDesc.getLogicShape();
        final int outSimdAxis           = 1;
        // Axis 1 becomes a vector count: a logic shape of [4, 50] with a SIMD size of 32 rounds 50
        // up to 64 and yields [4, 2].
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
        // Quantization already on the output wins; a null descriptor, null Qinfo or empty min/max
        // list gives a fresh DQinfo.
        if((getPortData(getOutPortName()) == null)||(getPortData(getOutPortName()).getQinfo() == null) ||
                (getPortData(getOutPortName()).getQinfo().getMinMaxList().isEmpty()))
        {
            return new DQinfo();
        }

        return getPortData(getOutPortName()).getQinfo();
    }

    private DMemInfo calcOutMemInfo() {
        // Memory info is reused only once it has been allocated.
        if ((getPortData(getOutPortName()) == null) ||
                (getPortData(getOutPortName()).getMemInfo() == null) ||
                (!getPortData(getOutPortName()).getMemInfo().isAllocated()))
        {
            return new DMemInfo();
        }
        return getPortData(getOutPortName()).getMemInfo();
    }

    private DLogicInfo calcOutLogicInfo() {

        // Logic info counts as set only when it lists at least one SIMD axis; otherwise an empty
        // DLogicInfo is returned, and no SIMD layout is derived from the input.
        if((getPortData(getOutPortName()) == null)||(getPortData(getOutPortName()).getLogicInfo() == null) ||
                (getPortData(getOutPortName()).getLogicInfo().getSimdAxis().isEmpty()))
        {
            return new DLogicInfo();
        }
        return getPortData(getOutPortName()).getLogicInfo();
    }
}
