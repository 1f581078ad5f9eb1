/*
 * Merges one pair of adjacent tensor dims into a single dim, and derives the output shape,
 * strides, quantization axes, SIMD axes and pads from the input descriptor. dimIdx and the
 * uniteRight flag pick the pair: with uniteRight it is dimIdx and dimIdx+1, otherwise dimIdx-1 and
 * dimIdx, and each helper recomputes this same leftDim/rightDim pair. calcOutDesc works forward
 * from the input port. calcInDesc and calcInMemInfo work backward, rebuilding input strides from
 * an output that is already set. The merged dim sits at leftDim and keeps that dim's stride, so
 * the left dim of the pair must be the inner one in memory.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.common.Param;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.etdmodel.boxes.UniteDimTdb;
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
import java.util.List;

/*
 UniteDimBox: merges two neighboring dims to one dim
 */
public class UniteDimBox extends DBox1In1Out {
    /**
     * Param keys under which the dim index and the direction are stored; getDimIdx and
     * getUniteRight read them back.
     */
    private static String dimIdx = "dimIdx";
    private static String uniteRight = "uniteRight";

    /**
     * Builds an unconnected box with empty port descriptors and stores only the dim index; no
     * output is computed here.
     */
    public UniteDimBox(String tag, int uniteDim) {
        super(tag);
        setDimIdx(uniteDim);
        setInPort(getInPortName(), new DTensorDesc());
        setOutPort(getOutPortName(), new DTensorDesc());
        this.realEngine = false;
    }

    public UniteDimBox(String tag, int uniteDim, boolean uniteRight, DTensorDesc input) {
        super(tag);

        // Bounds the dim index by direction: with uniteRight it may be at most rank-1, otherwise
        // it must be at least 1 so that dimIdx-1 exists.
        TestOptions.getInstance().assertion((uniteRight && uniteDim <= input.getShape().size() - 1) || (!uniteRight && uniteDim >= 1),  "pad is not legal");

        setDimIdx(uniteDim);
        setUniteRight(uniteRight);
        setInPort(getInPortName(), input);
        this.realEngine = false;
        // The params and the input port must already be set here, since every helper reads them.
        calcOutDesc();
    }

    /**
     * Defaults to merging dimIdx with the dim to its right.
     */
    public UniteDimBox(String tag, int uniteDim, DTensorDesc input) {
        this(tag, uniteDim, true, input);
    }

    public UniteDimBox(UniteDimBox other) {
        super(other);
    }

    public int getDimIdx() {
        return getParamData(dimIdx).getInt();
    }

    public boolean getUniteRight() {
        return getParamData(uniteRight).getBoolean();
    }

    private void setDimIdx(int dimIdxVal) {
        setParamData(dimIdx, new Param(dimIdxVal));
    }

    private void setUniteRight(boolean uniteRight) {
        setParamData(UniteDimBox.uniteRight, new Param(uniteRight));
    }

    @Override
    public UniteDimBox copy() {
        return new UniteDimBox(this);
    }

    @Override
    public void calcOutDesc() {
        // Starts from a copy of any existing output descriptor; copyIfNull then merges the freshly
        // computed shape, qinfo, memory info and logic info into it.
        DTensorDesc outDesc = getOutPort() == null ? new DTensorDesc() : new DTensorDesc(getOutPort());

        List<Integer> outShape = calcOutShape();
        DQinfo outQinfo = calcOutQInfo();

        DMemInfo outMemInfo = calcOutMemInfo();
        DLogicInfo outLogicInfo = calcOutLogicInfo();

        outDesc.copyIfNull(new DTensorDesc(outShape, outQinfo, outMemInfo, outLogicInfo));

        setOutPort(getOutPortName(), outDesc);
    }

    @Override
    public void calcInDesc() {
        //calc mem info
        DTensorDesc inDesc = inPortsMap.get(getInPortName());
        // Backward propagation runs only once an output descriptor exists; otherwise the input
        // descriptor is stored back as it is.
        if(outPortsMap.get(getOutPortName()) != null){
            // Memory info needs its own inverse mapping (calcInMemInfo), because the output
            // strides have one entry fewer than the input rank.
            inDesc.getMemInfo().copyIfNull(calcInMemInfo(), true);
            inDesc.copyIfNull(outPortsMap.get(getOutPortName()));
        }
        setInPort(getInPortName(), inDesc);
    }

