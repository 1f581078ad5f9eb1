/*
 * Describes a box that reads one input port and writes one output port, runs on the real engine
 * with memory writes, and stores mode, dimIdx, deltaExp and reluThHigh as parameters. The full
 * constructors set memConstraintsIdx and dimIdx before attaching ports and calling
 * applyConstraints. That method reads the index to pick memory banks for both mantissas and leaves
 * exponents virtual.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

/**
 * vquant2to1
 */
public class Vquant2to1Tdb extends TdBox{
    // Port list of input ports
    static public String inPort = "in";
    static public String outPort = "out";
    static public String mode = "mode";
    static public String dimIdx = "dimIdx";

    static public String reluThHighName= "reluThHigh";


    /**
     * Starts with reluThHigh at 0, so boxes built by the shorter constructors still carry that
     * parameter.
     */
    public Vquant2to1Tdb(String tag) {
        super(tag);
        setRealEngine(true);
        setMemWrEngine(true);
        setReluThHigh(0);
    }

    /**
     * Does not set memConstraintsIdx, so the bank choice in applyConstraints depends on whatever
     * index the base box already holds.
     */
    public Vquant2to1Tdb(String tag, EtensorDescriptor input, EtensorDescriptor output){
        this(tag);
        setInPort(inPort,input);
        setOutPort(outPort,output);
        applyConstraints();
    }

    public Vquant2to1Tdb(String tag, EtensorDescriptor input, EtensorDescriptor output,
                         int memConstraintsIdx, int mode){
        // Delegates with dimIdx fixed at 2.
        this(tag,input,output,memConstraintsIdx,mode,2);
    }

    /**
     * memConstraintsIdx must be set before applyConstraints, since the switch there reads it; mode
     * is set afterwards and does not affect bank placement.
     */
    public Vquant2to1Tdb(String tag, EtensorDescriptor input, EtensorDescriptor output, int memConstraintsIdx, int mode, int dimIdx){
        this(tag);
        setMemConstraintsIdx(memConstraintsIdx);
        setDimIdx(dimIdx);
        setInPort(inPort,input);
        setOutPort(outPort,output);
        applyConstraints();
        setMode(mode);
    }

    public Vquant2to1Tdb(String tag, EtensorDescriptor input, EtensorDescriptor output, int memConstraintsIdx, int mode, int dimIdx, int deltaExp, int reluThHigh){
        this(tag);
        setMemConstraintsIdx(memConstraintsIdx);
        setDimIdx(dimIdx);
        setInPort(inPort,input);
        setOutPort(outPort,output);
        applyConstraints();
        setMode(mode);
        setDeltaExp(deltaExp);
        setReluThHigh(reluThHigh);
    }

    public Integer getDimIdx() {
        return getParamData(dimIdx).getInt();
    }

    public void setDimIdx(int data){
        setParamData(dimIdx, new Param(data));
    }

    public Vquant2to1Tdb(Vquant2to1Tdb other){
        super(other);
    }

    @Override
    public Vquant2to1Tdb copy(){
        return new Vquant2to1Tdb(this);
    }

    /**
     * Applied constraints by memConstraintsIdx:
     * 0. L1_SDSPA -> L2
     * 1. L1_SDSPA -> L1_SDSPA
     * exponents are always virtual
     */
    @Override
    public void applyConstraints(){
        EtensorDescriptor ifmap=getPortData(inPort);
        EtensorDescriptor ofmap=getPortData(outPort);
        // An index other than 0 or 1 matches no case, so no bank names change, yet the memory
        // constraint flag is still set below.
        switch (getMemConstraintsIdx()){
            case 0: // L1->L2, exp virtual
                ifmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
                ifmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
                ofmap.getMant().setMemBankName(MemBankNames.L2);
                ofmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
                break;
            case 1: // L1->L1
                ifmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
                ifmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
                ofmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
                ofmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
                break;
        }
        setMemConstraint(true);
    }
    public void setReluThHigh(Integer value){
        setParamData(reluThHighName,value);
    }
    public void setMode(Integer value){
        setParamData(mode,value);
    }
    /**
     * Stored under a literal key with no getter here, unlike the other parameters, which have
     * static names.
     */
    public void setDeltaExp(Integer value){setParamData("deltaExp",value);}

    public Integer getMode(){
        return getParamData(mode).getInt();
    }
}
