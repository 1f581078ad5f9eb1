/*
 * Builds a ConvCommonTdb box like ConvDwFsumOutTdb, but it chooses the ofmap bank from the coeff
 * shape as well as from the pipe flag. The first constructor sets the pipe flag and then applies
 * constraints. The psum constructor does neither, and ConvPsumInFsumOutTdb relies on that: it sets
 * the flag and applies constraints itself after that constructor returns. applyConstraints runs
 * the base rules first, then fixes banks for deltaQInfo, ofmap, coeff and bias, and turns the
 * memory constraint on.
 */
package dsp.etdmodel.boxes.lynx;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.ConvCommonTdb;

import java.util.ArrayList;

public class ConvFsumOutTdb extends ConvCommonTdb
{
    public ConvFsumOutTdb(final String                  tag,
                          final EtensorDescriptor       coeff,
                          final EtensorDescriptor       ifmap,
                          final EtensorDescriptor       ofmap,
                          final EtensorDescriptor       deltaQInfo,
                          final EtensorDescriptor       bias,
                          final int                     numOfShifts,
                          final int                     backOffOptim,
                          final int                     ConvOutputExp,
                          final boolean                 pipeSupported)
    {
        super(tag, coeff, ifmap, ofmap, deltaQInfo, bias, new ArrayList(), numOfShifts, backOffOptim, ConvOutputExp);
        this.setPipeSupported(pipeSupported);
        // This call must come after setPipeSupported, because the ofmap bank depends on the pipe
        // flag.
        applyConstraints();
    }

    public ConvFsumOutTdb(final String              tag,
                          final EtensorDescriptor   coeff,
                          final EtensorDescriptor   ifmap,
                          final EtensorDescriptor   ofmap,
                          final EtensorDescriptor   deltaQInfo,
                          final EtensorDescriptor   bias,
                          final EtensorDescriptor   psum,
                          final int                 numOfShifts,
                          final int                 backOffOptim,
                          final int                 ConvOutputExp)
    {
        // This constructor does not call applyConstraints, so a subclass that uses it can finish
        // its own setup before constraints are applied.
        super(tag, coeff, ifmap, ofmap, deltaQInfo, bias, psum, new ArrayList(), numOfShifts, backOffOptim, ConvOutputExp);
    }

    public ConvFsumOutTdb(final ConvFsumOutTdb o)
    {
        super(o);
    }

    @Override
    public ConvFsumOutTdb copy()
    {
        // Builds the duplicate through the copy constructor, so the result has this class's type
        // rather than the base type.
        return(new ConvFsumOutTdb(this));
    }

    @Override
    public void applyConstraints()
    {
        super.applyConstraints();

        final EtensorDescriptor convCoeffExp    = this.getPortData("deltaQInfo");
        convCoeffExp.getMant().setMemBankName(MemBankNames.L2);
        convCoeffExp.getExp().setMemBankName(MemBankNames.L2);

        final EtensorDescriptor ofmap           = this.getPortData("ofmap");
        final EtensorDescriptor coeff           = this.getPortData("coeff");

        //only 1x1 kernels may write their output to the pipe
        final int kh = coeff.getMant().shape.getDimSizes(0);
        final int kw = coeff.getMant().shape.getDimSizes(1);
        if(kh == 1 && kw == 1 && pipeSupported) {
            ofmap.getMant().setMemBankName(MemBankNames.PIPE);
        }
        else {
            ofmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        }
        ofmap.getMant().addDataPathDim(2);
        ofmap.getExp().setMemBankName(MemBankNames.VIRTUAL);

        //coeff is always placed in L1
        coeff.getMant().setMemBankName(MemBankNames.L1_SDSPC_COEFF);
        coeff.getExp().setMemBankName(MemBankNames.VIRTUAL);

        final EtensorDescriptor bias           = this.getPortData("bias");
        bias.getMant().setMemBankName(MemBankNames.L1_SDSPA_BIAS);
        bias.getMant().addDataPathDim(2);
        bias.getExp().setMemBankName(MemBankNames.VIRTUAL);

        setMemConstraint(true);
    }
}
