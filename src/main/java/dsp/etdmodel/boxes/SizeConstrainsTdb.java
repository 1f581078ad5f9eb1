/*
 * Base for boxes with a settable number of input and output ports, named input0, input1 and so on,
 * and output0, output1 and so on, in index order. Constructors set the two counts and build the
 * name lists; one of them also attaches descriptors to the ports as it names them. Subclasses look
 * up port names by index through the getters, so a name list must exist before those getters are
 * called.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

import java.util.ArrayList;
import java.util.List;

/**
 * Defining parameters and boundaries of boxes with n inputs and m outputs.
 */
public abstract class SizeConstrainsTdb extends TdBox {

    /**
     *
     * @param tag box unique name
     */
    protected SizeConstrainsTdb(String tag) {
        // Default layout: one input named input0 and one output named output0, with no descriptors
        // attached.
        super(tag);

        nofInputs=1;
        nofoutputs=1;

        inPortNames = new ArrayList<>();
        for (int idx=0; idx<nofInputs; idx++){
            String portName = "input"+idx;
            inPortNames.add(portName);
        }

        outPortNames = new ArrayList<>();
        for (int idx=0; idx<nofoutputs; idx++){
            String portName = "output"+idx;
            outPortNames.add(portName);
        }
    }

    /**
     * Sets both counts to one but builds no name lists, so the list fields stay null until
     * something assigns them.
     */
    protected SizeConstrainsTdb(String tag, int i) {
        super(tag);
        nofInputs=1;
        nofoutputs=1;
    }

    /**
     *
     * @param a another box to copy
     */
    public SizeConstrainsTdb(SizeConstrainsTdb a) {
        // The name lists are shared with the source box, not rebuilt, so a change to one box's
        // list shows in the other.
        super(a);
        this.nofoutputs = a.nofoutputs;
        this.nofInputs = a.nofInputs;
        this.inPortNames = a.inPortNames;
        this.outPortNames = a.outPortNames;
    }


    protected int nofInputs;
    protected int nofoutputs;
    protected List<String> inPortNames;
    protected List<String> outPortNames;

    /**
     * Creates one input port per list entry, in list order, and a single output port, each
     * carrying the given descriptor; an empty list gives no input ports.
     */
    protected SizeConstrainsTdb(String tag, List<EtensorDescriptor> inputs, EtensorDescriptor output) {
        super(tag);
        nofInputs=inputs.size();
        nofoutputs=1;
        inPortNames = new ArrayList<>();
        for (int idx=0; idx<nofInputs; idx++){
            String portName = "input"+idx;
            inPortNames.add(portName);
            setInPort(portName, inputs.get(idx));
        }

        outPortNames = new ArrayList<>();
        for (int idx=0; idx<nofoutputs; idx++){
            String portName = "output"+idx;
            outPortNames.add(portName);
            setOutPort(portName, output);
        }
    }

    /**
     * Names the requested number of ports without attaching descriptors; a count of zero or less
     * leaves that list empty.
     */
    protected SizeConstrainsTdb(String tag, int nofInputs, int nofOutputs) {
        super(tag);

        this.nofInputs = nofInputs;
        this.nofoutputs = nofOutputs;

        inPortNames = new ArrayList<>();
        for (int idx=0; idx<nofInputs; idx++){
            String portName = "input"+idx;
            inPortNames.add(portName);
        }

        outPortNames = new ArrayList<>();
        for (int idx=0; idx<nofoutputs; idx++){
            String portName = "output"+idx;
            outPortNames.add(portName);
        }
    }

    public List<String> getInPortNames(){
        return inPortNames;
    }

    public String getInPortName(int index){
        return getInPortNames().get(index);
    }

    public List<String> getOutPortNames(){
        return outPortNames;
    }

    /**
     * Returns the first output name, which is the only one for boxes built with a single output.
     */
    public String getOutPortName(){
        return getOutPortNames().get(0);
    }

    public String getOutPortName(int index){
        return getOutPortNames().get(index);
    }

}
