/*
 * Passes one tensor descriptor through in either direction. calcOutputDescriptor copies the in
 * port into the out port, and calcInputs copies the out port into the in port. Each keeps a null
 * base in the source as null on the destination. The box is neither a real engine nor a memory
 * writer, and it carries a boolean 'hard' parameter that defaults to false.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * This is a placeHolder box. This box receive in & out port, and aligns between them .
 */
public class PlaceHolderTdb extends TdBox {
    public static String inPort = "in";
    public static String outPort = "out";
    public static String hard = "hard";

    public PlaceHolderTdb(String tag) {
        super(tag);

        this.setInPort(inPort);
        this.setOutPort(outPort);
        this.setRealEngine(false);
        this.setMemWrEngine(false);
        // The default of false holds unless the three-argument constructor overwrites it.
        this.setParamData(hard, false);
    }

    public PlaceHolderTdb(String tag, EtensorDescriptor input) {
        this(tag);
        this.setInPort(inPort, input);
        this.calcOutputDescriptor();
    }

    public PlaceHolderTdb(String tag, EtensorDescriptor input, boolean hard) {
        this(tag);
        this.setInPort(inPort, input);
        this.setParamData(PlaceHolderTdb.hard, hard);
        this.calcOutputDescriptor();
    }

    public PlaceHolderTdb(PlaceHolderTdb other) {super(other);}

    @Override
    public PlaceHolderTdb copy() {
        return new PlaceHolderTdb(this);
    }

    @Override
    public void calcOutputDescriptor() {
        // Copy inPort as outPort
        EtensorDescriptor inDescOrig = new EtensorDescriptor(this.getPortData(inPort)); // copy taken before the port is overwritten.
        this.setOutPort(outPort, this.getPortData(inPort));

        // A null base in the source must stay null on the written port; the mantissa and exponent
        // are checked separately, so either can be null alone.
        if (inDescOrig.getMant().getBase() == null) {
            this.getPortData(outPort).getMant().setBase(null);
        }

        if (inDescOrig.getExp().getBase() == null) {
            this.getPortData(outPort).getExp().setBase(null);
        }
    }

    /**
     * Mirrors calcOutputDescriptor in the reverse direction and applies the same rule for null
     * bases.
     */
    @Override
    public void calcInputs() {
        // Copy outPort as inPort
        EtensorDescriptor outDescOrig = new EtensorDescriptor(this.getPortData(outPort)); // copy taken before the port is overwritten.
        this.setInPort(inPort, this.getPortData(outPort));

        if (outDescOrig.getMant().getBase() == null) {
            this.getPortData(inPort).getMant().setBase(null);
        }

        if (outDescOrig.getExp().getBase() == null) {
            this.getPortData(inPort).getExp().setBase(null);
        }
    }
}
