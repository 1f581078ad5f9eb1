/*
 * Holds the shape that results from uniting dims together with the list of united pairs. The
 * list-based constructor computes the shape by applying each pair's larger index to
 * Shape.uniteDimWithPrev in order, each step on the previous result; with no pairs the shape is
 * built from oldShape unchanged.
 */
package dsp.etdmodel.newboxes.api;

import dsp.common.Shape;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.List;

public class NewShapeParams {
    public Shape newShape;
    public List<Tuple2<Integer, Integer>> dimsToUniteList;

    public NewShapeParams(Shape newShape, List<Tuple2<Integer, Integer>> dimsToUniteList) {
        this.newShape = newShape;
        this.dimsToUniteList = dimsToUniteList;
    }

    public NewShapeParams(List<Integer> oldShape, List<Tuple2<Integer, Integer>> dimsToUniteList) {
        Shape newShape = new Shape(oldShape);
        Shape prevShape = new Shape(oldShape);
        for (Tuple2<Integer, Integer> dimsToUnite : dimsToUniteList)
        {
            if (dimsToUnite.first > dimsToUnite.second) {
                newShape = Shape.uniteDimWithPrev(new Shape(prevShape), dimsToUnite.first);
            } else {
                newShape = Shape.uniteDimWithPrev(new Shape(prevShape), dimsToUnite.second);
            }
            prevShape = newShape;
        }
        this.newShape = newShape;
        this.dimsToUniteList = dimsToUniteList;
    }

    /**
     * The pair list is copied into a new ArrayList, but the Tuple2 entries are shared with the
     * source.
     */
    public NewShapeParams(NewShapeParams newShapeParams) {
        this.newShape = new Shape(newShapeParams.newShape);
        this.dimsToUniteList = new ArrayList<>(newShapeParams.dimsToUniteList);
    }
}
