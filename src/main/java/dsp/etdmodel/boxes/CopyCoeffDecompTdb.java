package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

import java.util.List;

/**
 * Copies coefficients from L2 into L1_SDSPC_COEFF and carries a decompression LUT as a param.
 */
public class CopyCoeffDecompTdb extends TdBox {

    public static String inPort ="input";
    public static String outPort ="output";
    /**
     * This key differs from the "decompression_lut" key read by the convolution boxes.
     */
    public static String decompressionLutParam = "decompressionLut";


    /**
     * constructor with "memConstraints" - use to generate a descriptor with all information need for code generation
     * <p>
     * calls applyConstraints to update the ports with the mem-constrains
     * @param tag tag of descriptor
     * @param input ETD for input tensor
     * @param output ETD for output tensor
     * @param decompressionLut lookup table used for the coefficient decompression
     */
    public CopyCoeffDecompTdb(String tag, EtensorDescriptor input, EtensorDescriptor output, List<Integer> decompressionLut){
        super(tag);

        setInPort(inPort, input);
        setOutPort(outPort, output);
        setParamData(decompressionLutParam, new Param(decompressionLut));
        applyConstraints();
    }

    /**
    * copy-constructor. make a *deep-copy*
    */
    public CopyCoeffDecompTdb(TdBox other) {
        super(other);
    };

    /**
     * make a deep-copy of the object (can be used with inheriting classes to implement a deep-copy of the root)
     */
    @Override
    public CopyCoeffDecompTdb copy() {
        return new CopyCoeffDecompTdb(this);
    }

    public List<Integer> getDecompressionLut() {
        return getParamData(decompressionLutParam).getIntList();
    }


    @Override
    public void applyConstraints() {
        EtensorDescriptor input = getPortData(this.inPort);
        input.getMant().setMemBankName(MemBankNames.L2);
        input.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor output = getPortData(this.outPort);
        output.getMant().setMemBankName(MemBankNames.L1_SDSPC_COEFF);
        output.getExp().setMemBankName(MemBankNames.VIRTUAL);
        setMemConstraint(true);
    }

    @Override
    public void calcOutputDescriptor() {
        EtensorDescriptor input = getPortData(this.inPort);
        EtensorDescriptor output = getPortData(this.outPort);
        // getUnsigned returns a Boolean, so it is null-checked before unboxing. Only a true value
        // is passed on; false or null leaves the output unchanged.
        if ((input.getMant().getUnsigned() != null) && input.getMant().getUnsigned()) {
            output.getMant().setUnsigned(true);
        }
    }
}
