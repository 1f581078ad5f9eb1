/*
 * Describes a box with an input, a lookup table and an output, plus integer channel-index and
 * SIMD-index parameters. The full constructor sets all ports and parameters, then calls
 * applyConstraints. applyConstraints puts every mantissa and the output exponent in L1_SDSPA, and
 * the input and lut exponents in VIRTUAL.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class OneDivXOutFloatTdb extends TdBox {

    public static String inputPort = "input";
    public static String lutPort = "lut";
    public static String outputPort = "output";

    public static String chIdxParam = "chIdx";
    public static String simdIdxParam = "simdIdx";

    public OneDivXOutFloatTdb(String tag, EtensorDescriptor input,
                              EtensorDescriptor lut, EtensorDescriptor output,
                              int chIdx, int simdIdx) {
        super(tag);

        this.setInPort(inputPort, input);
        this.setInPort(lutPort, lut);

        // set output port
        this.setOutPort(outputPort, output);

        // set the Method parameters
        this.setParamData(chIdxParam, chIdx);
        this.setParamData(simdIdxParam, simdIdx);

        applyConstraints();
    }

    /**
     * Registers no ports and applies no constraints; the descriptors must be supplied later before
     * applyConstraints can read them.
     */
    public OneDivXOutFloatTdb(String tag)  {super(tag);}
    public OneDivXOutFloatTdb(OneDivXOutFloatTdb other)  {super(other);}

    @Override
    public OneDivXOutFloatTdb copy() {return new OneDivXOutFloatTdb(this);}

    @Override
    public void applyConstraints() {
        EtensorDescriptor input = this.getPortData(inputPort);
        input.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        input.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor lut = this.getPortData(lutPort);
        lut.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        lut.getExp().setMemBankName(MemBankNames.VIRTUAL);

        // As in the other float-output boxes, the output exponent shares the L1_SDSPA bank with
        // the mantissas instead of VIRTUAL.
        EtensorDescriptor output = this.getPortData(outputPort);
        output.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        output.getExp().setMemBankName(MemBankNames.L1_SDSPA);

        this.setMemConstraint(true);
    }

}
