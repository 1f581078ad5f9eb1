/*
 * Builds a graph node that pads one chosen dimension of a tensor while copying it from input to
 * output. The dimension index and the before and after pad amounts are single integers in the
 * parameter map. The full constructor binds both ports and then fixes both mantissas to L2 and
 * both exponents to VIRTUAL.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class CopyZpTrpHwTdb extends TdBox {
    public static String inPort = "input";
    public static String outPort = "output";

    public static String padDimIdx = "padDimIdx";
    public static String beforePad = "beforePad";
    public static String afterPad = "afterPad";

    /**
     * Sets only the tag; the parameters and ports stay unset, so the getters and applyConstraints
     * need them to be set first.
     */
    public CopyZpTrpHwTdb(String tag) {
        super(tag);
    }

    public CopyZpTrpHwTdb(String tag,
                          Integer padDimIdx,
                          Integer beforePad,
                          Integer afterPad,
                          EtensorDescriptor input,
                          EtensorDescriptor output) {
        this(tag);

        setPadDimIdx(padDimIdx);
        setBeforePad(beforePad);
        setAfterPad(afterPad);

        setInPort(inPort, input);
        setOutPort(outPort, output);

        // Runs after both ports are bound, because applyConstraints dereferences both descriptors.
        applyConstraints();
    }

    private void setPadDimIdx(Integer val) { this.setParamData(CopyZpTrpHwTdb.padDimIdx, val); }

    /**
     * Uses the same keys as CopyZpTdb, but here each holds one Integer that getInt reads back.
     */
    private void setBeforePad(Integer val) { this.setParamData("prePadAfter", val);}

    private void setAfterPad(Integer val) { this.setParamData("postPadAfter", val); }

    public Integer getPadDimIdx() { return this.getParamData(CopyZpTrpHwTdb.padDimIdx).getInt(); }

    public Integer getBeforePad() { return this.getParamData("prePadAfter").getInt(); }

    public Integer getAfterPad() { return this.getParamData("postPadAfter").getInt(); }

    @Override
    public CopyZpTrpHwTdb copy() {
        return new CopyZpTrpHwTdb(this);
    }

    public CopyZpTrpHwTdb(CopyZpTrpHwTdb a) {super(a);}

    @Override
    public void applyConstraints() {
        EtensorDescriptor input  = this.getPortData(inPort);
        input.getMant().setMemBankName(MemBankNames.L2);
        input.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor output = this.getPortData(outPort);
        output.getMant().setMemBankName(MemBankNames.L2);
        output.getExp().setMemBankName(MemBankNames.VIRTUAL);

        this.setMemConstraint(true);
    }


}
