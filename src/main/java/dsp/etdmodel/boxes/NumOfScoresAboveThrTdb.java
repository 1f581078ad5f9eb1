/*
 * Describes a box that reads a scores tensor with an integer threshold parameter. It writes two
 * outputs: a scores tensor and a count of scores above the threshold. Unlike the pass-through
 * boxes, it is flagged as a real engine that writes memory. The full constructor sets the ports,
 * puts every mantissa in L1_SDSPA and every exponent in VIRTUAL, and then copies the input's
 * signedness to the output scores.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class NumOfScoresAboveThrTdb extends TdBox {

    public static String inScoresPort = "inScores";
    public static String inScoreThrParam = "inScoreThr";
    public static String outScoresPort = "outScores";
    public static String outNofScoresAboveThrPort = "outNofScoresAboveThr";


    /**
     * The full constructor chains through here, so it picks up both engine flags; the copy
     * constructor does not pass through this one.
     */
    public NumOfScoresAboveThrTdb(String tag) {
        super(tag);
        this.setRealEngine(true);
        this.setMemWrEngine(true);
    }

    public NumOfScoresAboveThrTdb(String tag, EtensorDescriptor inScore, EtensorDescriptor outScore,
                                  EtensorDescriptor outNofScoresAboveThr, int scoreThr) {
        this(tag);

        this.setParamData(inScoreThrParam, new Param(scoreThr));

        this.setInPort(inScoresPort, inScore);

        this.setOutPort(outScoresPort, outScore);
        this.setOutPort(outNofScoresAboveThrPort, outNofScoresAboveThr);
        this.applyConstraints();

        // Runs only after the ports are set, because it reads the input scores descriptor.
        this.calcOutputDescriptor();
    }

    @Override
    public void calcOutputDescriptor() {
        // Only signedness is propagated, and only to the output scores; the count output's
        // descriptor is left untouched.
        boolean unsignedFlag = this.getPortData(inScoresPort).getMant().getUnsigned();
        this.getPortData(outScoresPort).getMant().setUnsigned(unsignedFlag);
    }

    public NumOfScoresAboveThrTdb(NumOfScoresAboveThrTdb other) {super(other);}

    @Override
    public NumOfScoresAboveThrTdb copy() {
        return new NumOfScoresAboveThrTdb(this);
    }

    @Override
    public void applyConstraints() {
        EtensorDescriptor inScores = this.getPortData(inScoresPort);
        inScores.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        inScores.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor outScores = this.getPortData(outScoresPort);
        outScores.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        outScores.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor outNofScoreAboveThre = this.getPortData(outNofScoresAboveThrPort);
        outNofScoreAboveThre.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        outNofScoreAboveThre.getExp().setMemBankName(MemBankNames.VIRTUAL);

        this.setMemConstraint(true);
    }
}
