/*
 * Holds a constant tensor: an output-only box whose descriptor and int data are given at
 * construction and which is converted to a ConstTdb carrying its ports and parameters.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.etdmodel.boxes.ConstTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DTensorDesc;

public class ConstBox extends DBox {

    public static String outPort = "out";
    private int[] data;

    public ConstBox(String tag, DTensorDesc tensorDesc, int[] data) {
        super(tag);
        setOutPort(outPort, tensorDesc);
        this.data = data;
        setDynamicSbFlag(false);// node is allocated in static SB
    }

    public ConstBox(ConstBox other) {
        super(other);
        // The copy shares the same data array instead of cloning it.
        this.data = other.data;
    }

    public int[] getData() {
        return data;
    }

    @Override
    public ConstBox copy() {
        return new ConstBox(this);
    }

    @Override
    public TdBox toTdbox(){
        TdBox tdBox = super.toTdbox();
        ConstTdb tdb = new ConstTdb(tdBox.getTag());
        tdb.setAllPortsAndParams(tdBox);
        return tdb;
    }
}
