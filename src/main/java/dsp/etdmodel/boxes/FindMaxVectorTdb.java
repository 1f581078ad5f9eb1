/*
 * Describes a dataflow box that takes scores, class indices, an IOU condition and a max-vector
 * index, and produces a max vector, a max class index and filtered scores. The main constructor
 * records the unit type, registers the ports, wires port bypasses and then pins each port to a
 * memory bank through applyConstraints. Later, calcOutputDescriptor copies the score signedness
 * onto the two score-derived outputs. The unit type decides whether the class-index output gets
 * its own descriptor or is tied to the max-vector-index input.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class FindMaxVectorTdb extends TdBox {

    public static String inScoresPort = "inScores";
    public static String inClassIndxPort = "inClassIndx";
    public static String inIOUConditionPort = "inIOUCondition";
    public static String maxVecIndxPort = "maxVecIndx";
    public static String outMaxVectorPort = "outMaxVector";
    public static String outMaxClassIndexPort = "outMaxVecIndex";
    public static String outFilteredScoredPort = "outFilteredScored";
    public static String unitTypeParam = "unitType";

    /**
     * Values for the unitType parameter; the constructor tests only for UnitTypeSS, so any other
     * string, including UnitTypeInit, takes the init path.
     */
    public static final String UnitTypeInit = "init";
    public static final String UnitTypeSS = "steadyS";

    public FindMaxVectorTdb(String tag) {
        super(tag);
        setRealEngine(true);
        setMemWrEngine(true);
    }

    public FindMaxVectorTdb(String tag, EtensorDescriptor inScores, EtensorDescriptor inClassIndx,
                            EtensorDescriptor inIOUCond, EtensorDescriptor maxVecIdx,
                            EtensorDescriptor outMaxVector, EtensorDescriptor outMaxClassIndex,
                            EtensorDescriptor outFilteredScored, String unitType) {

        this(tag);

        // Stored before the ports so the unit-type test below can read it back from the parameter
        // map.
        setParamData(unitTypeParam, new Param(unitType));

        setInPort(inScoresPort, inScores);
        setInPort(inClassIndxPort, inClassIndx);
        setInPort(inIOUConditionPort, inIOUCond);
        setInPort(maxVecIndxPort, maxVecIdx);

        setOutPort(outMaxVectorPort, outMaxVector);
        setOutPort(outFilteredScoredPort, outFilteredScored);

        // In steadyS the class index output is bypassed from the max vector index input
        if (getParamData(unitTypeParam).toString().equals(UnitTypeSS)) {
            setPortBypass(maxVecIndxPort, outMaxClassIndexPort);
        } else { // UnitTypeInit
            setOutPort(outMaxClassIndexPort, outMaxClassIndex);
        }

        // Runs after the branch so the unsigned mantissa flag lands on whichever descriptor the
        // class-index port resolves to: the bypassed one in steadyS, or the supplied
        // outMaxClassIndex otherwise.
        EtensorDescriptor maxIndicesDesc = getPortData(outMaxClassIndexPort);
        maxIndicesDesc.getMant().setUnsigned(true);

        // Links the filtered-scores output to the scores input, the same way the class-index
        // output is linked in steadyS.
        setPortBypass(inScoresPort, outFilteredScoredPort);
        setOutPort(outFilteredScoredPort, outFilteredScored);

        // Called last because it fetches every port by name, so all seven ports must already be
        // registered.
        applyConstraints();
    }

    public FindMaxVectorTdb(FindMaxVectorTdb other) {
        super(other);
    }

    @Override
    public FindMaxVectorTdb copy() {
        return new FindMaxVectorTdb(this);
    }

    @Override
    public void applyConstraints() {
        // Mantissas of scores, IOU condition and filtered scores go to L2, while the index and
        // max-vector ports go to L1_SDSPA; every exponent is VIRTUAL.
        EtensorDescriptor inScores = getPortData(inScoresPort);
        inScores.getMant().setMemBankName(MemBankNames.L2);
        inScores.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor inIOUCondition = getPortData(inIOUConditionPort);
        inIOUCondition.getMant().setMemBankName(MemBankNames.L2);
        inIOUCondition.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor maxVecIndx = getPortData(maxVecIndxPort);
        maxVecIndx.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        maxVecIndx.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor outMaxVector = getPortData(outMaxVectorPort);
        outMaxVector.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        outMaxVector.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor outMaxIndex = getPortData(outMaxClassIndexPort);
        outMaxIndex.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        outMaxIndex.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor outScores = getPortData(outFilteredScoredPort);
        outScores.getMant().setMemBankName(MemBankNames.L2);
        outScores.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor nClassIndx  = getPortData(inClassIndxPort);
        nClassIndx.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        nClassIndx.getExp().setMemBankName(MemBankNames.VIRTUAL);

        setMemConstraint(true);
    }



    @Override
    public void calcOutputDescriptor() {

        // The base computation runs first so the signedness set below overrides whatever it wrote;
        // for example, unsigned scores make both the filtered scores and the max vector unsigned.
        super.calcOutputDescriptor();

        boolean unsignedFlag = getPortData(inScoresPort).getMant().getUnsigned();
        getPortData(outFilteredScoredPort).getMant().setUnsigned(unsignedFlag);
        getPortData(outMaxVectorPort).getMant().setUnsigned(unsignedFlag);
    }

}
