/*
 * Describes a batch-normalisation box with a data input, gamma and beta inputs, one output and
 * three integer parameters, and fixes where each tensor lives in memory. The full constructor
 * registers the ports and parameters and then calls applyConstraints. That call puts the data
 * input and output mantissas in L2 with virtual exponents, and keeps both parts of gamma and beta
 * in L1_SDSPA.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class BatchNormTdb extends TdBox{

    public final static String inputPort = "input";

    public final static String gammaPort = "gamma";

    public final static String betaPort = "beta";

    public final static String outputPort = "output";

    public final static String ofmapExpParam = "ofmapExp";

    public final static String ifmapExpParam = "ifmapExp";

    public final static String reluThrParam = "reluThr";

    public BatchNormTdb(String instanceName, EtensorDescriptor _inputDes, EtensorDescriptor _gammaDes, EtensorDescriptor _betaDes, EtensorDescriptor _outDesc, int _ofmapExp, int _ifmapExp, int _reluThr, boolean _outputUnsigned) {
        super(instanceName);
        setInPort(inputPort, _inputDes);
        setInPort(gammaPort, _gammaDes);
        setInPort(betaPort, _betaDes);
        // The unsigned flag is written onto the caller's own output descriptor before it is
        // registered, so the caller's reference sees the change as well.
        _outDesc.getMant().setUnsigned(_outputUnsigned);
        setOutPort(outputPort, _outDesc);
        setParamData(ofmapExpParam, _ofmapExp);
        setParamData(ifmapExpParam, _ifmapExp);
        setParamData(reluThrParam, _reluThr);
        // Must come last because it reads every port back through getPortData. The name-only
        // constructor skips it, so a box built that way has no banks assigned until this runs.
        applyConstraints();
    }

    public BatchNormTdb(BatchNormTdb other) {
        super(other);
    }

    public BatchNormTdb(String instanceName) {
        super(instanceName);
    }

    @Override
    public BatchNormTdb copy() {
        return new BatchNormTdb(this);
    }

    @Override
    public void applyConstraints() {
        EtensorDescriptor _if = getPortData(inputPort);
        _if.getMant().setMemBankName(MemBankNames.L2);
        _if.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor gamma = getPortData(gammaPort);
        gamma.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        gamma.getExp().setMemBankName(MemBankNames.L1_SDSPA);
        EtensorDescriptor beta = getPortData(betaPort);
        beta.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        beta.getExp().setMemBankName(MemBankNames.L1_SDSPA);
        EtensorDescriptor _of = getPortData(outputPort);
        _of.getMant().setMemBankName(MemBankNames.L2);
        _of.getExp().setMemBankName(MemBankNames.VIRTUAL);
        setMemConstraint(true);
    }
}
