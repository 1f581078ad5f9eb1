/*
 * Converts a tensor from one SIMD vector size to another and describes the result. The full
 * constructor stores the target SIMD size, the shape index it applies to and the low and high cast
 * thresholds before calling calcOutDesc. calcOutDesc reads those values to rescale the vector
 * count at that index and to derive quantization, memory and logic info for the output port.
 * toTdbox then turns the box into a CastTdb, adding bounds, signedness and input and output
 * exponents taken from the ports' quantization info.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.common.Param;
import dsp.common.Shape;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.CastTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;

    public class CastBox extends SizeConstrainBox{
    public static String expin = "expin";
    public static String expout = "expout";
    public static String outputUnsigned = "outputUnsigned";
    public static final String castThHighName = "castThHighName";
    public static final String castThLowName = "castThLowName";
    public static final String vectorExp = "vectorExp";



    /**
     * This bare box has one input and one output; its input port and SIMD parameters must be set
     * before calcOutDesc runs.
     */
    public CastBox(String tag){
        super(tag, 1, 1, MultiInputsType.GENERIC, false);
    }

    public CastBox(String tag, DTensorDesc ifmap, int simdOut, int outSimdIdx, int castThrLow, int castThrHigh){
        this(tag);
        setInPort(getInPortName(),ifmap);
        setSimdOut(simdOut);
        setSimdIndex(outSimdIdx);
        setCastThrHigh(castThrHigh);
        setCastThrLow(castThrLow);
        calcOutDesc();
    }

    public CastBox(CastBox other) {
        // Unlike the full constructor, this one does not call calcOutDesc.
        super(other);
    }

    @Override
    public CastBox copy() {
        return new CastBox(this);
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc ifmapDesc = getPortData(getInPortName(0));
        List<Integer> inShape = ifmapDesc.getShape();
        List<Integer> outShape = new ArrayList<>(inShape);
        int simdOut = getSimdOut();
        int simdIn = ifmapDesc.getSimdSize();
        int simdOutIndex = getSimdIndex();
        // Rescales the vector count by simdIn/simdOut and rounds up. For example, 3 vectors of 16
        // cast to 32 gives ceil(1.5)=2, and 3 vectors of 32 cast to 16 gives 6.
        int nofVecsOutSimd = (int) Math.ceil(inShape.get(simdOutIndex) * ((double) simdIn / (double) simdOut));
        DLogicInfo outLogicInfo = calcOutLogicInfo();
        if(simdOut<simdIn){
            // the last input vector fits in one output vector, so the ceil above counts one vector too many
            if(ifmapDesc.getLogicInfo().getSimdAxis().get(0).lastVecNofElements<=simdOut) {
                nofVecsOutSimd--;
                // The post padding at the same index drops by one to match the reduced count. The
                // logic info was built before this step, so the adjustment is applied to it here.
                outLogicInfo.getPostPad().set(simdOutIndex, outLogicInfo.getPostPad().get(simdOutIndex) - 1);
            }
        }
        outShape.set(simdOutIndex, nofVecsOutSimd);
        DQinfo outQinfo = calcOutQInfo();
        DMemInfo outMemInfo = calcOutMemInfo(outShape);
        DTensorDesc outDesc = new DTensorDesc(outShape,outQinfo,outMemInfo,outLogicInfo);
        setOutPort(getOutPortName(),outDesc);
    }

    private DQinfo calcOutQInfo() {
        DQinfo outQinfo;
        if(!isQinfoSet(getOutPortName()))
            outQinfo = new DQinfo();
        else {
            outQinfo = getPortData(getOutPortName()).getQinfo();
            // Reused output quantization info takes its axes from the input each time the
            // descriptor is recomputed.
            outQinfo.setAxes(getPortData(getInPortName(0)).getQinfo().getAxes());
        }
        return outQinfo;
    }

    private DMemInfo calcOutMemInfo(List<Integer> outShape) {
        if(getPortData(getOutPortName())==null || getPortData(getOutPortName()).getMemInfo()==null || !getPortData(getOutPortName()).getMemInfo().isAllocated()){
            // Unallocated output memory defaults to the L2 bank. Allocated memory is kept, and its
            // increments are rebuilt from the shape when they outnumber the shape's dimensions.
            return new DMemInfo(MemBankNames.L2);
        }
        else{
            DMemInfo memInfo = getPortData(getOutPortName()).getMemInfo();
            if(memInfo.getMemInc().size()>outShape.size()){ // getting shape shorter
                List<Integer> newMemInc = new ArrayList<>(new Shape(outShape).getDimDistances());
                memInfo.setMemInc(newMemInc);
            }
            return memInfo;
        }
    }
    private DLogicInfo calcOutLogicInfo() {
        DTensorDesc inDesc = getPortData(getInPortName(0));
        DLogicInfo inLogicInfo = inDesc.getLogicInfo();
        // Only a single SIMD axis is handled. The copied input logic info has that axis updated to
        // the output SIMD size, using the input's extent at its first SIMD dimension.
        assert inLogicInfo.getSimdAxis().size()==1 : "need to add support for multiple simd axes";
        DLogicInfo outLogicInfo = new DLogicInfo(inLogicInfo);
        outLogicInfo.updateSimdAxisOnSimdSizeChange(getSimdOut(),inDesc.getShape().get(inDesc.getSimdFirstDim()));
        return outLogicInfo;
    }

    private void setSimdIndex(int simdIndex){
        setParamData("simdOutIdx",simdIndex);
    }

    private void setSimdOut(int simdOut){
        setParamData("simdOutSize",simdOut);
    }
    private void setCastThrLow(int castThrLow){
        setParamData(castThLowName,castThrLow);
    }
    private void setCastThrHigh(int castThrHigh){
        setParamData(castThHighName,castThrHigh);
    }

    public int getExpIn(){
        return getParamData(expin).getInt();
    }
    public int getExpOut(){
        return getParamData(expout).getInt();
    }
    public int getCastThrLow(){
        return getParamData(castThLowName).getInt();
    }
    public int getCastThrHigh(){
        return getParamData(castThHighName).getInt();
    }
    public boolean getOutputUnsigned(){
        return getParamData(outputUnsigned).getBoolean();
    }
    public int getOutputSimdSize(){
        // Returns the output shape entry at the SIMD index, which is the vector count after the
        // cast, not the SIMD width. toTdbox emits the same value as simdOutPhySize.
        return getOutPortData().getShape().get(getSimdIndex());
    }
    public int getSimdIndex(){
        return getParamData("simdOutIdx").getInt();
    }
    public int getSimdOut(){
        return getParamData("simdOutSize").getInt();
    }

    @Override
    public TdBox toTdbox() {
        TdBox tdBox;

        tdBox = super.toTdbox();

        CastTdb tdb = new CastTdb(tdBox.getTag());
        tdb.setAllPortsAndParams(tdBox);

        // Signedness comes from the output quantization info, not from the outputUnsigned
        // parameter.
        tdb.setParamData(CastTdb.outputUnsigned,getOutPortData().getQinfo().isUnsigned());
        tdb.setParamData(CastTdb.highBound,getCastThrHigh());
        tdb.setParamData(CastTdb.lowBound,getCastThrLow());
        boolean vectorExp = getOutPortData().getQinfo().isMlVec();
        if(!vectorExp){
            // Scalar exponents come from the max of the first min/max entry in each side's
            // quantization info, with the Calc.log2 result truncated to an int. With vector
            // exponents, both exponents are written as 0.
            tdb.setParamData(CastTdb.expin,new Param((int)Calc.log2(getInPort(0).getQinfo().getMinMaxList().get(0).max)));
            tdb.setParamData(CastTdb.expout,new Param((int)Calc.log2(getOutPortData().getQinfo().getMinMaxList().get(0).max)));
        }else{
            tdb.setParamData(CastTdb.expin,new Param(0));
            tdb.setParamData(CastTdb.expout,new Param(0));
        }
        tdb.setParamData(CastBox.vectorExp,new Param(vectorExp));
        tdb.setParamData("simdOutPhySize",new Param(getOutPortData().getShape().get(getSimdIndex())));
        return tdb;
    }
}
