/*
 * Builds a ConvCommonTdb box with coeff, ifmap, ofmap, deltaQInfo and bias ports, and pins each
 * port's mantissa and exponent to a memory bank. The main constructor stores the pipe flag, then
 * stores origKernel as the kernelSize parameter, and then runs applyConstraints. applyConstraints
 * reads the pipe flag, so the flag must be set before it runs. Unlike ConvFsumOutTdb, this box
 * sends the ofmap to the pipe whenever pipe support is on, without looking at the coeff shape. The
 * psum constructor sets neither the pipe flag nor the kernel size, and it does not apply
 * constraints.
 */
package dsp.etdmodel.boxes.lynx;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.ConvCommonTdb;

import java.util.ArrayList;

public class ConvDwFsumOutTdb extends ConvCommonTdb
{
    /**
     * Parameter key under which the kernel size is stored and read back; the setter and getter
     * both use it, so renaming it changes both.
     */
    public static final String kernelSize    = "kernelSize";

    public ConvDwFsumOutTdb(final String tag,
                                final EtensorDescriptor     coeff,
                                final EtensorDescriptor     ifmap,
                                final EtensorDescriptor     ofmap,
                                final EtensorDescriptor     deltaQInfo,
                                final EtensorDescriptor     bias,
                                final int                   numOfShifts,
                                final int                   backOffOptim,
                                final int                   ConvOutputExp,
                                final boolean               pipeSupported,
                                final int                   origKernel)
    {
        super(tag, coeff, ifmap, ofmap, deltaQInfo, bias, new ArrayList(), numOfShifts, backOffOptim, ConvOutputExp);
        this.setPipeSupported(pipeSupported);
        this.setOriginalKernelSize(origKernel);
        applyConstraints();
    }

    /**
     * Passes the extra psum descriptor to the base and stops there, so any pipe setting or
     * constraint application is left to the caller.
     */
    public ConvDwFsumOutTdb(final String            tag,
                                final EtensorDescriptor coeff,
                                final EtensorDescriptor ifmap,
                                final EtensorDescriptor ofmap,
                                final EtensorDescriptor deltaQInfo,
                                final EtensorDescriptor bias,
                                final EtensorDescriptor psum,
                                final int               numOfShifts,
                                final int               backOffOptim,
                                final int               ConvOutputExp)
    {
        super(tag, coeff, ifmap, ofmap, deltaQInfo, bias, psum, new ArrayList(), numOfShifts, backOffOptim, ConvOutputExp);
    }

    public ConvDwFsumOutTdb(final ConvDwFsumOutTdb o)
    {
        super(o);
    }

    @Override
    public ConvDwFsumOutTdb copy()
    {
        return(new ConvDwFsumOutTdb(this));
    }

    @Override
    public void applyConstraints()
    {
        // The base constraints run first, so the bank choices below overwrite any that the base
        // set for the same ports.
        super.applyConstraints();

        final EtensorDescriptor convCoeffExp    = this.getPortData("deltaQInfo");
        convCoeffExp.getMant().setMemBankName(MemBankNames.L2);
        convCoeffExp.getExp().setMemBankName(MemBankNames.L2);

        final EtensorDescriptor ofmap           = this.getPortData("ofmap");
        final EtensorDescriptor coeff           = this.getPortData("coeff");

        // Example: with pipeSupported true the ofmap mantissa goes to PIPE, and with false it goes
        // to L1_SDSPA; in both cases data path dimension 2 is added afterwards.
        if(pipeSupported)
        {
            ofmap.getMant().setMemBankName(MemBankNames.PIPE);
        }
        else
        {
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

    public void setOriginalKernelSize(final int k)
    {
        this.setParamData(kernelSize, Integer.valueOf(k));
    }

    public int getOriginalKernelSize()
    {
        // Reads back the value stored by setOriginalKernelSize; the psum constructor never stores
        // one.
        return(this.getParamData(kernelSize).getInt());
    }
}
