/*
 * Describes a box that sets only an output port, computed from stored parameters: mantissa and
 * exponent shapes, SIMD index, original size, exponent and constant values, signedness and an
 * element bit width. calcOutputDescriptor builds an FLP_MEMORY descriptor with the mantissa in L2
 * and the exponent in VIRTUAL, taking the SIMD width from the bit width. applyConstraints is not
 * overridden here, so the constructor's call runs the TdBox version.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.enums.EtensorType;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.params.GeneralParams;

import java.util.ArrayList;
import java.util.List;

public class ConstGeneratorL2Tdb extends TdBox {
    public static String outPort = "output";

    public static String mantShape = "mantShape";
    public static String expShape = "expShape";
    public static String simdIdx  = "simdIdx";
    public static String origSize = "origSize";
    public static String expValue = "expValue";
    public static String constValue = "constValue";
    public static String nBitsValue = "nBits";


    public ConstGeneratorL2Tdb(String id, List<Integer> mantShape, List<Integer> expShape, int simdIdx, int origSize, int expValue, int constValue, boolean unsigned, int nBits) {
        super(id);
        setShape(mantShape, expShape);
        setRealEngine(true);
        setMemWrEngine(true);
        setSimdIdx(simdIdx);
        setOrigSize(origSize);
        setExpValue(expValue);
        setConstValue(constValue);
        setUnsigned(unsigned);
        setNbits(nBits);
        // Builds the output port from the parameters set above, so every setter must run first.
        calcOutputDescriptor();
        applyConstraints();
    }

    public List<Integer> getMantShape() {
        return getParamData(mantShape).getIntList();
    }

    public List<Integer> getExpShape() {
        return getParamData(expShape).getIntList();
    }

    private void setShape(List<Integer> mantshape, List<Integer> expshape) {
        setParamData(mantShape, new Param(mantshape));
        setParamData(expShape, new Param(expshape));
    }

    public Integer getSimdIdx() {
        return getParamData(simdIdx).getInt();
    }

    private void setSimdIdx(int simdIdx) {
        setParamData(ConstGeneratorL2Tdb.simdIdx, new Param(simdIdx));
    }

    public int getOrigSize() {
        return getParamData(origSize).getInt();
    }

    private void setOrigSize(int origSize) {
        setParamData(ConstGeneratorL2Tdb.origSize, new Param(origSize));
    }

    public Integer getExpValue() {
        return getParamData(expValue).getInt();
    }

    private void setExpValue(int expValue) {
        setParamData(ConstGeneratorL2Tdb.expValue, new Param(expValue));
    }

    public Integer getConstValue() {
        return getParamData(constValue).getInt();
    }

    private void setConstValue(int constValue) {
        setParamData(ConstGeneratorL2Tdb.constValue, new Param(constValue));
    }

    public Integer getNbits() { return getParamData(nBitsValue).getInt();}

    private void setNbits(int nbits) { setParamData(nBitsValue, new Param(nbits));}


    public Boolean getUnsigned() {
        return getParamData(GeneralParams.unsigned).getBoolean();
    }

    private void setUnsigned(boolean unsigned) {
        setParamData(GeneralParams.unsigned, new Param(unsigned));
    }


    public ConstGeneratorL2Tdb(ConstGeneratorL2Tdb a) {
        super(a);
    }

    @Override
    public ConstGeneratorL2Tdb copy() {
        return new ConstGeneratorL2Tdb(this);
    }

    @Override
    public void calcOutputDescriptor() {
        List<Integer> outMantDims = new ArrayList<>(getMantShape());
        Shape mantOutShape = new Shape(outMantDims);

        //---------------------------
        // mant calculations
        //----------------------
        int numOfBits = getNbits();
        // Lanes fill 256 bits: nBits 8 gives 32 and 16 gives 16. A width that does not divide 256
        // truncates, so 12 gives 21, and 0 throws ArithmeticException.
        int simd = 256/numOfBits;
        final EtensorType type = EtensorType.FLP_MEMORY;
        MemBankNames memBankExpName = MemBankNames.VIRTUAL;
        int simdIdx = getSimdIdx();
        // Unlike the L1 generator, this one places the mantissa in L2 and has no memory-constraint
        // mode, so no data path dimension is added.
        TensorDescriptor outMant =  new TensorDescriptor(mantOutShape, numOfBits, simd, simdIdx, MemBankNames.L2, new ArrayList<>());
        outMant.setUnsigned(getUnsigned());
        List<Integer> outExpDims = new ArrayList<>(getExpShape());
        Shape expOutShape = new Shape(outExpDims);
        // The exponent tensor reuses the mantissa's bit width and SIMD width.
        TensorDescriptor outExp =  new TensorDescriptor(expOutShape, numOfBits, simd, simdIdx, memBankExpName, new ArrayList<>());

        // On a later call the existing output's base and meminc are carried over when the base is
        // non-null, so recomputing does not drop an assigned base. On the constructor's call the
        // port is absent and the defaults stay.
        if (getOutPortsMap().containsKey(outPort)) {
            Integer baseMant = getPortData(outPort).getMant().getBase();
            List<Integer> memIncMant = new ArrayList<>(getPortData(outPort).getMant().getMeminc());
            if (baseMant != null){
                outMant.setBase(baseMant);
                outMant.setMeminc(memIncMant);
            }
            Integer baseExp = getPortData(outPort).getExp().getBase();
            List<Integer> memIncExp = new ArrayList<>(getPortData(outPort).getExp().getMeminc());
            if (baseExp != null){
                outExp.setBase(baseExp);
                outExp.setMeminc(memIncExp);
            }
        }
        EtensorDescriptor outDesc =  new EtensorDescriptor(outMant, outExp, type);

        // Replaces any earlier output descriptor with the new one.
        setOutPort(outPort,outDesc);
    }

}
