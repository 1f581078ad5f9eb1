/*
 * Passes a tensor description through unchanged. The output port always gets a new descriptor
 * built from the input port's descriptor, and a boolean "hard" parameter travels with the box. The
 * box is marked as having no real engine operation. toTdbox converts it to a PlaceHolderTdb that
 * carries the same ports and params.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.etdmodel.boxes.PlaceHolderTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DTensorDesc;

public class PlaceHolderBox extends DBox1In1Out {

    /**
     * Parameter key for the hard flag. The three-argument constructor has a parameter with the
     * same name, so it must write PlaceHolderBox.hard to reach this key.
     */
    private static String hard = "hard";

    //constructor for graph with no real engine operation
    public PlaceHolderBox(String tag) {  //  constructor for templates
        super(tag);
        this.realEngine = false;
        this.setInPort(this.getInPortName(), new DTensorDesc());
        this.setOutPort(this.getOutPortName(), new DTensorDesc());
        // Defaults the flag to false, so isHard has a value even for boxes built from a tag alone.
        this.setParamData(PlaceHolderBox.hard,false);
    }

    //constructor for template with both in and out
    public PlaceHolderBox(String tag, DTensorDesc in) {
        // The tag constructor installs empty descriptors first; the real input then replaces the
        // empty one, and the output is recomputed from it.
        this(tag);
        this.setInPort(this.getInPortName(), in);
        calcOutDesc();
    }

    //constructor for template with both in and out
    public PlaceHolderBox(String tag, DTensorDesc in,boolean hard) {
        this(tag);
        this.setInPort(this.getInPortName(), in);
        this.setParamData(PlaceHolderBox.hard,hard);
        calcOutDesc();
    }

    public boolean isHard(){
        return getParamData(hard).getBoolean();
    }
    //copy constructor
    public PlaceHolderBox(PlaceHolderBox a) {
        super(a);
    }

    @Override
    public PlaceHolderBox copy() {
        return new PlaceHolderBox(this);
    }

    @Override
    public void calcOutDesc() {
        // The output mirrors the input, so this must run again whenever the input descriptor
        // changes.
        this.setOutPort(this.getOutPortName(), new DTensorDesc(this.getPortData(this.getInPortName())));
    }

    @Override
    public TdBox toTdbox() {
        TdBox tdBox = super.toTdbox();
        PlaceHolderTdb tdb = new PlaceHolderTdb(tdBox.getTag());
        //copy the common properties
        tdb.setAllPortsAndParams(tdBox);
        return tdb;
    }
}
