/*
 * Configures a ReluCommonTdb box by placing its lut and ifmap ports in memory banks. The
 * constructor only passes its arguments on and applies no constraints. applyReluQConstraints does
 * that work, running the base rules first, and ReluQResTdb calls it from its own applyConstraints.
 */
package dsp.etdmodel.boxes.lynx;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.ReluCommonTdb;

public class ReluQTdb extends ReluCommonTdb
{
    public ReluQTdb(final String                tag,
                    final EtensorDescriptor     ifmap,
                    final EtensorDescriptor     ofmap,
                    final String                nonLinear,
                    final EtensorDescriptor     lut,
                    final int                   ofmapExp,
                    final int                   convOutputExp,
                    final int                   activationInExp,
                    final int                   activationOutExp)
    {
        super(tag, ifmap, ofmap, nonLinear, lut, ofmapExp, convOutputExp, activationInExp, activationOutExp);
    }

    public ReluQTdb(final ReluQTdb o)
    {
        super(o);
    }

    @Override
    public void setPortMantUnsigned(final String name, final Boolean unsigned)
    {
        super.setPortMantUnsigned(name, unsigned);
    }

    @Override
    public ReluQTdb copy()
    {
        return(new ReluQTdb(this));
    }

    @Override
    public void applyReluQConstraints()
    {
        super.applyReluQConstraints();
        final EtensorDescriptor lut             = this.getPortData(lutPort);
        lut.getMant().setMemBankName(MemBankNames.L1_SDSPA_LUT);
        lut.getExp().setMemBankName(MemBankNames.VIRTUAL);

        final EtensorDescriptor ifmap           = this.getPortData(ifmapPort);
        // The ifmap mantissa gets no bank, only data path dimension 2. The memory constraint is
        // turned off here, unlike the Conv boxes in this package, which turn it on.
        ifmap.getMant().setMemBankName(MemBankNames.NONE);
        ifmap.getMant().addDataPathDim(2);
        ifmap.getExp().setMemBankName(MemBankNames.VIRTUAL);

        setMemConstraint(false);
    }
}
