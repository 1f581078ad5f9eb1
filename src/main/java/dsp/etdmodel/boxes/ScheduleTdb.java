/*
 * A pass-through step with "input", "wait" and "output" ports that does no work itself, since it
 * is marked as neither a real engine nor a memory writer. The tag constructor binds empty
 * descriptors to all three ports so that later lookups find them. calcOutputDescriptor puts the
 * input's descriptor on the output. calcInputs sends the output's descriptor back to the input
 * once it has a base. This class's methods store the wait port but never read it.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

public class ScheduleTdb extends TdBox
{
    public static String waitPort = "wait";
    public static String inPort = "input";
    public static String outPort = "output";

    public ScheduleTdb(String tag)
    {
        super(tag);
        this.setInPort(inPort, new EtensorDescriptor());
        this.setInPort(waitPort, new EtensorDescriptor());
        this.setOutPort(outPort, new EtensorDescriptor());
        this.setRealEngine(false);
        this.setMemWrEngine(false);
    }

    // CTOR: deep copy
    public ScheduleTdb(ScheduleTdb source)
    {
         super(source);
    }

    // overidng virtual copy ctor
    @Override
    public ScheduleTdb copy()
    {
        return new ScheduleTdb(this);
    }

    public ScheduleTdb(String tag, EtensorDescriptor input, EtensorDescriptor wait)
    {
        this(tag);
        this.setInPort(inPort, input);
        this.setInPort(waitPort, wait);
        this.calcOutputDescriptor();
    }

    // overide
    @Override
    public void calcOutputDescriptor()
    {
        this.setOutPort(outPort, this.getPortData(inPort));
    }

    // overide
    @Override
    public void calcInputs()
    {
        EtensorDescriptor outDesc = this.getPortData(outPort);
        if (outDesc.getMant().getBase() != null)
            this.setInPort(inPort, outDesc);
        // Reads the input port after any replacement above, and only ever turns the unsigned flag
        // on, never off.
        if (outDesc.getMant().getUnsigned()) {
            this.getPortData(inPort).getMant().setUnsigned(true);
        }
    }

}