    private DMemInfo calcInMemInfo() {
        if(getOutPort().getMemInfo() == null && getInPort().getMemInfo() == null)
            return new DMemInfo();

        DMemInfo inMemInfo = getInPort() == null ? new DMemInfo() : new DMemInfo(getInPort().getMemInfo());
        // Rebuilds strides only when the input has none and the output has some, reinserting the
        // removed right-dim stride as left stride times left size; e.g. output memInc [1,4] with
        // input shape [4,3,5] and pair (1,2) gives [1,4,12].
        if(inMemInfo.getMemInc().isEmpty() && !getOutPort().getMemInfo().getMemInc().isEmpty()){
            int leftDim = getUniteRight() ? getDimIdx() : getDimIdx() - 1;
            int rightDim = getUniteRight() ? getDimIdx() + 1 : getDimIdx();
            int leftDimSize = getInPort().getShape().get(leftDim);

            List<Integer> newMemInc = new ArrayList<>(getOutPort().getMemInfo().getMemInc());
            newMemInc.add(rightDim, newMemInc.get(leftDim) * leftDimSize);

            inMemInfo.setMemInc(newMemInc);
        }
        // Memory fields still unset are then taken from the output's memory info.
        inMemInfo.copyIfNull(getOutPort().getMemInfo(), true);
        return inMemInfo;
    }

    private DLogicInfo calcOutLogicInfo() {
        // A defined input logic info drives the result; otherwise an already-set output logic info
        // is kept, and failing that an empty one is returned.
        if(inPortsMap.get(getInPortName()).getLogicInfo().getDefined()){
            DLogicInfo logicInfo = new DLogicInfo(inPortsMap.get(getInPortName()).getLogicInfo());

            List<DSimdAxis> simdAxes = new ArrayList<>();
            for (DSimdAxis simdAxis : logicInfo.getSimdAxis()){
                simdAxes.add(updateSimdAxis(simdAxis));
            }
            logicInfo.setSimdAxis(simdAxes);

            // Padding between the two dims of the pair would end up in the middle of the new dim,
            // so it is asserted away before the pads are combined.
            boolean checkPrePostPad = checkPad(inPortsMap.get(getInPortName()).getShape(), logicInfo.getPostPad(), logicInfo.getPrePad());
            TestOptions.getInstance().assertion(checkPrePostPad,  "pad is not legal");

            int leftDim = getUniteRight() ? getDimIdx() : getDimIdx() - 1;

            //leave pre pad from the left, post pad from the right
            int prePadAfterUnite = logicInfo.getPrePad().get(leftDim);
            int postPadAfterUnite = logicInfo.getPostPad().get(leftDim + 1);

            // Removing index leftDim shifts the right dim's entry into leftDim, which is then
            // overwritten; e.g. prePad [a,b,c] and postPad [x,y,z] with leftDim 0 become [a,c] and
            // [y,z].
            logicInfo.getPrePad().remove(leftDim);
            logicInfo.getPostPad().remove(leftDim);
            logicInfo.getPrePad().set(leftDim, prePadAfterUnite);
            logicInfo.getPostPad().set(leftDim, postPadAfterUnite);

            return logicInfo;
        }
        else if(isLogicInfoSet(getOutPortName())){
            return getPortData(getOutPortName()).getLogicInfo();
        }
        return new DLogicInfo();
    }

    /**
     * Returns true when either dim of the pair has size 1; otherwise the left dim's post pad and
     * the right dim's pre pad must both be 0.
     */
    private boolean checkPad(List<Integer> inShape, List<Integer> postPad, List<Integer> prePad) {
        int leftDim = getUniteRight() ? getDimIdx() : getDimIdx() - 1;
        int rightDim = leftDim + 1;

        if(inShape.get(leftDim) == 1 || inShape.get(rightDim) == 1)
            return true;

        return postPad.get(leftDim) == 0 && prePad.get(rightDim) == 0;
    }

