package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;

import java.util.ArrayList;
import java.util.List;

/**
 * recursive descriptor for a "dense convolution" operation with psum
 */
public class ConvPsumTdb extends ConvCommonTdb {


    /**
     * Reads the same "decompression_lut" key that ConvDwTdb uses for its LUT.
     */
    @Override
    public List<Integer> getDecompressionLut() {
        return getParamData("decompression_lut").getIntList();
    }


    public static enum HwBusConfig {
        LYNX_BUS_CONFIG,
        TIGER_BUS_CONFIG
        };
    /**
     * Selects the branch in applyConstraints. Any value other than TIGER_BUS_CONFIG, null
     * included, takes the else branch.
     */
    HwBusConfig hwBusConfig;

    /**
     * constructor with ports and parameters
     */
    public ConvPsumTdb(String tag, EtensorDescriptor coeff, EtensorDescriptor psum, EtensorDescriptor ifmap,
                       EtensorDescriptor ofmap, int numOfShifts, int backOffOptim, int dilationW, HwBusConfig hwBusConfig) {
        super(tag, coeff, ifmap, ofmap, psum, new ArrayList<>(), numOfShifts, backOffOptim, dilationW);
        // Must be assigned before applyConstraints below, because it chooses which banks are set.
        this.hwBusConfig = hwBusConfig;
        applyConstraints();
    }

    /**
     * copy-constructor. make a *deep-copy*
     */
    public ConvPsumTdb(ConvPsumTdb other) {
        super(other);
        this.hwBusConfig = other.hwBusConfig;
    }

    /**
     * make a deep-copy of the object (can be used with inheriting classes to implement a deep-copy of the root)
     */
    @Override
    public ConvPsumTdb copy() {
        return new ConvPsumTdb(this);
    }


    /**
     * update the constraints of the input/output ports according to the specific recursive-box<br> <code>
     * TIGER_BUS_CONFIG:<br>
     * psum:  mant=L1_SDSPC_PSUM, exp=virtual<br>
     * ofmap: mant=L1_SDSPC_PSUM, exp=virtual<br>
     * otherwise:<br>
     * coeff: mant=L1_SDSPC_COEFF, exp=virtual<br>
     * psum:  mant=L1_SDSPA_INPLACE, exp=virtual<br>
     * ofmap: mant=L1_SDSPA_INPLACE, exp=virtual<br>
     * </code>
     */
    @Override
    public void applyConstraints() {
        // The parent constraints come first. The psum, ofmap and coeff banks set below overwrite
        // whatever the parent set.
        super.applyConstraints();
        if (hwBusConfig == HwBusConfig.TIGER_BUS_CONFIG) {
            EtensorDescriptor partialSumIn = getPortData("psum");
            partialSumIn.getMant().setMemBankName(MemBankNames.L1_SDSPC_PSUM);
            partialSumIn.getExp().setMemBankName(MemBankNames.VIRTUAL);
            // Dim 2 is added only when the first two psum dims are not both 1. For example, shape
            // 1x1x... skips it and 4x1x... adds it. The else branch always adds it.
            if (partialSumIn.getMant().getShape().getDimSizes(0) != 1 || partialSumIn.getMant().getShape().getDimSizes(1) != 1)
                partialSumIn.getMant().addDataPathDim(2);


            EtensorDescriptor ofmap = getPortData("ofmap");
            ofmap.getMant().setMemBankName(MemBankNames.L1_SDSPC_PSUM);
            ofmap.getMant().addDataPathDim(2);
            ofmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
        } else {
            EtensorDescriptor partiaSumIn = getPortData("psum");
            partiaSumIn.getMant().setMemBankName(MemBankNames.L1_SDSPA_INPLACE);
            partiaSumIn.getMant().addDataPathDim(2);
            partiaSumIn.getExp().setMemBankName(MemBankNames.VIRTUAL);

            EtensorDescriptor ofmap = getPortData("ofmap");
            ofmap.getMant().setMemBankName(MemBankNames.L1_SDSPA_INPLACE);
            ofmap.getMant().addDataPathDim(2);
            ofmap.getExp().setMemBankName(MemBankNames.VIRTUAL);

            EtensorDescriptor coeff = getPortData("coeff");
            coeff.getMant().setMemBankName(MemBankNames.L1_SDSPC_COEFF);
            coeff.getExp().setMemBankName(MemBankNames.VIRTUAL);
        }
        setMemConstraint(true);
    }
}
