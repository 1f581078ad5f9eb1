/*
 * Describes a one-dimensional gather box that reads an input slice and an indices slice into one
 * output. The element count is kept as an integer parameter under the numOfElems key. Unlike most
 * boxes here, the tag constructor sets no engine flags.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class Gather1DTdb extends TdBox {
    public static final String inputSlicePort = "inputSlice";
    public static final String indicesSlicePort = "indicesSlice";
    public static final String numOfElemsPort = "numOfElems";
    public static final String outputPort = "output";


    public Gather1DTdb(String tag) {
        super(tag);
    }

    public Gather1DTdb(String tag, EtensorDescriptor inSlice, EtensorDescriptor indicesSlice, int numOfElems, EtensorDescriptor output) {
        this(tag);
        setInPort(inputSlicePort, inSlice);
        setInPort(indicesSlicePort, indicesSlice);
        // The element count goes into the parameter map, not the port map.
        setParamData(numOfElemsPort, (Integer) numOfElems);
        setOutPort(outputPort, output);
        // Copies the input's mantissa and exponent signedness onto the output;
        // calcOutputDescriptor later forces both to signed, so this copy holds only until it runs.
        output.getMant().setUnsigned(inSlice.getMant().getUnsigned());
        output.getExp().setUnsigned(inSlice.getExp().getUnsigned());
        applyConstraints();
    }


    public Gather1DTdb(Gather1DTdb other) {
        super(other);
    }


    @Override
    public void applyConstraints() {
        // The input-slice mantissa lives in L1_SDSPA and the indices and output mantissas in L2,
        // with all exponents VIRTUAL.
        EtensorDescriptor inSlice = getPortData(inputSlicePort);
        EtensorDescriptor indecesSlice = getPortData(indicesSlicePort);
        EtensorDescriptor ofmap = getPortData(outputPort);
        inSlice.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        indecesSlice.getMant().setMemBankName(MemBankNames.L2);
        ofmap.getMant().setMemBankName(MemBankNames.L2);
        inSlice.getExp().setMemBankName(MemBankNames.VIRTUAL);
        indecesSlice.getExp().setMemBankName(MemBankNames.VIRTUAL);
        ofmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
        setMemConstraint(true);
    }

    @Override
    public Gather1DTdb copy() {
        return new Gather1DTdb(this);
    }

    @Override
    public void calcOutputDescriptor() {
        getPortData(outputPort).getMant().setUnsigned(false);
        getPortData(outputPort).getExp().setUnsigned(false);

    }
}
