/*
 * Extends ReluQTdb with a residual input port and the parameters that go with it. The constructor
 * passes the remaining arguments to ReluQTdb and registers the residual port, its exponents, the
 * flag and the padding through initParams. Only after that does it call applyConstraints, which
 * reads the residual port back, so that call must come after initParams. applyConstraints places
 * the residual mantissa in L2 once ReluQTdb's lut and ifmap placement has run.
 */
package dsp.etdmodel.boxes.lynx;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;

public class ReluQResTdb extends ReluQTdb
{
    public ReluQResTdb(final String            tag,
                       final EtensorDescriptor ifmap,
                       final EtensorDescriptor ofmap,
                       final String            nonLinear,
                       final EtensorDescriptor lut,
                       final EtensorDescriptor res,
                       final int               resExp,
                       final boolean           resBeforeReluFlag,
                       final int               addOutputExp,
                       final int               reluOutputExp,
                       final int               convOutputExp,
                       final int               maxCoeffExp,
                       final int               padding,
                       final int               ofmapExp,
                       final int               activationInExp,
                       final int               activationOutExp)
    {
        super(tag, ifmap, ofmap, nonLinear, lut, ofmapExp, convOutputExp, activationInExp, activationOutExp);
        initParams(res, resExp, resBeforeReluFlag, addOutputExp, reluOutputExp, maxCoeffExp, padding);
        applyConstraints();
    }

    public ReluQResTdb(final ReluQResTdb o)
    {
        super(o);
    }

    @Override
    public ReluQResTdb copy()
    {
        return(new ReluQResTdb(this));
    }

    private void initParams(final EtensorDescriptor res,
                            final int               resExp,
                            final boolean           resBeforeReluFlag,
                            final int               addOutputExp,
                            final int               reluOutputExp,
                            final int               maxCoeffExp,
                            final int               padding)
    {
        this.setInPort(resPort, res);
        this.setParamData("residualExp", Integer.valueOf(resExp));
        this.setParamData("resBeforeReluFlag", Boolean.valueOf(resBeforeReluFlag));
        this.setParamData("addOutputExp", Integer.valueOf(addOutputExp));
        this.setParamData("reluOutputExp", Integer.valueOf(reluOutputExp));
        // The int parameter maxCoeffExp shadows the static key of the same name, so the class name
        // is needed to use the key string rather than the number.
        this.setParamData(ReluQResTdb.maxCoeffExp, Integer.valueOf(maxCoeffExp));
        this.setPadding(padding);
    }

    @Override
    public void applyConstraints()
    {
        // Calls applyReluQConstraints rather than applyConstraints, so ReluQTdb's lut and ifmap
        // banks and its memory constraint setting are applied before the residual is placed in L2.
        super.applyReluQConstraints();
        final EtensorDescriptor res           = this.getPortData(resPort);
        res.getMant().setMemBankName(MemBankNames.L2);
        res.getExp().setMemBankName(MemBankNames.VIRTUAL);
    }

    /**
     * Port and parameter key strings shared by initParams and applyConstraints; resPort must be
     * the same in both for the residual lookup to find the port that was set.
     */
    public static String resPort       = "residual";
    public static String maxCoeffExp   = "maxCoeffExp";
}
