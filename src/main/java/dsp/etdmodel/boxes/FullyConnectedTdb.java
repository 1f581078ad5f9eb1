/*
 * Describes a fully connected layer box with input, coefficient and output ports and a
 * decompression lookup table stored as an integer-list parameter. Each new box starts with an
 * empty table. The four-argument constructor wires the ports and memory banks, and the
 * five-argument form then replaces the table.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

import java.util.ArrayList;
import java.util.List;

public class FullyConnectedTdb extends TdBox {

    public static String inPort = "in";
    public static String coeffPort = "coeff";
    public static String outPort = "out";

    public static final String decompressionLut = "decompression_lut";

    public FullyConnectedTdb(String tag) {
        super(tag);
        setRealEngine(true);
        setMemWrEngine(true);
        // Seeds an empty table so getDecompressionLut has a stored value even when no table is
        // supplied.
        setDecompressionLut(new ArrayList<>());
    }

    public FullyConnectedTdb(String tag, EtensorDescriptor input, EtensorDescriptor coeff, EtensorDescriptor output) {

        this(tag);

        setInPort(inPort, input);
        setInPort(coeffPort, coeff);

        setOutPort(outPort, output);

        applyConstraints();

    }

    public FullyConnectedTdb(String tag, EtensorDescriptor input, EtensorDescriptor coeff, EtensorDescriptor output, List<Integer> decompressionLut) {
        this(tag, input, coeff, output);
        setDecompressionLut(decompressionLut);
    }

    public void setDecompressionLut(List<Integer> decompressionLut) {
        // The literal key equals the decompressionLut constant, so both accessors and the constant
        // address the same parameter.
        setParamData("decompression_lut", decompressionLut);
    }

    public List<Integer> getDecompressionLut() {
        return getParamData("decompression_lut").getIntList();
    }

    public FullyConnectedTdb(FullyConnectedTdb other) {
        super(other);
        // Carries the table over from the source box after the base copy.
        setDecompressionLut(other.getDecompressionLut());
    }

    @Override
    public FullyConnectedTdb copy() {
        return new FullyConnectedTdb(this);
    }

    @Override
    public void applyConstraints() {

        // Input and output mantissas sit in L1_SDSPA, with VIRTUAL exponents.
        EtensorDescriptor ifmap = getPortData(inPort);
        ifmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        ifmap.getExp().setMemBankName(MemBankNames.VIRTUAL);

        // coeff are in L2.
        EtensorDescriptor coeff = getPortData(coeffPort);
        coeff.getMant().setMemBankName(MemBankNames.L2);
        coeff.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor ofmap = getPortData(outPort);
        ofmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        ofmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
        setMemConstraint(true);
    }
}
