/*
 * Holds a given tensor descriptor on a single input port named "in" and sets no output port.
 * toTdbox converts the box to a DataHolderTdb that carries the same ports and params.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.etdmodel.boxes.DataHolderTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DTensorDesc;

public class DataHolderBox extends DBox {
    public static String inPort = "in";

    public DataHolderBox(String tag, DTensorDesc tensorDesc) {
        super(tag);
        setInPort(inPort, tensorDesc);
    }

    public DataHolderBox(DataHolderBox box) {
        // Unlike the other constructor, this one does not set the input port itself.
        super(box);
    }

    @Override
    public DataHolderBox copy() {
        return new DataHolderBox(this);
    }

    @Override
    public TdBox toTdbox() {
        TdBox tdBox = super.toTdbox();
        DataHolderTdb tdb = new DataHolderTdb(tdBox.getTag());

        tdb.setAllPortsAndParams(tdBox);

        return tdb;
    }

}
