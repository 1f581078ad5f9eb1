/*
 * Extends the size-constraint contract with the uniting of dimensions. An implementer lists which
 * dims can be united and gives the main shape or descriptor to unite by. It maps each input port's
 * dims or shape params onto a main unite, reports its maximum dim count, and updates its lists
 * once a unite is applied.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.NewShapeParams;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.List;

public interface DSizeConstrainShapeInterface extends DSizeConstrainInterface {

    // return list of unitable dims
    List<List<Integer>> getListOfUnitableDims();

    List<Integer> getMainShapeToUniteBy();

    DTensorDesc getMainDescToUniteBy();

    Tuple2<Integer, Integer> getInputsDimsToUniteInRelationToMainUnite(String port, Tuple2<Integer, Integer> inSplitter);

    NewShapeParams getInputsDimsToUniteInRelationToMainUnite(String portName, List<Integer> inputShape, NewShapeParams shapeParams);

    void updateListsAfterUnite(Tuple2<Integer, Integer> uniteIndication);

    int getMaxNumOfDim();

}
