/*
 * Configures an AppendTdb subclass with a fixed dimension index, an input port counter starting at
 * zero and the append-exponent flag set. The real-engine, memory-write and output-affects-inputs
 * flags are all cleared. The descriptor constructors then add one or two inputs in order.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;

public class UniteTdb extends AppendTdb{
    public UniteTdb(String tag,int dim) {
        super(tag,dim);
        setDimIndex(dim);
        setInputPortCounter(0);
        setAppendExpFlag(true);
        setRealEngine(false);
        setMemWrEngine(false);
        setOutputAffectInputs(false);
    }

    /**
     * Resets the counter and replaces the exponent flag that the two-argument constructor set to
     * true.
     */
    public UniteTdb(String tag,int dim,boolean appendExpFlag){
        this(tag,dim);
        setInputPortCounter(0);
        setAppendExpFlag(appendExpFlag);
    }

    public UniteTdb(String tag,int dim, EtensorDescriptor input) {
        this(tag,dim);
        setAppendExpFlag(true);
        add(input);
    }

    public UniteTdb(String tag,int dim, EtensorDescriptor input0, EtensorDescriptor input1) {
        this(tag,dim);
        setAppendExpFlag(true);
        add(input0);
        add(input1);
    }




    public UniteTdb(UniteTdb other) {
        super(other);
        setInputPortCounter(other.getInputPortCounter());
        setDimIndex(other.getDimIndex());
        setAppendExpFlag(other.isAppendExpFlag());
    }



    @Override
    public UniteTdb copy() {
        return new UniteTdb(this);
    }


}
