/*
 * Builds a ConvCommonTdb box with only coeff, ifmap and ofmap ports, stores dW under the parameter
 * key "dw", and then applies constraints. Its ofmap goes to the in-place L1_SDSPA bank, the same
 * bank ConvPsumInFsumOutTdb uses for its psum input. This box has no pipe option.
 */
package dsp.etdmodel.boxes.lynx;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.ConvCommonTdb;

import java.util.ArrayList;

public class ConvPsumOutTdb extends ConvCommonTdb
{
    public ConvPsumOutTdb(final String                  tag,
                          final EtensorDescriptor       coeff,
                          final EtensorDescriptor       ifmap,
                          final EtensorDescriptor       ofmap,
                          final int                     numOfShifts,
                          final int                     backOffOptim,
                          final int                     dW)
    {
        super(tag, coeff, ifmap, ofmap, new ArrayList(), numOfShifts, backOffOptim);
        this.setParamData("dw", Integer.valueOf(dW));
        applyConstraints();
    }

    public ConvPsumOutTdb(final ConvPsumOutTdb o)
    {
        super(o);
    }

    @Override
    public ConvPsumOutTdb copy()
    {
        return(new ConvPsumOutTdb(this));
    }

    @Override
    public void applyConstraints()
    {
        super.applyConstraints();

        final EtensorDescriptor coeff           = this.getPortData("coeff");
        coeff.getMant().setMemBankName(MemBankNames.L1_SDSPC_COEFF);
        coeff.getExp().setMemBankName(MemBankNames.VIRTUAL);

        final EtensorDescriptor ofmap           = this.getPortData("ofmap");
        // Unlike ConvFsumOutTdb, the ofmap bank here does not depend on pipe support or kernel
        // shape. coeff stays in L1_SDSPC_COEFF, and no deltaQInfo or bias ports are constrained
        // here.
        ofmap.getMant().setMemBankName(MemBankNames.L1_SDSPA_INPLACE);
        ofmap.getMant().addDataPathDim(2);
        ofmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
        setMemConstraint(true);
    }
}
