package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

import java.util.ArrayList;
import java.util.List;

/**
 * RecDescriptor for a "copy" operation handles a 4D tensor.
 * <ul>
 * <li>is constructed with 2 port descriptors (i.e. "input" and "output")</li><br>
 * <li>handles a 2-port memory space constraint (input->output) selected by the memConstraintsIdx</li><br>
 * <li>is parametrized with the following parameters (each parameter is a List), for the source and the sink: </li>
 * <code>
 * "offsetSrc"/"offsetSnk"  - the offset initial value (determines the entrance point to the 4D tensor)<br>
 * "incSrc"/"incSnk"        - the inc value for each dim (determines the dimensional multiplication factor out of a 4D tensor)<br>
 * "lengthSrc"/"lengthSnk"  - the length of loop for each dim (determines the shape of the 4D tensor)<br>
 * </code>
 * </ul>
 */
public class CopyAguSrcSnkTdb extends TdBox {


    /**
     * These strings serve as both the port keys and the param keys. Setters and getters use the
     * same fields, so a key changed here changes both.
     */
    public static String inPort ="input";
    public static String outPort ="output";
    public static String offsetSrc  = "offsetSrc";  // offset 4D param names
    public static String incSrc = "incSrc";     // inc 4D param names
    public static String lengthSrc ="lengthSrc";  // length 4D param names

    public static String offsetSnk  = "offsetSnk";  // offset 4D param names
    public static String incSnk = "incSnk";         // inc 4D param names
    public static String lengthSnk = "lengthSnk";   // length 4D param names


    /**
     * Each value selects one case in applyConstraints; the order of the cases there does not
     * matter. An index that matches no case leaves all banks unchanged, but setMemConstraint(true)
     * is still called.
     */
    public static final int MEMCONSTRAIND_IDX_L2_TO_C       = 0; // L2 to L1_C
    public static final int MEMCONSTRAIND_IDX_L2_TO_L2      = 1; // L2 to L2
    public static final int MEMCONSTRAIND_IDX_L2_TO_A       = 2; // L2 to L1_A
    public static final int MEMCONSTRAIND_IDX_A_TO_A        = 3; // L1_A to L1_A
    public static final int MEMCONSTRAIND_IDX_L2_TO_PSUM    = 4; // L2 to L1_PSUM
    /**
     * Here the output mantissa goes to VIRTUAL and the output exponent to L1_SDSPA, the reverse of
     * the other cases.
     */
    public static final int MEMCONSTRAIND_IDX_L2_TO_VIRTUAL_EXP_IN_A = 5; // L2 to virtual with L1_A on exp
    public static final int MEMCONSTRAIND_IDX_L2_TO_A_EXP_L2_TO_VIRTUAL = 6; //L2 to L1_A with L2 on exp and virtual on exp out
    public static final int MEMCONSTRAIND_IDX_A_TO_L2       = 7; // L1_A to L2




    // ------------------------------------------------------------------
    // ------------------------ construction ----------------------------
    // ------------------------------------------------------------------

    /**
     * path-constructor with "memConstraints" - use to generate a descriptor with all information need for code generation<br>
     * note: the <code>memConstraintsIdx</code> is used to identify the memConstraint applied on the operator<br>
     * note: calls applyConstraints to update the ports with the mem-constrains
     * @param tag tag of descriptor
     * @param offsetSrc offset of each dim at the source
     * @param incSrc inc of each dim at the source
     * @param lengthSrc length of each dim at the source
     * @param offsetSnk offset of each dim at the sink
     * @param incSnk inc of each dim at the sink
     * @param lengthSnk length of each dim at the sink
     * @param input ETD for 4D input tensor
     * @param output ETD for 4D output tensor
     * @param memConstraintIdx the index of the memConstraint (see MEMCONSTRAIND_IDX_* variables)
     */
    public CopyAguSrcSnkTdb(String tag,
                            List<Integer> offsetSrc, List<Integer> incSrc, List<Integer> lengthSrc,
                            List<Integer> offsetSnk, List<Integer> incSnk, List<Integer> lengthSnk,
                            EtensorDescriptor input, EtensorDescriptor output, int memConstraintIdx){
        super(tag);
        // Must be set before applyConstraints below, because the switch reads it.
        setMemConstraintsIdx(memConstraintIdx);
        // The parameter setters are private, so only this constructor can fill them.
        setOffsetSrc(offsetSrc);
        setIncSrc(incSrc);
        setLengthSrc(lengthSrc);
        setOffsetSnk(offsetSnk);
        setIncSnk(incSnk);
        setLengthSnk(lengthSnk);
        setInPort(this.inPort, input);
        setOutPort(this.outPort, output);
        
        // Needs both ports and the index to be set first, since it casts the port data and
        // switches on the index.
        applyConstraints();
    }


    /**
     * minimal constructor - creates the box only.
     * use the set functions to complete all needed configurations
     */
    public CopyAguSrcSnkTdb(String tag){
        // Sets no ports and no params. The ports must be set before applyConstraints, and the
        // params before any getter.
        super(tag);
    }


    // ------------------------------------------------------------------
    // ------------------------ getters / setters -----------------------
    // ------------------------------------------------------------------

    // ---- config parameters ----

    private void setOffsetSrc(List<Integer> offsetSrc) {
        // The list is copied, so later changes to the caller's list do not reach the stored param.
        // A null list throws NullPointerException.
        setParamData(this.offsetSrc, new Param(new ArrayList<Integer>(offsetSrc)));
    }

