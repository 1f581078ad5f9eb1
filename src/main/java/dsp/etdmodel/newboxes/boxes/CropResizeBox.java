/*
 * Models a crop-and-resize operator as a box with up to four inputs and one output, with its
 * settings kept as named params. calcOutDesc builds the output descriptor from input 0 and these
 * params. The output shape is (nItemsOutX, nItemsOutY, channel count of input 0), and the
 * quantization is copied from input 0 with an unsigned flag and a symmetric range derived from
 * expOut. The constructors set the ports and params first and call calcOutDesc last, because it
 * reads them. toTdbox converts the box to a CropResizeTdb and passes it the input and output
 * exponents, recovered from the first min/max entries.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.common.Shape;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.CropResizeTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBoxMultipleIn1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DMinMax;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CropResizeBox extends DBoxMultipleIn1Out {

    /**
     * Name of the single output port, returned by getOutPortName.
     */
    public static String outputPort = "outPort";
    /**
     * Keys under which each setting is stored in the box's param data; the getters and setters
     * below read and write through these names.
     */
    public static String startX = "startX";
    public static String startY = "startY";
    public static String rateX = "rateX";
    public static String rateY = "rateY";
    public static String nItemsInX = "nItemsInX";
    public static String nItemsInY = "nItemsInY";
    public static String nItemsOutX = "nItemsOutX";
    public static String nItemsOutY = "nItemsOutY";
    public static String oobValue = "oobValue";
    public static String mode4Buffers = "mode4Buffers";
    public static String modeNearest = "modeNearest";
    public static String outputUnsigned = "outputUnsigned";

    /**
     * Output exponent, kept as a plain field rather than a param; calcOutDesc turns it into the
     * symmetric output range through Calc.exp2ml.
     */
    private int expOut;
    public final int SIMD_OUT = 16;
    /**
     * Position of the channel dimension in input 0's shape; calcOutDesc keeps that size as the
     * last output dimension.
     */
    public final int C_DIM_IDX = 2;

    /**
     * Registers four empty input descriptors and an empty output descriptor, so every port name
     * exists before real data is attached.
     */
    public CropResizeBox(String tag) {
        super(tag);

        // input ports with empty data
        this.setInPort(getInPortName(0), new DTensorDesc());
        this.setInPort(getInPortName(1), new DTensorDesc());
        this.setInPort(getInPortName(2), new DTensorDesc());
        this.setInPort(getInPortName(3), new DTensorDesc());
        setOutPort(getOutPortName(), new DTensorDesc());
    }

    /**
     * Goes through this(tag) so all four ports exist, then replaces them with the given
     * descriptors. calcOutDesc must run after every param and expOut are set, because it reads
     * them.
     */
    public CropResizeBox(String tag, DTensorDesc input0, DTensorDesc input1, DTensorDesc input2, DTensorDesc input3,
                         int startX, int startY, int rateX, int rateY, int nItemsInX, int nItemsInY, int nItemsOutX, int nItemsOutY,
                         boolean modeNearest, int oobValue, boolean outputUnsigned, int expOut) {
        this(tag);

        this.setInPort(getInPortName(0), input0);
        this.setInPort(getInPortName(1), input1);
        this.setInPort(getInPortName(2), input2);
        this.setInPort(getInPortName(3), input3);
        this.setStartX(startX);
        this.setStartY(startY);
        this.setRateX(rateX);
        this.setRateY(rateY);
        this.setnItemsInX(nItemsInX);
        this.setnItemsInY(nItemsInY);
        this.setnItemsOutX(nItemsOutX);
        this.setnItemsOutY(nItemsOutY);
        this.setModeNearest(modeNearest);
        this.setOobValue(oobValue);
        this.setOutputUnsigned(outputUnsigned);
        this.expOut = expOut;
        calcOutDesc();
    }

    /**
     * Calls super directly instead of this(tag), so only input port 0 is set here, and that input
     * is pinned to the L1_SDSPA bank before the output is computed.
     */
    public CropResizeBox(String tag, DTensorDesc input0, int startX, int startY, int rateX, int rateY, int nItemsInX,
                         int nItemsInY, int nItemsOutX, int nItemsOutY, boolean modeNearest, int oobValue, boolean outputUnsigned,
                         int expOut) {
        super(tag);

        this.setInPort(getInPortName(0), input0);
        this.setStartX(startX);
        this.setStartY(startY);
        this.setRateX(rateX);
        this.setRateY(rateY);
        this.setnItemsInX(nItemsInX);
        this.setnItemsInY(nItemsInY);
        this.setnItemsOutX(nItemsOutX);
        this.setnItemsOutY(nItemsOutY);
        this.setModeNearest(modeNearest);
        this.setOobValue(oobValue);

        // only this bank type is supported for this operator
        this.setHardCoddedMemInfo(getInPortName(0), MemBankNames.L1_SDSPA);

        this.setOutputUnsigned(outputUnsigned);
        this.expOut = expOut;
        calcOutDesc();

    }

    /**
     * expOut is not a param, so it has to be copied explicitly here.
     */
    public CropResizeBox(CropResizeBox box) {
        super(box);
        this.expOut = box.expOut;
    }

    @Override
    public CropResizeBox copy() {
        return new CropResizeBox(this);
    }

    /**
     * No matching getter exists; calcOutDesc reads this flag straight from the param data.
     */
    public void setOutputUnsigned(boolean outputUnsigned) {
        setParamData(CropResizeBox.outputUnsigned, outputUnsigned);
    }

    public int getStartX() {
        return getParamData(startX).getInt();
    }

    public void setStartX(int value) {
        this.setParamData(startX, value);
    }

    public int getStartY() {
        return getParamData(startY).getInt();
    }

    public void setStartY(int value) {
        this.setParamData(startY, value);
    }

    public int getRateX() {
        return getParamData(rateX).getInt();
    }

    public void setRateX(int value) {
        this.setParamData(rateX, value);
    }

    public int getRateY() {
        return getParamData(rateY).getInt();
    }

    public void setRateY(int value) {
        this.setParamData(rateY, value);
    }

    public int getnItemsInX() {
        return getParamData(nItemsInX).getInt();
    }

    public void setnItemsInX(int value) {
        this.setParamData(nItemsInX, value);
    }

    public int getnItemsInY() {
        return getParamData(nItemsInY).getInt();
    }

    public void setnItemsInY(int value) {
        this.setParamData(nItemsInY, value);
    }

    public int getnItemsOutX() {
        return getParamData(nItemsOutX).getInt();
    }

    public void setnItemsOutX(int value) {
        this.setParamData(nItemsOutX, value);
    }

    public int getnItemsOutY() {
        return getParamData(nItemsOutY).getInt();
    }

    public void setnItemsOutY(int value) {
        this.setParamData(nItemsOutY, value);
    }

    public int getOobValue() {
        return getParamData(oobValue).getInt();
    }

    public void setOobValue(int value) {
        this.setParamData(oobValue, value);
    }

    public boolean isModeNearest() {
        return getParamData(modeNearest).getBoolean();
    }

    public void setModeNearest(boolean value) {
        this.setParamData(modeNearest, value);
    }

    @Override
    public String getOutPortName() {
        return outputPort;
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc inDesc = getPortData(getInPortName(0));
        // Takes the channel count at C_DIM_IDX of input 0, so input 0 must have at least three
        // dimensions.
        int c = inDesc.getShape().get(C_DIM_IDX);
        // For example, nItemsOutX 64, nItemsOutY 32 and an input of shape [a, b, 3] give an output
        // shape of [64, 32, 3].
        List<Integer> outShape = Arrays.asList(getnItemsOutX(), getnItemsOutY(), c);
        // The quantization starts as a copy of input 0's; only the unsigned flag and the min/max
        // list are replaced.
        DQinfo outQinfo = new DQinfo(inDesc.getQinfo());
        outQinfo.setUnsigned(getParamData(outputUnsigned).getBoolean());

        // The output range is symmetric, from -outMl to outMl, and it replaces the input's min/max
        // list with a single entry.
        double outMl = Calc.exp2ml(expOut);
        DMinMax minMAx = new DMinMax(-outMl, outMl);
        List<DMinMax> newMinMaxList = new ArrayList<DMinMax>();
        newMinMaxList.add(minMAx);
        outQinfo.setMinMaxList(newMinMaxList);
        // mem info
        DMemInfo outMemInfo = calcOutMemInfo(outShape);
        //logic info
        DLogicInfo outLogicInfo = new DLogicInfo(inDesc.getLogicInfo());

        DTensorDesc outDesc = new DTensorDesc(outShape, outQinfo, outMemInfo, outLogicInfo);
        setOutPort(getOutPortName(), outDesc);
    }

    /**
     * Keeps an output mem info that is already allocated, so recomputing the descriptor does not
     * drop an allocation. Otherwise it creates an L1_SDSPA mem info whose increments are the dim
     * distances of the output shape.
     */
    private DMemInfo calcOutMemInfo(List<Integer> outShape) {
        if (getPortData(getOutPortName()) != null
                && getPortData(this.getOutPortName()).getMemInfo() != null
                && getPortData(this.getOutPortName()).getMemInfo().isAllocated()) {
            return getPortData(this.getOutPortName()).getMemInfo();
        }

        DMemInfo memInfo = new DMemInfo(MemBankNames.L1_SDSPA);

        // sets memInc
        memInfo.setMemInc(new Shape(outShape).getDimDistances());

        return memInfo;
    }

    @Override
    public TdBox toTdbox() {
        TdBox tdBox = super.toTdbox();
        CropResizeTdb tdb = new CropResizeTdb(tdBox.getTag());

        tdb.setAllPortsAndParams(tdBox);

        // Exponents are taken back from the max of the first min/max entry of input 0 and of the
        // output. For the output this is the outMl set by calcOutDesc, so calcOutDesc must have
        // run first.
        double inMl = getPortData(getInPortName(0)).getQinfo().getMinMaxList().get(0).max;
        double outMl = getPortData(getOutPortName()).getQinfo().getMinMaxList().get(0).max;
        tdb.setInOutExpParam(Calc.ml2Exp(inMl), Calc.ml2Exp(outMl));

        return tdb;
    }

}
