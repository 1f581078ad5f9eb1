/*
 * Describes a box that sets only an output port, whose descriptor is computed from stored
 * parameters instead of being passed in. The constructor records the mantissa and exponent shapes,
 * SIMD index, original size, exponent and constant values, signedness and a memory-constraint
 * mode. calcOutputDescriptor then builds an FLP_MEMORY descriptor, and applyConstraints pins the
 * mantissa to L1_SDSPC and the exponent to VIRTUAL.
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

public class ConstGeneratorL1Tdb extends TdBox {
    public static String outPort = "output";

    public static String mantShape = "mantShape";
    public static String expShape = "expShape";
    public static String simdIdx  = "simdIdx";
    public static String origSize = "origSize";
    public static String expValue = "expValue";
    public static String constValue = "constValue";

    /**
     * Values for memConstarintIdx: with 1, calcOutputDescriptor and applyConstraints add data path
     * dimension 2 to the output mantissa; 0, and any other value, leaves that dimension out.
     */
    public static final int MEMCONSTRAIND_IDX_REGULAR_MODE = 0;
    public static final int MEMCONSTRAIND_IDX_DIM2_INSTANCE_SEPERATION = 1;

    public ConstGeneratorL1Tdb(String id, List<Integer> mantShape, List<Integer> expShape, int simdIdx, int origSize, int expValue, int constValue, boolean unsigned, int memConstarintIdx) {
        super(id);
        setShape(mantShape, expShape);
        setRealEngine(true);
        setMemWrEngine(true);
        setSimdIdx(simdIdx);
        setOrigSize(origSize);
        setExpValue(expValue);
        setConstValue(constValue);
        setUnsigned(unsigned);
        setMemConstraintsIdx(memConstarintIdx);
        // calcOutputDescriptor has to come first, because it is the only place that creates the
        // output port, which applyConstraints then reads.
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
        setParamData(ConstGeneratorL1Tdb.simdIdx, new Param(simdIdx));
    }

    public int getOrigSize() {
        return getParamData(origSize).getInt();
    }

    private void setOrigSize(int origSize) {
        setParamData(ConstGeneratorL1Tdb.origSize, new Param(origSize));
    }

    public Integer getExpValue() {
        return getParamData(expValue).getInt();
    }

    private void setExpValue(int expValue) {
        setParamData(ConstGeneratorL1Tdb.expValue, new Param(expValue));
    }

    public Integer getConstValue() {
        return getParamData(constValue).getInt();
    }

    private void setConstValue(int constValue) {
        setParamData(ConstGeneratorL1Tdb.constValue, new Param(constValue));
    }

    public Boolean getUnsigned() {
        return getParamData(GeneralParams.unsigned).getBoolean();
    }

    private void setUnsigned(boolean unsigned) {
        setParamData(GeneralParams.unsigned, new Param(unsigned));
    }


    public ConstGeneratorL1Tdb(ConstGeneratorL1Tdb a) {
        super(a);
    }

    @Override
    public ConstGeneratorL1Tdb copy() {
        return new ConstGeneratorL1Tdb(this);
    }

    @Override
    public void calcOutputDescriptor() {
        // A fresh ArrayList is passed to Shape, so the list returned by getIntList is not handed
        // on directly.
        List<Integer> outMantDims = new ArrayList<>(getMantShape());
        Shape mantOutShape = new Shape(outMantDims);

        //---------------------------
        // mant calculations
        //---------------------------
        int numOfBits = 8;
        // Width is fixed: 8-bit elements and a SIMD width of 32 for both the mantissa and exponent
        // tensors, whatever the shapes are.
        int simd = 32 ;
        final EtensorType type = EtensorType.FLP_MEMORY;
        MemBankNames memBankExpName = MemBankNames.VIRTUAL;
        int simdIdx = getSimdIdx();
        TensorDescriptor outMant =  new TensorDescriptor(mantOutShape, numOfBits, simd, simdIdx , MemBankNames.L1_SDSPC, new ArrayList<>());
        outMant.setUnsigned(getUnsigned());
        //---------------------------
        // <-- exp calculations
        //---------------------------
        List<Integer> outExpDims = new ArrayList<>(getExpShape());

        Shape expOutShape = new Shape(outExpDims);
        TensorDescriptor outExp =  new TensorDescriptor(expOutShape, numOfBits, simd, simdIdx, memBankExpName, new ArrayList<>());

        // On the constructor's call the port does not exist yet, and the new tensors keep their
        // defaults. On any later call the existing output's mantissa and exponent base and meminc
        // are carried over, so recomputing the shape does not drop an assigned base.
        if (getOutPortsMap().containsKey(outPort)) {
            Integer baseMant = getPortData(outPort).getMant().getBase();
            List<Integer> memIncMant = new ArrayList<>(getPortData(outPort).getMant().getMeminc());
            // A null base means none has been assigned; meminc is copied only together with a
            // non-null base, separately for the mantissa and the exponent.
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

        if (getMemConstraintsIdx() == MEMCONSTRAIND_IDX_DIM2_INSTANCE_SEPERATION){
            outDesc.getMant().addDataPathDim(2);
        }

        // Replaces any earlier output descriptor with the newly built one.
        setOutPort(outPort,outDesc);
    }

    @Override
    public void applyConstraints() {
        EtensorDescriptor ofmap = getPortData(outPort);
        // Repeats the L1_SDSPC bank chosen in calcOutputDescriptor, so the constraint is in place
        // whenever applyConstraints is called on its own.
        ofmap.getMant().setMemBankName(MemBankNames.L1_SDSPC);
        if (getMemConstraintsIdx() == MEMCONSTRAIND_IDX_DIM2_INSTANCE_SEPERATION){
            ofmap.getMant().addDataPathDim(2);
        }
        ofmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
        setMemConstraint(true);
    }
}
