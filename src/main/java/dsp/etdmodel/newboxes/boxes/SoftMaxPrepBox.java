/*
 * Builds a graph node that takes an input feature map, a lookup table, a per-channel maximum
 * tensor, an integer lutExp and a channel index, and describes two outputs: an accumulator tensor
 * and an exponent tensor. The constructor stores the ports and parameters, then calls calcOutDesc.
 * That method derives each output's shape, quantization, memory and logic info from the ifmap
 * descriptor. toTdbox converts the node to a SoftMaxPrepTdb and adds SIMD and exponent parameters
 * read from the ifmap.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.common.Shape;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.SoftMaxPrepTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBoxMultipleInMultipleOut;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DMinMax;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SoftMaxPrepBox extends DBoxMultipleInMultipleOut {
    public static String ifmapPort = "ifmap";
    public static String lutPort = "lut";
    public static String maxPerChDimPort = "maxPerChDim";
    public static String accOutputPort = "accOutput";
    public static String expOutputPort = "expOutput";
    public static String lutExpParam = "lutExp";
    public static String chIdxParam = "chIdx";

    /**
     * These SIMD sizes are written onto the first SIMD axis of the accumulator and exponent
     * outputs' logic info.
     */
    private final int OUT_ACC_SIMD = 8;
    private final int OUT_EXP_SIMD = 16;

    public SoftMaxPrepBox(String tag,
                    DTensorDesc ifmap, DTensorDesc lut, DTensorDesc maxPerChDim, int lutExp, int chIdx){
        super(tag);
        setInPort(ifmapPort, ifmap);
        setInPort(lutPort, lut);
        setInPort(maxPerChDimPort, maxPerChDim);
        setParamData(lutExpParam, lutExp);
        setParamData(chIdxParam, chIdx);
        // This must come last, because calcOutDesc reads the ifmap port and the chIdx parameter
        // set above.
        calcOutDesc();
    }

    @Override
    public SoftMaxPrepBox copy() {return new SoftMaxPrepBox(this);}

    public SoftMaxPrepBox(SoftMaxPrepBox other) {
        // calcOutDesc is not called here, so the copy's outputs come only from the superclass copy
        // constructor.
        super(other);
    }

    @Override
    public void calcOutDesc() {
        //Calc shape
        DTensorDesc inDesc = getPortData(ifmapPort);
        List<Integer> inShape = new ArrayList<>(inDesc.getShape());
        int simdIdx = inDesc.getSimdFirstDim();
        final int chIdx = getParamData(chIdxParam).getInt();
        // Any chIdx other than 1 maps the spatial dimension to index 1; for example, chIdx 0 gives
        // hwDimIdx 1.
        final int hwDimIdx = (chIdx == 1) ? 0 : 1;

        // The SIMD dimension is doubled before the exponent sizes are read. For example, with
        // shape [8,32] and simdIdx 0, it becomes [16,32]; chIdx 0 then gives expChDimSize 16 and
        // expXDimSize 32.
        inShape.set(simdIdx, inShape.get(simdIdx)*2);
        int expChDimSize = inShape.get(chIdx);
        int expXDimSize = inShape.get(hwDimIdx);

        // A second doubling leaves the SIMD dimension at four times its input size, so accXDimSize
        // is 4x when hwDimIdx is the SIMD index, while the exponent output got 2x.
        inShape.set(simdIdx, inShape.get(simdIdx)*2);
        int accChDimSize = (chIdx == simdIdx) ? 4 : 1;
        int accXDimSize = inShape.get(hwDimIdx);

        List<Integer> outAccShape = Shape.setByIndexList(Arrays.asList(0,1,2),
                new Integer[]{accChDimSize , accXDimSize}).getDimSizes();
        List<Integer> outExpShape = Shape.setByIndexList(Arrays.asList(0,1,2),
                new Integer[]{expChDimSize , expXDimSize}).getDimSizes();

        //Calculate the quantization info.
        final DQinfo outQinfoAcc = calcOutQInfoAcc();
        final DQinfo outQinfoExp = calcOutQInfoExp();
        //Memory info
        final DMemInfo outAccMemInfo = calcAccOutputMemInfo();
        final DMemInfo outExpMemInfo = calcExpOutputMemInfo();
        //Create output descriptor
        final DTensorDesc outDescAcc = new DTensorDesc(outAccShape, outQinfoAcc, outAccMemInfo, calcOutLogicInfoAcc());
        final DTensorDesc outDescExp = new DTensorDesc(outExpShape, outQinfoExp, outExpMemInfo, calcOutLogicInfoExp());
        setOutPort(accOutputPort, outDescAcc);
        setOutPort(expOutputPort, outDescExp);
    }

    private DMemInfo calcAccOutputMemInfo(){
        // An existing output memory info is reused only when the port, its memInfo and its
        // allocation all exist. This way, recalculating after allocation keeps the assigned
        // placement.
        if (!(getPortData(accOutputPort) == null || getPortData(accOutputPort).getMemInfo() == null ||
                !getPortData(accOutputPort).getMemInfo().isAllocated())) {   //if memInfo isn't null (was allocated)
            return getPortData(accOutputPort).getMemInfo();
        } else{ //Default mem info
            return new DMemInfo(MemBankNames.L1_SDSPA);
        }
    }

    private DMemInfo calcExpOutputMemInfo(){
        if (!(getPortData(expOutputPort) == null || getPortData(expOutputPort).getMemInfo() == null ||
                !getPortData(expOutputPort).getMemInfo().isAllocated())) {   //if memInfo isn't null (was allocated)
            return getPortData(expOutputPort).getMemInfo();
        } else{ //Default mem info
            return new DMemInfo(MemBankNames.L1_SDSPA);
        }
    }

    private DQinfo calcOutQInfoAcc(){
        DTensorDesc ifmapDesc = getPortData(ifmapPort);
        final int chIdx = getParamData(chIdxParam).getInt();
        boolean promoteMode = chIdx == 1;   //chd promote mode
        // silBlock is dimension 1 in promote mode and dimension 0 otherwise.
        int silBlock = promoteMode ? ifmapDesc.getShape().get(1) : ifmapDesc.getShape().get(0);

        //Calculate the quantization exponent.
        double newExp = -(16 - Math.ceil(Calc.log2(silBlock)));
        // Together with the line above, this reduces to ceil(log2(silBlock)). For silBlock 100,
        // log2 is about 6.64, so ceil gives 7, then -(16-7)+16 = 7.
        newExp += 16;
        // When the channel is the SIMD dimension, the exponent becomes 5 + ceil(log2(silBlock)),
        // which is 12 for silBlock 100.
        if(chIdx == ifmapDesc.getSimdFirstDim()){
            newExp = 5 + Math.ceil(Calc.log2(silBlock));
        }

        // With exponent 7, each range is [-128, 128], and one range is added per original min/max
        // entry.
        double newMl = Math.pow(2, newExp);
        List<DMinMax> origMinMaxList = ifmapDesc.getQinfo().getMinMaxList();
        List<DMinMax> newMinMaxList = new ArrayList<>();
        for (int i = 0; i < origMinMaxList.size(); i++){
            newMinMaxList.add(new DMinMax(-newMl, newMl));
        }

        // The qinfo starts from the ifmap's and then overrides the ranges, the bit width (32) and
        // signedness.
        DQinfo outQinfo = new DQinfo(ifmapDesc.getQinfo());
        outQinfo.setMinMaxList(newMinMaxList);
        outQinfo.setnBits(32);
        outQinfo.setUnsigned(false);
        return outQinfo;
    }

    private DQinfo calcOutQInfoExp(){
        DTensorDesc ifmapDesc = getPortData(ifmapPort);
        List<DMinMax> origMinMaxList = ifmapDesc.getQinfo().getMinMaxList();
        List<DMinMax> newMinMaxList = new ArrayList<>();
        for (int i = 0; i < origMinMaxList.size(); i++){
            newMinMaxList.add(new DMinMax(-1.0, 1.0));
        }

        DQinfo outQinfo = new DQinfo(ifmapDesc.getQinfo());
        outQinfo.setMinMaxList(newMinMaxList);
        // The exponent output is a signed 16-bit value with every range fixed at [-1.0, 1.0].
        outQinfo.setnBits(16);
        outQinfo.setUnsigned(false);
        return outQinfo;
    }

    @Override
    public TdBox toTdbox(){
        TdBox tdBox = super.toTdbox();
        SoftMaxPrepTdb tdb = new SoftMaxPrepTdb(tdBox.getTag());
        tdb.setAllPortsAndParams(tdBox);
        // This records the ifmap's logic size along its SIMD dimension.
        tdb.setParamData(SoftMaxPrepTdb.simdInLogicSizeParam, getPortData(ifmapPort).getLogicSize(
                getPortData(ifmapPort).getSimdFirstDim()));
        tdb.setParamData(SoftMaxPrepTdb.simdIdxParam, getPortData(ifmapPort).getSimdFirstDim());
        // The input exponent is read from the first min/max entry only, so the list must not be
        // empty.
        tdb.setParamData(SoftMaxPrepTdb.inputExpParam, getPortData(ifmapPort).getQinfo().getMinMaxList().get(0).getExp());
        return tdb;
    }

    private DLogicInfo calcOutLogicInfoAcc() {
        DTensorDesc ifmapDesc = getPortData(ifmapPort);

        DLogicInfo inLogicInfo = ifmapDesc.getLogicInfo();
        DLogicInfo outLogicInfo = new DLogicInfo(inLogicInfo);

        // Only the first SIMD axis of the copied logic info is changed, and at least one axis must
        // exist.
        DSimdAxis simdAxis = outLogicInfo.getSimdAxis().get(0);
            simdAxis.setSimdSize(OUT_ACC_SIMD);
        return outLogicInfo;
    }

    private DLogicInfo calcOutLogicInfoExp() {
        DTensorDesc ifmapDesc = getPortData(ifmapPort);

        DLogicInfo inLogicInfo = ifmapDesc.getLogicInfo();
        DLogicInfo outLogicInfo = new DLogicInfo(inLogicInfo);

        DSimdAxis simdAxis = outLogicInfo.getSimdAxis().get(0);
        simdAxis.setSimdSize(OUT_EXP_SIMD);
        return outLogicInfo;
    }
}
