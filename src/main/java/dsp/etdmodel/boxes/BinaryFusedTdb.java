/*
 * Describes a fused box over three input tensors and one output, built on SizeConstrainsTdb with
 * type, shift, signedness and exponent-indicator parameters. The full constructor stores these and
 * a memory-layout index, then calls applyConstraints. The exponent indicator decides which input
 * exponents go to L2, and the layout index decides the mantissa banks of the first two inputs and
 * the output.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.enums.MemBankNames;

import java.util.Arrays;

public class BinaryFusedTdb extends SizeConstrainsTdb {

    /**
     * Layout indices returned by getMemConstraintsIdx. Each name gives the mantissa banks of the
     * first input, the second input and the output; the third input's mantissa is placed by none
     * of them.
     */
    public static final Integer MEM_CONSTRAINTS_IN1_L1A_IN2_L1A_OUTPUT_L2 = 0;
    public static final Integer MEM_CONSTRAINTS_IN1_L1_IN2_L2_OUTPUT_L2 = 1;
    public static final Integer MEM_CONSTRAINTS_IN1_L2_IN2_L1_OUTPUT_L2 = 2;
    public static final Integer MEM_CONSTRAINTS_IN_L2_OUTPUT_L2 = 3;

    public static String input0Shift    = "input0Shift";
    public static String input1Shift    = "input1Shift";

    public static String outputShift    = "outputShift";
    public static String outputUnsigned    = "outputUnsigned";

    public static String binaryFusedType = "binaryFusedType";

    public static String vectorExponentIndicator = "vectorExponentIndicator";

    public BinaryFusedTdb(String instanceName) {
        super(instanceName);
        setRealEngine(true);
        setMemWrEngine(true);
    }

    public BinaryFusedTdb(String instanceName,
                         String _binaryFusedType,
                         int _input0Shift,
                         int _input1Shift,
                         int _outputShift,
                         boolean _outputUnsigned,
                         int _vectorExponentIndicator,
                         int _memConstraintsIdx,
                         EtensorDescriptor _input0,
                         EtensorDescriptor _input1,
                         EtensorDescriptor _input2,
                         EtensorDescriptor _output
    ) {
        // applyConstraints reads the inputs back by index 0, 1 and 2, so the order of this list
        // decides which descriptor each index refers to.
        super(instanceName, Arrays.asList(_input0,_input1,_input2), _output);
        setParamData(binaryFusedType,new Param(_binaryFusedType));
        setParamData(input0Shift,_input0Shift);
        setParamData(input1Shift,_input1Shift);
        setParamData(outputShift,_outputShift);
        setParamData(outputUnsigned,_outputUnsigned);
        setParamData(vectorExponentIndicator,_vectorExponentIndicator);
        setMemConstraintsIdx(_memConstraintsIdx);
        applyConstraints();
    }

    public BinaryFusedTdb(BinaryFusedTdb other) {
        super(other);
    }

    @Override
    public BinaryFusedTdb copy() {
        return new BinaryFusedTdb(this);
    }

    @Override
    public void applyConstraints() {
        EtensorDescriptor ifmap0 = getPortData(getInPortName(0));
        EtensorDescriptor ifmap1 = getPortData(getInPortName(1));
        EtensorDescriptor ifmap2 = getPortData(getInPortName(2));
        EtensorDescriptor ofmap = getPortData(getOutPortName());

        int _vectorExponentIndicator = getParamData("vectorExponentIndicator").getInt();

        // Indicator 1 puts the first two input exponents in L2 and indicator 2 puts only the third
        // there; any other value leaves all three virtual. Example: indicator 2 with layout 1
        // gives exponents virtual, virtual, L2 and mantissas L1_SDSPA, L2 for the inputs and L2
        // for the output.
        ifmap0.getExp().setMemBankName((_vectorExponentIndicator==1)? MemBankNames.L2: MemBankNames.VIRTUAL);
        ifmap1.getExp().setMemBankName((_vectorExponentIndicator==1)? MemBankNames.L2: MemBankNames.VIRTUAL);
        ifmap2.getExp().setMemBankName((_vectorExponentIndicator==2)? MemBankNames.L2: MemBankNames.VIRTUAL);
        ofmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
        // This is the default for the first input. An index outside 0 to 3 matches no branch, so
        // this value stays, and the second input and output mantissas keep whatever bank they
        // already had.
        ifmap0.getMant().setMemBankName(MemBankNames.L2);
        int memCnstr = getMemConstraintsIdx();
        // The Integer constants are unboxed for == against the int index, so each test compares
        // values.
        if(memCnstr == MEM_CONSTRAINTS_IN1_L1A_IN2_L1A_OUTPUT_L2){
            ifmap0.getMant().setMemBankName(MemBankNames.L1_SDSPA);
            ifmap1.getMant().setMemBankName(MemBankNames.L1_SDSPA);
            ofmap.getMant().setMemBankName(MemBankNames.L2);
        }else if (memCnstr == MEM_CONSTRAINTS_IN_L2_OUTPUT_L2){
            ifmap0.getMant().setMemBankName(MemBankNames.L2);
            ifmap1.getMant().setMemBankName(MemBankNames.L2);
            ofmap.getMant().setMemBankName(MemBankNames.L2);
        }else if (memCnstr == MEM_CONSTRAINTS_IN1_L1_IN2_L2_OUTPUT_L2){
            ifmap0.getMant().setMemBankName(MemBankNames.L1_SDSPA);
            ifmap1.getMant().setMemBankName(MemBankNames.L2);
            ofmap.getMant().setMemBankName(MemBankNames.L2);
        }else if (memCnstr == MEM_CONSTRAINTS_IN1_L2_IN2_L1_OUTPUT_L2){
            ifmap0.getMant().setMemBankName(MemBankNames.L2);
            ifmap1.getMant().setMemBankName(MemBankNames.L1_SDSPA);
            ofmap.getMant().setMemBankName(MemBankNames.L2);
        }
        setMemConstraint(true);
    }
}
