package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;

import java.util.ArrayList;

/**
 * recursive descriptor for a "dense convolution" operation with psum
 */
public class ConvTdb extends ConvCommonTdb{


    /**
     * constructor with ports and parameters, default numOfShifts and backOffOptim to zero
     */
    public ConvTdb(String tag, EtensorDescriptor coeff, EtensorDescriptor psum, EtensorDescriptor ifmap,
                   EtensorDescriptor ofmap){
        // numOfShifts and backOffOptim both default to 0. dilationW is not passed here.
        this(tag, coeff, psum, ifmap, ofmap, 0, 0);
    }

    /**
     * constructor with ports and parameters
     */
    public ConvTdb(String tag, EtensorDescriptor coeff, EtensorDescriptor psum, EtensorDescriptor ifmap,
                   EtensorDescriptor ofmap, int numOfShifts, int backOffOptim){
        super(tag, coeff, ifmap, ofmap, psum, new ArrayList<>(), numOfShifts, backOffOptim);
        applyConstraints();
    }

    /**
     * constructor with ports and parameters
     */
    public ConvTdb(String tag, EtensorDescriptor coeff, EtensorDescriptor psum, EtensorDescriptor ifmap,
                   EtensorDescriptor ofmap, int numOfShifts, int backOffOptim, int dilationW )  {
        super(tag, coeff, ifmap, ofmap, psum, new ArrayList<>(), numOfShifts, backOffOptim, dilationW);
        applyConstraints();
    }

    /**
     * copy-constructor. make a *deep-copy*
     */
    public ConvTdb(ConvTdb other) { super(other);  }

    /**
     * make a deep-copy of the object (can be used with inheriting classes to implement a deep-copy of the root)
     */
    @Override
    public ConvTdb copy() {
        return new ConvTdb(this);
    }


    /**
     * update the constraints of the input/output ports according to the specific recursive-box<br> <code>
     * psum:  mant=L1_SDSPC_PSUM, exp=virtual<br>
     * ofmap: mant=L1_SDSPA, exp=virtual<br>
     * </code>
     */
    @Override
    public void applyConstraints() {
        // The parent constraints come first, so the psum and ofmap banks below take precedence.
        super.applyConstraints();
        EtensorDescriptor partialSumIn = getPortData("psum");
        partialSumIn.getMant().setMemBankName(MemBankNames.L1_SDSPC_PSUM);
        partialSumIn.getExp().setMemBankName(MemBankNames.VIRTUAL);
        // Dim 2 is added unless dims 0 and 1 are both 1. For example, 1x1 skips it and 2x1 adds
        // it.
        if (partialSumIn.getMant().getShape().getDimSizes(0) != 1 || partialSumIn.getMant().getShape().getDimSizes(1) != 1)
            partialSumIn.getMant().addDataPathDim(2);

        EtensorDescriptor ofmap = getPortData("ofmap");
        ofmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        ofmap.getMant().addDataPathDim(2);
        ofmap.getExp().setMemBankName(MemBankNames.VIRTUAL);

        setMemConstraint(true);
    }
}
