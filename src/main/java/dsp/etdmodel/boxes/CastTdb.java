/*
 * Describes a cast box with one input and one output EtensorDescriptor, whose settings (input and
 * output exponents, low and high bounds, optional cast thresholds, unsigned flag, SIMD output size
 * and index, vector-exponent flag) live in the parameter store under string keys. The constructors
 * that take descriptors store these settings and then call applyConstraints, which puts both
 * mantissas in L2 and both exponents in VIRTUAL. Later, calcOutputDescriptor copies the unsigned
 * flag onto the output mantissa, while calcInputs leaves the input as it is.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;

import java.util.Arrays;

public class CastTdb extends SizeConstrainsTdb {


    /**
     * These strings are parameter keys passed to setParamData and getParamData, not the values
     * themselves, so changing one changes where the value is stored.
     */
    public static String lowBound = "lowBound";
    public static String highBound = "highBound";
    public static String outputUnsigned = "outputUnsigned";
    public static String expin = "expin";
    public static String expout = "expout";
    public static final String castThLowName = "castThLowName";
    public static final String castThHighName = "castThHighName";
    public static final String vectorExp = "vectorExp";





    public CastTdb(String nameId, int expin, int ExpOut, int castThrLow, int castThrHigh, boolean outputUnsigned,
                   int outputSimdDimSize, int simdIndex, int simdOut, EtensorDescriptor inputDescriptor, EtensorDescriptor outputDescriptor, boolean vectorExp) {
        super(nameId, Arrays.asList(inputDescriptor), outputDescriptor);
        setExpIn(expin);
        setExpOut(ExpOut);
        setCastThrLow(castThrLow);
        setCastThrHigh(castThrHigh);
        // Under this constructor the bounds get the same numbers as the cast thresholds, so
        // lowBound mirrors castThLowName and highBound mirrors castThHighName.
        setBounds(castThrLow,castThrHigh);
        setOutputUnsigned(outputUnsigned);
        setOutputSimdDimSize(outputSimdDimSize);
        setSimdIndex(simdIndex);
        setSimdOut(simdOut);
        setVectorExp(vectorExp);
        // applyConstraints looks up the input and output ports handed to super, so it has to come
        // after that call.
        applyConstraints();
    }

    public CastTdb(String nameId, int expin, int expOut, boolean outputUnsigned,
                   int outputSimdDimSize, int simdIndex, int simdOut, int highBoundery, int lowBoundery, EtensorDescriptor inputDescriptor, EtensorDescriptor outputDescriptor) {
        super(nameId, Arrays.asList(inputDescriptor), outputDescriptor);
        setExpIn(expin);
        setExpOut(expOut);
       // The signature takes highBoundery before lowBoundery, while setBounds expects low first;
       // this call puts them back in low, high order.
       setBounds(lowBoundery,highBoundery);
        setOutputUnsigned(outputUnsigned);
        setOutputSimdDimSize(outputSimdDimSize);
        setSimdIndex(simdIndex);
        setSimdOut(simdOut);
        applyConstraints();
        // No cast thresholds are stored by this constructor, and vectorExp is always false.
        setVectorExp(false);
    }

    public CastTdb(String nameId, int expin, int expOut, boolean outputUnsigned,
                   int outputSimdDimSize, int simdIndex, int simdOut, int highBoundery, int lowBoundery, boolean vecExp) {
        // Only the name reaches super: no ports are attached and applyConstraints is not run, so
        // ports must be set before calling applyConstraints or calcOutputDescriptor, which both
        // read port data.
        super(nameId);
        setExpIn(expin);
        setExpOut(expOut);
        setBounds(lowBoundery,highBoundery);

        setOutputUnsigned(outputUnsigned);
        setOutputSimdDimSize(outputSimdDimSize);
        setSimdIndex(simdIndex);
        setSimdOut(simdOut);
        setVectorExp(vecExp);
    }

    private void setBounds(int lowB ,int highB) {setParamData(lowBound, lowB); setParamData(highBound, highB);}
    private void setExpIn(int expIn) {
        setParamData(expin, expIn);
    }
    private void setExpOut(int expOut) {
        setParamData(expout, expOut);
    }

    private void setCastThrLow(int castThrLow) {
        setParamData(castThLowName, castThrLow);
    }

    private void setCastThrHigh(int castThrHigh) {
        setParamData(castThHighName, castThrHigh);
    }

    private void setVectorExp(boolean vectorExp) {
        setParamData(CastTdb.vectorExp, vectorExp);
    }

    private void setOutputUnsigned(boolean outputUnsigned) {
        setParamData(CastTdb.outputUnsigned, outputUnsigned);
    }

    private void setOutputSimdDimSize(int outputSimdDimSize) {

        // The SIMD settings use literal keys instead of static fields, and the getters repeat the
        // same literals, so a renamed key must change in both places.
        setParamData("simdOutPhySize", outputSimdDimSize);
    }

    private void setSimdIndex(int simdIndex) {
        setParamData("simdOutIdx", simdIndex);
    }

    private void setSimdOut(int simdOut) {
        setParamData("simdOutSize", simdOut);
    }

    public int getExpIn() { return getParamData(expin).getInt(); }
    public int getExpOut() { return getParamData(expout).getInt(); }
    public boolean getOutputUnsigned() {
        return getParamData(CastTdb.outputUnsigned).getBoolean();
    }
    public int getOutputSimdSize() {
        return getParamData("simdOutPhySize").getInt();
    }

    public int getSimdIndex() {
        return getParamData("simdOutIdx").getInt();
    }

    public int getSimdOut() {
        return getParamData("simdOutSize").getInt();
    }

    @Override
    public void applyConstraints() {
        EtensorDescriptor input = getPortData(getInPortName(0));
        EtensorDescriptor output = getPortData(getOutPortName());
        //input
        input.getMant().setMemBankName(MemBankNames.L2);
        input.getExp().setMemBankName(MemBankNames.VIRTUAL);

        //output
        output.getMant().setMemBankName(MemBankNames.L2);
        output.getExp().setMemBankName(MemBankNames.VIRTUAL);

        setMemConstraint(true);


    }

    @Override
    public void calcInputs() {

        // doesnot change the value of the inputs
    }

    @Override
    public void calcOutputDescriptor() {
        if(getOutputUnsigned()) {
            getPortData(getOutPortName()).getMant().setUnsigned(true);
        } else {
            getPortData(getOutPortName()).getMant().setUnsigned(false);
        }
    }


    @Override
    public CastTdb copy() {
        return new CastTdb(this);
    }

    public CastTdb(CastTdb a) {
        super(a);

    }


    public CastTdb(String tag) {
        super(tag);
    }
}
