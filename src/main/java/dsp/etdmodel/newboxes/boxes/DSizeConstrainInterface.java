/*
 * Exposes to size-constraint code a box's input and output shapes before slicing, its padding
 * flag, and the box itself.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.etdmodel.newboxes.api.DBox;

import java.util.List;

public interface DSizeConstrainInterface {

    List<Integer> getInputShapeBeforeSlices();

    List<Integer> getOutputShapeBeforeSlices();

    boolean getPadding();

    DBox getDBox();

}
