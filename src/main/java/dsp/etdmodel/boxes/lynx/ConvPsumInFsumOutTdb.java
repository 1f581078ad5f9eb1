/*
 * Extends ConvFsumOutTdb with a psum input port placed in the in-place L1_SDSPA bank. The
 * constructor takes psum before deltaQInfo but hands them to the base in the base's order. It then
 * sets the pipe flag and applies constraints. The base's psum constructor does neither step, so
 * this order lets the ofmap bank choice see the flag.
 */
package dsp.etdmodel.boxes.lynx;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;

public class ConvPsumInFsumOutTdb extends ConvFsumOutTdb
{
    public ConvPsumInFsumOutTdb(final String                  tag,
                                final EtensorDescriptor       coeff,
                                final EtensorDescriptor       ifmap,
                                final EtensorDescriptor       ofmap,
                                final EtensorDescriptor       psum,
                                final EtensorDescriptor       deltaQInfo,
                                final EtensorDescriptor       bias,
                                final int                     numOfShifts,
                                final int                     backOffOptim,
                                final int                     ConvOutputExp,
                                final boolean                 pipeSupported)
    {
        super(tag, coeff, ifmap, ofmap, deltaQInfo, bias, psum, numOfShifts, backOffOptim, ConvOutputExp);
        this.setPipeSupported(pipeSupported);
        applyConstraints();
    }

    public ConvPsumInFsumOutTdb(final ConvPsumInFsumOutTdb o)
    {
        super(o);
    }

    @Override
    public ConvPsumInFsumOutTdb copy()
    {
        return(new ConvPsumInFsumOutTdb(this));
    }

    @Override
    public void applyConstraints()
    {
        // Runs all of ConvFsumOutTdb's bank rules first, including the 1x1 kernel check for the
        // pipe, and then adds the psum input. L1_SDSPA_INPLACE is the same bank that
        // ConvPsumOutTdb gives its ofmap.
        super.applyConstraints();
        final EtensorDescriptor psumIn           = this.getPortData("psum");
        psumIn.getMant().setMemBankName(MemBankNames.L1_SDSPA_INPLACE);
        psumIn.getMant().addDataPathDim(2);
        psumIn.getExp().setMemBankName(MemBankNames.VIRTUAL);

        setMemConstraint(true);
    }
}
