/*
 * Abstract base for boxes whose output descriptor determines their inputs; it marks them as
 * neither real engines nor memory writers and forces subclasses to implement calcInputs.
 */
package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

public abstract class OutAffectInputsTdb extends TdBox {
    public static final String inPort = "input";
    public static final String outPort = "output";

    public OutAffectInputsTdb(String tag) {
        super(tag);
        this.setRealEngine(false);
        this.setMemWrEngine(false);
        this.setOutputAffectInputs(true);
    }

    public OutAffectInputsTdb(OutAffectInputsTdb other) {super(other);}

    @Override
    public abstract void calcInputs();

}