    private DSimdAxis updateSimdAxis(DSimdAxis simdAxis) {

        DSimdAxis simdAxisUpdated = new DSimdAxis(simdAxis);
        int dimToUnit = getDimIdx();
        int simdIdx = simdAxis.axis;
        // simdWithRightDim means the SIMD axis is the left dim of the pair, which unites with the
        // dim to its right; simdWithLeftDim means the SIMD axis is the right dim.
        boolean simdWithRightDim = (dimToUnit == simdIdx && getUniteRight())|| (dimToUnit - 1 == simdIdx && !getUniteRight());
        boolean simdWithLeftDim = (dimToUnit + 1 == simdIdx && getUniteRight()) || (dimToUnit == simdIdx && !getUniteRight());

        //simd on the left dim of the pair: non full vec length scales by the size of the next dim
        if(simdWithRightDim){
            int dimSize = inPortsMap.get(getInPortName()).getShape().get(simdIdx + 1);
            // E.g. a partial length of 3 on the left dim with a right dim of size 5 becomes 15.
            simdAxisUpdated.nonFullVecLen = simdAxis.nonFullVecLen * dimSize;
        }
        //simd on the right dim of the pair: non full vec offset and length scale by the size of the previous dim
        //note: non full vec increment is kept when the previous dim size is 1, otherwise it is 1
        else if(simdWithLeftDim){
            int dimSize = inPortsMap.get(getInPortName()).getShape().get(simdIdx - 1);
            simdAxisUpdated.nonFullVecInc = dimSize == 1 ? simdAxis.nonFullVecInc : 1;
            simdAxisUpdated.nonFullVecOffset = simdAxis.nonFullVecOffset * dimSize;
            simdAxisUpdated.nonFullVecLen = simdAxis.nonFullVecLen  * dimSize;
        }

        // Axes after the pair move down by one. In both branches this applies to every axis
        // greater than leftDim, so an axis on the right dim lands on leftDim; e.g. uniteRight with
        // dimIdx 1 maps axis 2 to 1 and axis 3 to 2.
        if(getUniteRight()){
            if(simdIdx > dimToUnit)
                simdAxisUpdated.axis -= 1;
        }
        else{
            if(simdIdx >= dimToUnit)
                simdAxisUpdated.axis -= 1;
        }
        return simdAxisUpdated;
    }

    private DMemInfo calcOutMemInfo(){
        // Reuses the output port's own memory info object when there is one, so that object is
        // updated in place rather than replaced.
        DMemInfo outMemInfo = getOutPort() != null && getOutPort().getMemInfo() != null ? getOutPort().getMemInfo() : new DMemInfo();

        DMemInfo tempMemInfo = new DMemInfo(getInPort().getMemInfo());

        int leftDim = getUniteRight() ? getDimIdx() : getDimIdx() - 1;
        int rightDim = getUniteRight() ? getDimIdx() + 1 : getDimIdx();

        // The pair is contiguous only when a step over the whole left dim equals one step of the
        // right dim; e.g. shape [4,3,5] with strides [1,4,12] and pair (1,2) gives 4*3 == 12, and
        // removing the right stride leaves [1,4] for output shape [4,15].
        boolean isUniteContinuous = tempMemInfo.getMemInc().get(leftDim) * getInPort().getShape().get(leftDim) == tempMemInfo.getMemInc().get(rightDim);
        TestOptions.getInstance().assertion(isUniteContinuous, "dims not Continuous, invalid unite");
        tempMemInfo.getMemInc().remove(rightDim);

        outMemInfo.copyIfNull(tempMemInfo, true);

        return outMemInfo;
    }

    private List<Integer> getQInfoShape(DQinfo outQInfo) {
        // Builds a count of min/max entries per dim: 1 for dims without quantization, the input
        // size for quantized dims. It prepends the first SIMD axis's simd size when that axis is
        // quantized, and 1 otherwise; only calcOutQInfoOld uses it.
        List<Integer> qinfoShape = Calc.getConstList( inPortsMap.get(getInPortName()).getShape().size(), 1);
        for(int i : outQInfo.getAxes())
            qinfoShape.set(i,  inPortsMap.get(getInPortName()).getShape().get(i));
        if(outQInfo.getAxes().contains(inPortsMap.get(getInPortName()).getLogicInfo().getSimdAxis().get(0).axis))
            qinfoShape.add(0,  inPortsMap.get(getInPortName()).getLogicInfo().getSimdAxis().get(0).simdSize);
        else
            qinfoShape.add(0, 1);
        return qinfoShape;
    }

