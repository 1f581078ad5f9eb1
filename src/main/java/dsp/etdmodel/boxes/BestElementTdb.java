/*
 * Describes a box with ports for a max vector, class indices, incoming max scores and element
 * index, and outgoing max scores and element index. The unitType parameter picks the mode. In
 * steadyS mode the incoming scores and index are bypassed to the outputs, calcOutputDescriptor
 * derives the output descriptors from those inputs, and calcInputs pushes known output parts back
 * onto them. Any other unitType, init included, registers the caller's output descriptors instead.
 * applyConstraints gives every port the same placement whatever the mode.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class BestElementTdb extends TdBox{

    public static String inMaxVectorPort    = "inMaxVector";
    public static String inClassIndxPort    = "inClassIndx";
    public static String inMaxScoresPort     = "inMaxScores";
    public static String inMaxElIPort = "inMaxElI";
    public static String outMaxScoresPort    = "outMaxScores";
    public static String outMaxElementIndexPort    = "outMaxElementIndex";
    public static String unitTypeParam    = "unitType";
    public static final String UnitTypeInit = "init";
    public static final String UnitTypeSS = "steadyS";

    /**
     * Both engine flags are set here, and the full constructor chains through this one, so boxes
     * built by either constructor carry them.
     */
    public BestElementTdb(String instanceName) {
        super(instanceName);
        setRealEngine(true);
        setMemWrEngine(true);
    }

    public BestElementTdb(String instanceName,
                          EtensorDescriptor _inmaxVector,
                          EtensorDescriptor _inclassIndx,
                          EtensorDescriptor _inmaxScores,
                          EtensorDescriptor _inmaxElI,
                          EtensorDescriptor _outmaxScores,
                          EtensorDescriptor _outmaxElI,
                          String unitType)
    {
        this(instanceName);
        setParamData(unitTypeParam, new Param(unitType));
        setInPort(inMaxVectorPort, _inmaxVector);
        setInPort(inClassIndxPort, _inclassIndx);
        setInPort(inMaxScoresPort, _inmaxScores);
        setInPort(inMaxElIPort, _inmaxElI);
        // Only an exact match with steadyS takes the bypass path; in that case the _outmaxScores
        // and _outmaxElI arguments are never registered.
        if(getParamData(unitTypeParam).toString().equals(UnitTypeSS)){
            setPortBypass(inMaxElIPort, outMaxElementIndexPort);
            setPortBypass(inMaxScoresPort, outMaxScoresPort);
        }else{
            setOutPort(outMaxScoresPort, _outmaxScores);
            setOutPort(outMaxElementIndexPort, _outmaxElI);
        }
        applyConstraints();
    }

    @Override
    public void calcOutputDescriptor(){
        super.calcOutputDescriptor();
        // Output scores inherit signedness from the max-vector mantissa. The flag goes onto
        // whatever descriptor the port holds before the steadyS branch below reassigns it.
        boolean hasInputUnsigned = getPortData(inMaxVectorPort).getMant().getUnsigned();
        getPortData(outMaxScoresPort).getMant().setUnsigned(hasInputUnsigned);
        if(getParamData(unitTypeParam).toString().equals(UnitTypeSS)){
            // Forwards the incoming scores descriptor only when its mantissa base is set;
            // otherwise the output gets a new empty descriptor.
            if(getPortData(inMaxScoresPort).getMant().getBase() != null)
                setOutPort(outMaxScoresPort, getPortData(inMaxScoresPort));
            else
                setOutPort(outMaxScoresPort, new EtensorDescriptor());
            // The element-index pair follows the same rule.
            if(getPortData(inMaxElIPort).getMant().getBase() != null)
                setOutPort(outMaxElementIndexPort, getPortData(inMaxElIPort));
            else
                setOutPort(outMaxElementIndexPort, new EtensorDescriptor());
        }
    }

    @Override
    public void calcInputs() {
        // Mirror of calcOutputDescriptor. In steadyS mode, each mantissa or exponent that already
        // has a base on an output is copied onto the matching bypassed input, while parts with a
        // null base leave the input as it was. Other modes change nothing.
        if (getParamData(unitTypeParam).toString().equals(UnitTypeSS)) {
            if (getPortData(outMaxScoresPort).getMant().getBase() != null)
                getPortData(inMaxScoresPort).setMant(getPortData(outMaxScoresPort).getMant());
            if (getPortData(outMaxScoresPort).getExp().getBase() != null)
                getPortData(inMaxScoresPort).setExp(getPortData(outMaxScoresPort).getExp());

            if (getPortData(outMaxElementIndexPort).getMant().getBase() != null)
                getPortData(inMaxElIPort).setMant(getPortData(outMaxElementIndexPort).getMant());
            if (getPortData(outMaxElementIndexPort).getExp().getBase() != null)
                getPortData(inMaxElIPort).setExp(getPortData(outMaxElementIndexPort).getExp());
        }
    }

    public BestElementTdb(BestElementTdb other) {
        super(other);
    }

    @Override
    public BestElementTdb copy() {
        return new BestElementTdb(this);
    }

    @Override
    public void applyConstraints() {
        // Every mantissa goes to L1_SDSPA with a virtual exponent in both modes, so there is no
        // per-mode layout to keep in step with the bypass logic.
        EtensorDescriptor IMV = getPortData(inMaxVectorPort);
        IMV.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        IMV.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor ICI = getPortData(inClassIndxPort);
        ICI.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        ICI.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor IMI = getPortData(inMaxElIPort);
        IMI.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        IMI.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor IMS = getPortData(inMaxScoresPort);
        IMS.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        IMS.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor OMS = getPortData(outMaxScoresPort);
        OMS.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        OMS.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor OMI = getPortData(outMaxElementIndexPort);
        OMI.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        OMI.getExp().setMemBankName(MemBankNames.VIRTUAL);
        setMemConstraint(true);
    }
}
