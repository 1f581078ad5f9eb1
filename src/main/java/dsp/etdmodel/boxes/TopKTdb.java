/*
 * Describes a top-K box with one input and one output tensor, storing K and the SIMD logical size
 * as parameters. applyConstraints puts both mantissas in L1_SDSPA and both exponents in VIRTUAL.
 * Unlike the IoU threshold boxes, its constructor sets no engine flags before binding the ports
 * and calling applyConstraints.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class TopKTdb extends TdBox {

    public static String inPort = "input";
    public static String outPort = "output";
    public static String kSize = "kSize";

    public TopKTdb(String tag, EtensorDescriptor input,EtensorDescriptor output, int kSize, int simdInLogicSize) {
        super(tag);
        setInPort(inPort, input);
        setOutPort(outPort, output);
        setParamData(TopKTdb.kSize, kSize);
        // Uses the same literal key as TightAndSqrtTdb's SIMD size parameter.
        setParamData("simdInLogicSize", simdInLogicSize);

        applyConstraints();
    }

    @Override
    public void applyConstraints() {
        EtensorDescriptor input = getPortData(inPort);
        input.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        input.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor output = getPortData(outPort);
        output.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        output.getExp().setMemBankName(MemBankNames.VIRTUAL);

        setMemConstraint(true);
    }

    /**
     * Copies through the superclass only, without calling applyConstraints.
     */
    public TopKTdb(TopKTdb a) {
        super(a);
    }

    @Override
    public TopKTdb copy() {
        return new TopKTdb(this);
    }
}
