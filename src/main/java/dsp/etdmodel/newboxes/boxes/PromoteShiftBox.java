/*
 * Promotes a tensor to a wider form. calcOutDesc doubles one dimension (doubleDimIdx, default 3)
 * and widens the bit count to a power of two. It also scales the value range by 2^deltaExp, makes
 * the data signed and expands the SIMD axis by 2. The output memory goes to L1_SDSPA unless the
 * output port already holds allocated memory info. toTdbox converts to a PromoteShiftTdb with the
 * dimension index shifted by one. It passes the memory-constraint index along before applying the
 * constraints.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.common.Param;
import dsp.common.Shape;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.PromoteShiftTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DMinMax;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;

public class PromoteShiftBox extends DBox {
    /**
     * Kept as a plain field rather than a param, so the copy constructor copies it explicitly and
     * toTdbox forwards it.
     */
    private int memConstraintsIdx = 0;

    public PromoteShiftBox(String tag) {  // constructor for templates
        super(tag);
        this.setInPort(this.inPort, new DTensorDesc());
        this.setOutPort(this.outPort, new DTensorDesc());
        this.setShiftFlag(true);
        this.setDeltaExp(0);
        // With the default index 3, the input shape needs at least four dimensions by the time
        // calcOutDesc runs.
        this.setDoubleDimIdx(3);
    }

    public PromoteShiftBox(String tag, DTensorDesc in) {  //  constructor for template with input only
        this(tag);
        this.setInPort(this.inPort, in);
        this.setShiftFlag(true);
        this.setDeltaExp(0);
        calcOutDesc();
    }

    public PromoteShiftBox(String tag, DTensorDesc in, boolean flag, int dim) { // Default exponent to 0
        this(tag);
        this.setInPort(this.inPort, in);
        this.setShiftFlag(flag);
        this.setDoubleDimIdx(dim);
        this.setDeltaExp(0);
        // Only this constructor pins the input memory to L1_SDSPA.
        this.setHardCoddedMemInfo(inPort, MemBankNames.L1_SDSPA);
        calcOutDesc();
    }

    public PromoteShiftBox(String tag, DTensorDesc in, boolean flag, int dim, int exp) {  //  constructor for template with input only
        this(tag);
        this.setInPort(this.inPort, in);
        this.setShiftFlag(flag);
        this.setDeltaExp(exp);
        this.setDoubleDimIdx(dim);
        calcOutDesc();
    }

    public PromoteShiftBox(PromoteShiftBox a) {
        super(a);
        this.memConstraintsIdx = a.memConstraintsIdx;
    }

    @Override
    public PromoteShiftBox copy() {
        return new PromoteShiftBox(this);
    }

    public int getDoubleDimIdx() {
        return this.getParamData("doubleDimIdx").getInt();
    }

    public void setDoubleDimIdx(int idx) {
        this.setParamData("doubleDimIdx", new Param(idx));
    }

    public boolean getShiftFlag() {
        return this.getParamData("shiftFlag").getBoolean();
    }

    public Integer getDeltaExp() {
        return this.getParamData("deltaExp").getInt();
    }

    public void setShiftFlag(boolean dShift) {
        this.setParamData("shiftFlag", new Param(dShift));
    }

    public void setDeltaExp(Integer dShift) {
        this.setParamData("deltaExp", new Param(dShift));
    }

    public int getMemConstraintsIdx() {
        return memConstraintsIdx;
    }

    public void setMemConstraintsIdx(int idx) {
        memConstraintsIdx = idx;
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc inDesc = getPortData(inPort);
        List<Integer> outShape = new ArrayList<>(inDesc.getShape());
        int doubleDimIdx = getDoubleDimIdx();
        // For example, input shape [1,8,16,32] with doubleDimIdx 3 gives [1,8,16,64]; an index
        // past the input rank throws IndexOutOfBoundsException.
        outShape.set(doubleDimIdx, inDesc.getShape().get(doubleDimIdx) * 2);

        // qInfo
        DQinfo outQinfo = calcOutQInfo();

        DMemInfo outMemInfo = calcOutMemInfo(outShape);

        // logic info -> simd axis expansion by 2
        DLogicInfo outLogicInfo = calcOutLogicInfo(outShape);
        DTensorDesc outDesc = new DTensorDesc(outShape, outQinfo, outMemInfo, outLogicInfo);

        setOutPort(outPort, outDesc);
    }

    private DQinfo calcOutQInfo() {
        // qInfo -> signed, bits widened to the next power of 2
        DQinfo inQInfo = getPortData(inPort).getQinfo();
        DQinfo outQInfo = new DQinfo(inQInfo);
        int deltaExp = getDeltaExp();
        int inNofBits = inQInfo.getnBits();
        // At least one extra bit is always added before rounding up to a power of two. 8 bits with
        // deltaExp 0 gives 2^ceil(log2 9) = 16. 16 bits gives 32. 7 bits with deltaExp 1 gives
        // 2^ceil(log2 8) = 8.
        int outNofBits = (int) Math.pow(2, Math.ceil(Calc.log2(inNofBits + Math.max(1, deltaExp))));
        outQInfo.setnBits(outNofBits);
        // Only the first range's max is read, and the output gets one symmetric range. Max 127
        // with deltaExp 2 becomes [-508, 508].
        double inMl = inQInfo.getMinMaxList().get(0).max; // same for all
        double outMl = inMl * Math.pow(2, deltaExp);
        outQInfo.setMinMaxList(List.of(new DMinMax(-outMl, outMl)));
        outQInfo.setUnsigned(false);
        return outQInfo;
    }

    private DLogicInfo calcOutLogicInfo(List<Integer> outShape) {
        DTensorDesc inDesc = getPortData(inPort);
        DLogicInfo inLogicInfo = inDesc.getLogicInfo();
        // The check runs only when Java assertions are enabled; otherwise several SIMD axes pass
        // through unchecked.
        assert inLogicInfo.getSimdAxis().size() == 1 : "need to add support for multiple simd axes";
        DLogicInfo outLogicInfo = new DLogicInfo(inLogicInfo);
        outLogicInfo.expandByFactor2();
        return outLogicInfo;
    }

    private DMemInfo calcOutMemInfo(List<Integer> outShape) {
        // An allocated output memory info is reused so recomputing the descriptor does not discard
        // the allocation. Otherwise a fresh L1_SDSPA one is made, with increments taken from the
        // dimension distances of the doubled shape.
        if (getPortData(outPort) == null
                || getPortData(outPort).getMemInfo() == null
                || !getPortData(outPort).getMemInfo().isAllocated()) {
            //memInfo is not allocated yet, so we allocate it based on the output shape
            DMemInfo memInfo = new DMemInfo(MemBankNames.L1_SDSPA);
            memInfo.setMemInc(new Shape(outShape).getDimDistances());
            return memInfo;
        } else {
            return getPortData(outPort).getMemInfo();
        }
    }

    @Override
    public TdBox toTdbox() {
        TdBox tdBox = super.toTdbox();
        PromoteShiftTdb tdb = new PromoteShiftTdb(tdBox.getTag());
        //copy the common properties
        tdb.setAllPortsAndParams(tdBox);
        // The Tdb's doubleDimIdx is one greater than the box's, so 3 becomes 4. This must follow
        // setAllPortsAndParams, which copies the original value.
        tdb.setParamData(PromoteShiftTdb.doubleDimIdx, tdb.getParamData(PromoteShiftTdb.doubleDimIdx).getInt() + 1);
        tdb.setMemConstraintsIdx(getMemConstraintsIdx());
        // Constraints are applied only after the memory-constraint index has been set on the Tdb.
        tdb.applyConstraints();
        return tdb;
    }

    /**
     * Port names are used directly as map keys by every method here, instead of the
     * getInPortName/getOutPortName accessors.
     */
    public static String inPort = "in";
    public static String outPort = "out";

}
