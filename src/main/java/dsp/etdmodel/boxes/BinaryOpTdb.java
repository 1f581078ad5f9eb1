/*
 * Describes a two-input box built on SizeConstrainsTdb, with shift, QinfoLog2Ml, signedness,
 * exponent-indicator, broadcast-indicator, relu-threshold and maxExp parameters plus an optional
 * lut_div input. Unlike BinaryFusedTdb, the full constructor only stores parameters and the layout
 * index and places nothing in memory. A caller adds the table with setLut and then runs
 * applyConstraints. That method maps one of eight layout indices to mantissa and exponent banks
 * for both inputs and the output, and places the table when it is present.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.enums.MemBankNames;

import java.util.Arrays;

public class BinaryOpTdb extends SizeConstrainsTdb {
    /**
     * Layout indices; each name gives the mantissa banks of input 0, input 1 and the output, and
     * both L1A and L1 become L1_SDSPA in applyConstraints.
     */
    public static final Integer MEM_CONSTRAINTS_IN_L1A_OUTPUT_L1A = 0;
    public static final Integer MEM_CONSTRAINTS_IN_L1A_OUTPUT_L2 = 1;
    public static final Integer MEM_CONSTRAINTS_IN_L2_OUTPUT_L2 = 2;
    public static final Integer MEM_CONSTRAINTS_IN0_L1_IN1_L2_OUTPUT_L2 = 3;
    public static final Integer MEM_CONSTRAINTS_IN0_L2_IN1_L1_OUTPUT_L2 = 4;
    public static final Integer MEM_CONSTRAINTS_IN0_L1_IN1_L2_OUTPUT_L1 = 5;
    public static final Integer MEM_CONSTRAINTS_IN0_L2_IN1_L1_OUTPUT_L1 = 6;
    public static final Integer MEM_CONSTRAINTS_IN0_L2_IN1_L2_OUTPUT_L1 = 7;

    public static String input0Shift    = "input0Shift";
    public static String input1Shift    = "input1Shift";

    /**
     * Optional port, registered only through setLut.
     */
    public static String lutPort    = "lut_div";


    public static String outputShift    = "outputShift";
    public static String outputUnsigned    = "outputUnsigned";

    public static String binaryOpType = "binaryOpType";

    public static String vectorExponentIndicator = "vectorExponentIndicator";

    public static String simdBroadcastIndicator = "simdBroadcastIndicator";

    public final static String in0QinfoLog2Ml = "in0QinfoLog2Ml";

    public final static String in1QinfoLog2Ml = "in1QinfoLog2Ml";

    public final static String outQinfoLog2Ml = "ofmapQinfoLog2Ml";

    public final static String reluThHighName = "reluThHigh";

    public final static String maxExp = "maxExp";
    public BinaryOpTdb(String instanceName) {
        super(instanceName);
        setRealEngine(true);
        setMemWrEngine(true);
    }

    /**
     * No banks are assigned here. applyConstraints has to be called afterwards, and calling it
     * after setLut is what places the table.
     */
    public BinaryOpTdb(String instanceName,
                       String _binaryOpType,
                       int _input0Shift,
                       int _input1Shift,
                       int _outputShift,
                       int _in0QinfoLog2Ml,
                       int _in1QinfoLog2Ml,
                       int _outQinfoLog2Ml,
                       boolean _outputUnsigned,
                       int _vectorExponentIndicator,
                       int _simdBroadcastIndicator,
                       double _reluThHigh,
                         int _maxExp,
                       int _memConstraintsIdx,
                       EtensorDescriptor _input0,
                       EtensorDescriptor _input1,
                       EtensorDescriptor _output
    ) {
        super(instanceName, Arrays.asList(_input0,_input1), _output);
        setParamData(binaryOpType,new Param(_binaryOpType));
        setParamData(input0Shift,_input0Shift);
        setParamData(input1Shift,_input1Shift);
        setParamData(outputShift,_outputShift);
        setParamData(in0QinfoLog2Ml,_in0QinfoLog2Ml);
        setParamData(in1QinfoLog2Ml,_in1QinfoLog2Ml);
        setParamData(outQinfoLog2Ml,_outQinfoLog2Ml);
        setParamData(outputUnsigned,_outputUnsigned);
        setParamData(vectorExponentIndicator,_vectorExponentIndicator);
        setParamData(simdBroadcastIndicator,_simdBroadcastIndicator);
        setParamData(reluThHighName,new Param(_reluThHigh));
        setParamData(maxExp,new Param(_maxExp));
        setMemConstraintsIdx(_memConstraintsIdx);
    }

    /**
     * Call before applyConstraints; a table added afterwards stays unplaced until applyConstraints
     * runs again.
     */
    public void setLut(EtensorDescriptor _lut_desc){
        setInPort(lutPort, _lut_desc);
    }

    public BinaryOpTdb(BinaryOpTdb other) {
        super(other);
    }

    @Override
    public BinaryOpTdb copy() {
        return new BinaryOpTdb(this);
    }

    @Override
    public void applyConstraints() {
        EtensorDescriptor ifmap1 = getPortData(getInPortName(1));
        EtensorDescriptor ifmap0 = getPortData(getInPortName(0));
        // The null check near the end covers a box that never had setLut called.
        EtensorDescriptor lut = getPortData(lutPort);
        EtensorDescriptor ofmap = getPortData(getOutPortName());

        // Read once and consulted only by the layouts that allow a vector exponent.
        int _vectorExponentIndicator = getParamData("vectorExponentIndicator").getInt();

        // The output exponent is virtual in every layout, including unmatched indices.
        ofmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
        int memCnstr = getMemConstraintsIdx();
        // Layouts 0, 1, 5 and 6 keep both input exponents virtual whatever the indicator. Layouts
        // 2, 3, 4 and 7 put input 0's exponent in its mantissa's bank when the indicator is 1, and
        // input 1's when it is 2. Example: layout 3 with indicator 1 puts input 0's mantissa and
        // exponent in L1_SDSPA, input 1's mantissa in L2 with a virtual exponent, and the output
        // mantissa in L2.
        if(memCnstr == MEM_CONSTRAINTS_IN_L1A_OUTPUT_L1A){
            ifmap0.getMant().setMemBankName(MemBankNames.L1_SDSPA);
            ifmap0.getExp().setMemBankName(MemBankNames.VIRTUAL);
            ifmap1.getMant().setMemBankName(MemBankNames.L1_SDSPA);
            ifmap1.getExp().setMemBankName(MemBankNames.VIRTUAL);
            ofmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        }else if(memCnstr == MEM_CONSTRAINTS_IN_L1A_OUTPUT_L2){
            ifmap0.getMant().setMemBankName(MemBankNames.L1_SDSPA);
            ifmap0.getExp().setMemBankName(MemBankNames.VIRTUAL);
            ifmap1.getMant().setMemBankName(MemBankNames.L1_SDSPA);
            ifmap1.getExp().setMemBankName(MemBankNames.VIRTUAL);
            ofmap.getMant().setMemBankName(MemBankNames.L2);
        }else if (memCnstr == MEM_CONSTRAINTS_IN_L2_OUTPUT_L2){
            ifmap0.getMant().setMemBankName(MemBankNames.L2);
            ifmap0.getExp().setMemBankName((_vectorExponentIndicator==1)? MemBankNames.L2: MemBankNames.VIRTUAL);
            ifmap1.getMant().setMemBankName(MemBankNames.L2);
            ifmap1.getExp().setMemBankName((_vectorExponentIndicator==2)? MemBankNames.L2: MemBankNames.VIRTUAL);
            ofmap.getMant().setMemBankName(MemBankNames.L2);
        }else if (memCnstr == MEM_CONSTRAINTS_IN0_L1_IN1_L2_OUTPUT_L2){
            ifmap0.getMant().setMemBankName(MemBankNames.L1_SDSPA);
            ifmap0.getExp().setMemBankName((_vectorExponentIndicator==1)? MemBankNames.L1_SDSPA: MemBankNames.VIRTUAL);
            ifmap1.getMant().setMemBankName(MemBankNames.L2);
            ifmap1.getExp().setMemBankName((_vectorExponentIndicator==2)? MemBankNames.L2: MemBankNames.VIRTUAL);
            ofmap.getMant().setMemBankName(MemBankNames.L2);
        }else if (memCnstr == MEM_CONSTRAINTS_IN0_L2_IN1_L1_OUTPUT_L2){
            ifmap0.getMant().setMemBankName(MemBankNames.L2);
            ifmap0.getExp().setMemBankName((_vectorExponentIndicator==1)? MemBankNames.L2: MemBankNames.VIRTUAL);
            ifmap1.getMant().setMemBankName(MemBankNames.L1_SDSPA);
            ifmap1.getExp().setMemBankName((_vectorExponentIndicator==2)? MemBankNames.L1_SDSPA: MemBankNames.VIRTUAL);
            ofmap.getMant().setMemBankName(MemBankNames.L2);
        }else if (memCnstr == MEM_CONSTRAINTS_IN0_L1_IN1_L2_OUTPUT_L1){
            ifmap0.getMant().setMemBankName(MemBankNames.L1_SDSPA);
            ifmap0.getExp().setMemBankName(MemBankNames.VIRTUAL);
            ifmap1.getMant().setMemBankName(MemBankNames.L2);
            ifmap1.getExp().setMemBankName(MemBankNames.VIRTUAL);
            ofmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        }else if (memCnstr == MEM_CONSTRAINTS_IN0_L2_IN1_L1_OUTPUT_L1){
            ifmap0.getMant().setMemBankName(MemBankNames.L2);
            ifmap0.getExp().setMemBankName(MemBankNames.VIRTUAL);
            ifmap1.getMant().setMemBankName(MemBankNames.L1_SDSPA);
            ifmap1.getExp().setMemBankName(MemBankNames.VIRTUAL);
            ofmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        }else if (memCnstr == MEM_CONSTRAINTS_IN0_L2_IN1_L2_OUTPUT_L1){
            ifmap0.getMant().setMemBankName(MemBankNames.L2);
            ifmap0.getExp().setMemBankName((_vectorExponentIndicator==1)? MemBankNames.L2: MemBankNames.VIRTUAL);
            ifmap1.getMant().setMemBankName(MemBankNames.L2);
            ifmap1.getExp().setMemBankName((_vectorExponentIndicator==2)? MemBankNames.L2: MemBankNames.VIRTUAL);
            ofmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        }
        // An index outside 0 to 7 matches no branch above, so both inputs and the output mantissa
        // keep their earlier banks, while the table and the constraint flag are still set.
        if(lut!=null) {
            lut.getMant().setMemBankName(MemBankNames.L1_SDSPA);
            lut.getExp().setMemBankName(MemBankNames.VIRTUAL);
        }

        setMemConstraint(true);
    }
}
