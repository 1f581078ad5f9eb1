/*
 * Terminal box with a single input port named "in"; it sets no output port. One constructor leaves
 * the input as an empty descriptor to be filled later, and the other takes the descriptor
 * directly. toTdbox converts the box to an EndTdb that carries the same ports and params.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.etdmodel.boxes.EndTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DTensorDesc;

public class EndBox extends DBox {

    public static String inPort = "in";

    public EndBox(String tag) {
        super(tag);
        setInPort(inPort, new DTensorDesc());
    }

    public EndBox(String tag, DTensorDesc tensorDesc) {
        super(tag);
        setInPort(inPort, tensorDesc);
    }

    public EndBox(EndBox box) {
        super(box);
    }

    @Override
    public EndBox copy() {
        return new EndBox(this);
    }

    @Override
    public TdBox toTdbox() {
        TdBox tdBox = super.toTdbox();
        EndTdb tdb = new EndTdb(tdBox.getTag());

        tdb.setAllPortsAndParams(tdBox);

        return tdb;
    }
}
