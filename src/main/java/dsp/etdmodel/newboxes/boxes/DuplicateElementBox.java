/*
 * Models a one-in, one-out box whose output keeps the input's shape and logic info, with the
 * broadcast indicator, its unsigned flag and the vector exponent indicator stored as params.
 * calcOutDesc keeps quantization and allocated memory already on the output port, so recomputing
 * preserves earlier results. Otherwise it copies the input quantization and creates L1_SDSPA
 * memory laid out by the shape's dim distances. calcInDesc works in the other direction and hands
 * the output's mem info to the input's. toTdbox converts the box to a DuplicateElementTdb.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Shape;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.DuplicateElementTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;

public class DuplicateElementBox extends DBox1In1Out {

    /**
     * Param keys; the full constructor writes the last three of them.
     */
    public static String numOfElementsInSimd = "numOfElementsInSimd";
    public static String simdBroadcastIndicator = "simdBroadcastIndicator";
    public static String simdBroadcastInputUnsigned = "simdBroadcastInputUnsigned";
    public static String vectorExponentIndicator = "vectorExponentIndicator";

    public DuplicateElementBox(String tag) {
        super(tag);

        this.setInPort(getInPortName(), new DTensorDesc());
        this.setOutPort(getOutPortName(), new DTensorDesc());
    }

    /**
     * this(tag) creates empty ports first, and then the given input replaces the empty one.
     */
    public DuplicateElementBox(String tag,
                               DTensorDesc in,
                               int simdBroadcastIndicator,
                               boolean simdBroadcastInputUnsigned,
                               int vectorExponentIndicator) {
        this(tag);
        this.setInPort(getInPortName(), in);

        this.setParamData(DuplicateElementBox.simdBroadcastIndicator, simdBroadcastIndicator);
        this.setParamData(DuplicateElementBox.simdBroadcastInputUnsigned, simdBroadcastInputUnsigned);
        this.setParamData(DuplicateElementBox.vectorExponentIndicator, vectorExponentIndicator);
        // params are set after the in port, so the out desc is recalculated
        calcOutDesc();
    }

    public DuplicateElementBox(DuplicateElementBox box) {
        super(box);
    }

    @Override
    public DuplicateElementBox copy() {
        return new DuplicateElementBox(this);
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc inDesc = getPortData(getInPortName());

        List<Integer> outShape = new ArrayList<>(inDesc.getShape());

        // q info
        DQinfo outQinfo = calcOutQInfo(inDesc.getQinfo());
        // mem info
        DMemInfo outMemInfo = calcOutMemInfo(outShape);
        //logic info
        DLogicInfo outLogicInfo = new DLogicInfo(inDesc.getLogicInfo());

        DTensorDesc outDesc = new DTensorDesc(outShape, outQinfo, outMemInfo, outLogicInfo);
        setOutPort(getOutPortName(), outDesc);
    }


    /**
     * Passes the output's mem info to copyIfNull on the input's mem info, with false as the second
     * argument, so memory placement flows from output back to input.
     */
    @Override
    public void calcInDesc() {
        // in mem info - copy out part
        DTensorDesc inDesc = getInPort() == null ? new DTensorDesc(): getInPort();

        // sets memInfo
        inDesc.getMemInfo().copyIfNull(getOutPort().getMemInfo(), false);
    }

    /**
     * If the output already has a qinfo with a non-empty min/max list, that same object is
     * returned, not a copy; otherwise the result is a new copy of the input qinfo.
     */
    private DQinfo calcOutQInfo(DQinfo qinfo) {
        if (getPortData(getOutPortName()) != null
                && getPortData(this.getOutPortName()).getQinfo() != null
                && !getPortData(this.getOutPortName()).getQinfo().getMinMaxList().isEmpty()) {
            return getPortData(this.getOutPortName()).getQinfo();
        }

        return new DQinfo(qinfo);
    }

    /**
     * Works the same way as calcOutQInfo, but checks whether memory is allocated rather than
     * whether a min/max list is present.
     */
    private DMemInfo calcOutMemInfo(List<Integer> outShape) {
        // check if mem info is already allocated
        if (getPortData(getOutPortName()) != null
                && getPortData(this.getOutPortName()).getMemInfo() != null
                && getPortData(this.getOutPortName()).getMemInfo().isAllocated()) {
            return getPortData(this.getOutPortName()).getMemInfo();
        }

        // new mem info
        DMemInfo memInfo = new DMemInfo(MemBankNames.L1_SDSPA);

        // sets memInc
        memInfo.setMemInc(new Shape(outShape).getDimDistances());

        return memInfo;
    }

    /**
     * Overrides the port names with "in" and "out"; calcOutDesc and calcInDesc look up their ports
     * through these.
     */
    @Override
    public String getInPortName() {
        return "in";
    }

    @Override
    public String getOutPortName() {
        return "out";
    }

    @Override
    public TdBox toTdbox() {
        TdBox tdBox = super.toTdbox();
        DuplicateElementTdb tdb = new DuplicateElementTdb(tdBox.getTag());
        tdb.setAllPortsAndParams(tdBox);
        return tdb;
    }
}
