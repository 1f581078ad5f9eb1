/*
 * Extends the size-constraint contract with slicing. An implementer lists its sliceable dims and
 * names the main port with its descriptor or shape to slice by. It then derives each input's slice
 * params for one dim from the slice params already chosen per dim.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.SliceParams;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.List;
import java.util.Map;

public interface DSizeConstrainSliceInterface extends DSizeConstrainInterface {

    // return list of sliceable dims
    List<Integer> getListOfSliceableDims();

    Tuple2<String, DTensorDesc> getMainTupleToSliceBy();

    Tuple2<String, List<Integer>> getMainShapeToSliceBy();

    List<SliceParams> getInputSliceSizeInRelationToMainShape(String portName, List<Integer> inShape,
                                                             Map<Integer, List<SliceParams>> sliceParamsByDim, int dim);

}