    private void setIncSrc(List<Integer> incSrc) {
        setParamData(this.incSrc, new Param(new ArrayList<Integer>(incSrc)));
    }

    private void setLengthSrc(List<Integer> lengthSrc) {
        setParamData(this.lengthSrc, new Param(new ArrayList<Integer>(lengthSrc)));
    }

    private void setOffsetSnk(List<Integer> offsetSnk) {
        setParamData(this.offsetSnk, new Param(new ArrayList<Integer>(offsetSnk)));
    }

    private void setIncSnk(List<Integer> incSnk) {
        setParamData(this.incSnk, new Param(new ArrayList<Integer>(incSnk)));
    }

    private void setLengthSnk(List<Integer> lengthSnk) {
        setParamData(this.lengthSnk, new Param(new ArrayList<Integer>(lengthSnk)));
    }

    public List<Integer> getOffsetSrc() {
        return getParamData(this.offsetSrc).getIntList();
    }

    public List<Integer> getIncSrc() {
        return getParamData(this.incSrc).getIntList();
    }

    public List<Integer> getLengthSrc() {
        return getParamData(this.lengthSrc).getIntList();
    }

    public List<Integer> getOffsetSnk() {
        return getParamData(this.offsetSnk).getIntList();
    }

    public List<Integer> getIncSnk() {
        return getParamData(this.incSnk).getIntList();
    }

    public List<Integer> getLengthSnk() {
        return getParamData(this.lengthSnk).getIntList();
    }

    @Override
    public void applyConstraints() {
        EtensorDescriptor eIn = getPortData(this.inPort);
        EtensorDescriptor eOut = getPortData(this.outPort);
        // The arrow cases never fall through; each sets exactly its own four banks.
        switch (getMemConstraintsIdx()) {
            // The input exponent stays on L2 here, while L2_TO_A puts it on VIRTUAL.
            case MEMCONSTRAIND_IDX_L2_TO_C -> {
                eIn.getMant().setMemBankName(MemBankNames.L2);
                eIn.getExp().setMemBankName(MemBankNames.L2);
                eOut.getMant().setMemBankName(MemBankNames.L1_SDSPC);
                eOut.getExp().setMemBankName(MemBankNames.VIRTUAL);
            }
            case MEMCONSTRAIND_IDX_L2_TO_L2 -> {
                eIn.getMant().setMemBankName(MemBankNames.L2);
                eIn.getExp().setMemBankName(MemBankNames.VIRTUAL);
                eOut.getMant().setMemBankName(MemBankNames.L2);
                eOut.getExp().setMemBankName(MemBankNames.VIRTUAL);
            }
            case MEMCONSTRAIND_IDX_L2_TO_A -> {
                eIn.getMant().setMemBankName(MemBankNames.L2);
                eIn.getExp().setMemBankName(MemBankNames.VIRTUAL);
                eOut.getMant().setMemBankName(MemBankNames.L1_SDSPA);
                eOut.getExp().setMemBankName(MemBankNames.VIRTUAL);
            }

            // Same output as L2_TO_A, but the input exponent is kept on L2.
            case MEMCONSTRAIND_IDX_L2_TO_A_EXP_L2_TO_VIRTUAL -> {
                eIn.getMant().setMemBankName(MemBankNames.L2);
                eIn.getExp().setMemBankName(MemBankNames.L2);
                eOut.getMant().setMemBankName(MemBankNames.L1_SDSPA);
                eOut.getExp().setMemBankName(MemBankNames.VIRTUAL);
            }

            case MEMCONSTRAIND_IDX_L2_TO_VIRTUAL_EXP_IN_A -> {
                eIn.getMant().setMemBankName(MemBankNames.L2);
                eIn.getExp().setMemBankName(MemBankNames.L2);
                eOut.getMant().setMemBankName(MemBankNames.VIRTUAL);
                eOut.getExp().setMemBankName(MemBankNames.L1_SDSPA);
            }

            case MEMCONSTRAIND_IDX_A_TO_A -> {
                eIn.getMant().setMemBankName(MemBankNames.L1_SDSPA);
                eIn.getExp().setMemBankName(MemBankNames.VIRTUAL);
                eOut.getMant().setMemBankName(MemBankNames.L1_SDSPA);
                eOut.getExp().setMemBankName(MemBankNames.VIRTUAL);
            }

            case MEMCONSTRAIND_IDX_A_TO_L2 -> {
                eIn.getMant().setMemBankName(MemBankNames.L1_SDSPA);
                eIn.getExp().setMemBankName(MemBankNames.VIRTUAL);
                eOut.getMant().setMemBankName(MemBankNames.L2);
                eOut.getExp().setMemBankName(MemBankNames.VIRTUAL);
            }

            case MEMCONSTRAIND_IDX_L2_TO_PSUM -> {
                eIn.getMant().setMemBankName(MemBankNames.L2);
                eIn.getExp().setMemBankName(MemBankNames.VIRTUAL);
                eOut.getMant().setMemBankName(MemBankNames.L1_SDSPC_PSUM);
                eOut.getExp().setMemBankName(MemBankNames.VIRTUAL);
            }
        }

        setMemConstraint(true);
    }

    /**
     * make a deep-copy of the object (can be used with inheriting classes to implement a deep-copy of the root)
     */
    @Override
    public CopyAguSrcSnkTdb copy() {
        return new CopyAguSrcSnkTdb(this);
    }

    /**
     * No fields of its own are copied; everything copied comes from the parent copy constructor.
     */
    public CopyAguSrcSnkTdb(CopyAguSrcSnkTdb other) {
        super(other);
    }



}
