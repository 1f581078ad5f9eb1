/*
 * Describes a nonlinear activation box with one input, an optional lookup-table port and one
 * output. It keeps exponents, the nonlinearity type, an external padding shape, output signedness
 * and a mask as named parameters. Each full constructor hands the input and output to the parent,
 * records the parameters and a memory-constraint index, and then calls applyConstraints.
 * applyConstraints assigns memory banks according to that index. Only the constructors that take a
 * lut set the lut port, and applyConstraints leaves the lut alone when its descriptor is null.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.enums.MemBankNames;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NonLinActFuncTdb extends SizeConstrainsTdb {
    public static String lutPort = "lut";
    public static String inputExp = "inputExp";
    public static String inLutExp = "inLutExp";
    public static String outLutExp = "outLutExp";
    public static String outputExp = "outputExp";

    public static String nonLinType = "nonLinType";
    public static String isExtShapePad = "isExtShapePad";
    public static String extShapePad = "extShapePad";

    public static String isOfmapUnsigned = "isOfmapUnsigned";
    public static String mask = "mask";

    /**
     * Values for the memory-constraint index; applyConstraints switches on them to choose the
     * mantissa banks of the input and the output.
     */
    public static final int MEM_CONSTRAINTS_L2_TO_L2 = 0;
    public static final int MEM_CONSTRAINTS_L1_TO_L1 = 1; // Mantissa
    public static final int MEM_CONSTRAINTS_L2_TO_L1 = 2;


    public NonLinActFuncTdb(NonLinActFuncTdb other) {
        super(other);
    }

    /**
     * Delegates with no external padding: the flag is false and the padding shape is an empty
     * list, keeping the caller's mask.
     */
    public NonLinActFuncTdb(String tag, int inputExpVal, int inLutExpVal, int outLutExpVal, int outputExpVal,
                            EtensorDescriptor input, EtensorDescriptor lut, EtensorDescriptor output,
                            int memConstraintIdx, String nonLinTypeVal,
                            Boolean isOfmapUnsigned, int mask) {
        this(tag, inputExpVal, inLutExpVal, outLutExpVal, outputExpVal, input, lut, output, memConstraintIdx,
                nonLinTypeVal, false, new ArrayList(0), isOfmapUnsigned, mask);
    }

    /**
     * Delegates with a mask of 0xFFFF, the same default that the lut-less constructor writes.
     */
    public NonLinActFuncTdb(String tag, int inputExpVal, int inLutExpVal, int outLutExpVal, int outputExpVal,
                            EtensorDescriptor input, EtensorDescriptor lut, EtensorDescriptor output,
                            int memConstraintIdx, String nonLinTypeVal, Boolean isExternalPadShape,
                            List<Integer> extPadShape, Boolean isOfmapUnsignedVal) {

        this(tag, inputExpVal, inLutExpVal, outLutExpVal, outputExpVal, input, lut, output, memConstraintIdx,
                nonLinTypeVal, isExternalPadShape, extPadShape, isOfmapUnsignedVal, 0xFFFF);
    }

    public NonLinActFuncTdb(String tag, int inputExpVal, int inLutExpVal, int outLutExpVal, int outputExpVal,
                            EtensorDescriptor input, EtensorDescriptor lut, EtensorDescriptor output,
                            int memConstraintIdx, String nonLinTypeVal, Boolean isExternalPadShape,
                            List<Integer> extPadShape, Boolean isOfmapUnsignedVal, int maskVal) {
        // The parent receives the single input wrapped as a one-element list.
        super(tag, Arrays.asList(input), output);
        this.setParamData(inputExp, new Param(inputExpVal));
        this.setParamData(inLutExp, new Param(inLutExpVal));
        this.setParamData(outLutExp, new Param(outLutExpVal));
        this.setParamData(outputExp, new Param(outputExpVal));
        this.setParamData(nonLinType, new Param(nonLinTypeVal));
        this.setParamData(isExtShapePad, new Param(isExternalPadShape));
        this.setParamData(extShapePad, new Param(extPadShape));
        this.setParamData(isOfmapUnsigned, new Param(isOfmapUnsignedVal));
        this.setParamData(mask, new Param(maskVal));
        // The index must be stored before applyConstraints runs, because that method switches on
        // it.
        this.setMemConstraintsIdx(memConstraintIdx);
        // The lut port is set before applyConstraints, so its banks are constrained in the same
        // call.
        this.setInPort(lutPort, lut);
        applyConstraints();
    }

    /**
     * Takes no lut and no LUT exponents, so this constructor never writes the inLutExp and
     * outLutExp parameters or the lut port.
     */
    public NonLinActFuncTdb(String tag, int inputExpVal, int outputExpVal,
                            EtensorDescriptor input, EtensorDescriptor output,
                            int memConstraintIdx, String nonLinTypeVal, Boolean isExternalPadShape,
                            List<Integer> extPadShape, boolean OfmapUnsigned) {
        super(tag, Arrays.asList(input), output);
        this.setParamData(inputExp, new Param(inputExpVal));
        this.setParamData(outputExp, new Param(outputExpVal));
        this.setParamData(nonLinType, new Param(nonLinTypeVal));
        this.setParamData(isExtShapePad, new Param(isExternalPadShape));
        this.setParamData(extShapePad, new Param(extPadShape));
        this.setParamData(isOfmapUnsigned, new Param(OfmapUnsigned));
        this.setParamData(mask, new Param(0xFFFF));
        this.setMemConstraintsIdx(memConstraintIdx);
        applyConstraints();
    }

    public NonLinActFuncTdb(String tag) {
        super(tag);
    }

    @Override
    public NonLinActFuncTdb copy() {
        return new NonLinActFuncTdb(this);
    }

    @Override
    public void applyConstraints() {
        // The input is looked up by position 0 and the output by the parent's output-port name,
        // not by the static port strings.
        EtensorDescriptor ifmap = this.getPortData(this.getInPortName(0));
        EtensorDescriptor lut = this.getPortData(lutPort);
        EtensorDescriptor ofmap = this.getPortData(this.getOutPortName());

        // An index that matches none of the three constants falls through every case, leaving the
        // mantissa banks unchanged; the exponents below are still set to VIRTUAL.
        switch (this.getMemConstraintsIdx()) {
            case MEM_CONSTRAINTS_L1_TO_L1:
                ifmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
                ofmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
                break;

            case MEM_CONSTRAINTS_L2_TO_L2:
                ifmap.getMant().setMemBankName(MemBankNames.L2);
                ofmap.getMant().setMemBankName(MemBankNames.L2);
                break;

            case MEM_CONSTRAINTS_L2_TO_L1:
                ifmap.getMant().setMemBankName(MemBankNames.L2);
                ofmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
                break;
        }

        ifmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
        ofmap.getExp().setMemBankName(MemBankNames.VIRTUAL);

        // The lut is null for boxes built without one; when present, its mantissa goes to L1_SDSPA
        // whatever the index.
        if (lut != null) {
            lut.getMant().setMemBankName(MemBankNames.L1_SDSPA);
            lut.getExp().setMemBankName(MemBankNames.VIRTUAL);
        }
        this.setMemConstraint(true);
    }

    /**
     * Each getter reads back an integer parameter that the constructors wrote by name.
     */
    public Integer getInExp() {
        return this.getParamData(inputExp).getInt();
    }

    public Integer getInLutExp() {
        return this.getParamData(inLutExp).getInt();
    }

    public Integer getOutLutExp() {
        return this.getParamData(outLutExp).getInt();
    }

    public Integer getOutExp() {
        return this.getParamData(outputExp).getInt();
    }
}