    private DQinfo calcOutQInfo(){

        // Leaves the min/max list as it is and only renumbers axes. When both dims of the pair are
        // quantized the right one is dropped, then every axis at or past rightDim moves down one;
        // e.g. with pair (1,2), axes [1,2] become [1] and [0,2] become [0,1].
        DQinfo outQInfo = new DQinfo(inPortsMap.get(getInPortName()).getQinfo());

        int leftDim = getUniteRight() ? getDimIdx() : getDimIdx() - 1;
        int rightDim = getUniteRight() ? getDimIdx() + 1 : getDimIdx();

        if(outQInfo.getAxes().contains(leftDim) && outQInfo.getAxes().contains(rightDim)){
            outQInfo.getAxes().remove((Integer) rightDim);
        }

        ArrayList<Integer> newAxes = new ArrayList<>();
        for(int i : outQInfo.getAxes()){
            if(i < rightDim){
                newAxes.add(i);
                continue;
            }
            i--;
            newAxes.add(i);
        }
        outQInfo.setAxes(newAxes);
        return outQInfo;
    }

    private DQinfo calcOutQInfoOld(){

        // Uses the same axis renumbering as calcOutQInfo. When only one dim of the pair is
        // quantized, it first expands the min/max list with TensorGeneral.rep to the shape it
        // would have if the other dim were quantized too.
        DQinfo outQInfo = new DQinfo(inPortsMap.get(getInPortName()).getQinfo());

        int leftDim = getUniteRight() ? getDimIdx() : getDimIdx() - 1;
        int rightDim = getUniteRight() ? getDimIdx() + 1 : getDimIdx();

        if(outQInfo.getAxes().contains(leftDim) && outQInfo.getAxes().contains(rightDim)){
            outQInfo.getAxes().remove((Integer) rightDim);
        }
        else if(outQInfo.getAxes().contains(leftDim)){
            TensorGeneral<DMinMax> tensorGeneral = new TensorGeneral<DMinMax>(getQInfoShape(outQInfo), outQInfo.getMinMaxList().toArray(new DMinMax[0]));
            DQinfo tempQInfo = new DQinfo(outQInfo);
            tempQInfo.getAxes().add(rightDim);
            tensorGeneral = tensorGeneral.rep(new Shape(getQInfoShape(tempQInfo)));
            List<DMinMax> newList = new ArrayList<>();
            int size = tensorGeneral.getData().length;
            for(int i=0; i<size; i++) newList.add(tensorGeneral.getData()[i]);
            outQInfo.setMinMaxList(newList);
        }
        else if(outQInfo.getAxes().contains(rightDim)){
            TensorGeneral<DMinMax> tensorGeneral = new TensorGeneral<DMinMax>(getQInfoShape(outQInfo), outQInfo.getMinMaxList().toArray(new DMinMax[0]));
            DQinfo tempQInfo = new DQinfo(outQInfo);
            tempQInfo.getAxes().add(leftDim);
            tensorGeneral = tensorGeneral.rep(new Shape(getQInfoShape(tempQInfo)));
            List<DMinMax> newList = new ArrayList<>();
            int size = tensorGeneral.getData().length;
            for(int i=0; i<size; i++) newList.add(tensorGeneral.getData()[i]);
            outQInfo.setMinMaxList(newList);
        }

        ArrayList<Integer> newAxes = new ArrayList<>();
        for(int i : outQInfo.getAxes()){
            if(i < rightDim){
                newAxes.add(i);
                continue;
            }
            i--;
            newAxes.add(i);
        }
        outQInfo.setAxes(newAxes);
        return outQInfo;
    }


    private List<Integer> calcOutShape() {
        DTensorDesc inSbData = getPortData(getInPortName());

        List<Integer> mantInShape = inSbData.getShape();

        return calcOutShape(mantInShape);
    }

    private List<Integer> calcOutShape(List<Integer> inShape) {
        List<Integer> outMantDims = new ArrayList<Integer>(inShape);

        int leftDim = getUniteRight() ? getDimIdx() : getDimIdx() - 1;
        int rightDim = getUniteRight() ? getDimIdx() + 1 : getDimIdx();
        // E.g. shape [4,3,5] with pair (1,2) gives [4,15], and with pair (0,1) gives [12,5].
        int newDimSize = inShape.get(leftDim) * inShape.get(rightDim);

        outMantDims.set(leftDim, newDimSize) ;
        outMantDims.remove(rightDim);

        return outMantDims;
    }

    @Override
    public TdBox toTdbox() {
        TdBox tdBox = super.toTdbox();
        // The target box always gets the left index of the pair, so the direction flag is not
        // carried over.
        int leftDim = getUniteRight() ? getDimIdx() : getDimIdx() - 1;
        UniteDimTdb tdb = new UniteDimTdb(getTag(), leftDim);
        tdb.setAllPorts(tdBox);
        return tdb;
    }
}
