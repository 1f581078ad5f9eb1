/*
 * Static helpers that plan how adjacent tensor dimensions are united into one: they pick the next
 * pair of dims to merge and keep index lists consistent afterwards. A pair qualifies only if its
 * dims are neighbours that appear together in one inner list of unitable dims. findDimsToSqueez
 * prefers a pair holding a size-1 dim, while findSmallestDimsToUnite and findMinDimsToUnite pick
 * the pair with the smallest size product, subject to SIMD-axis rules. Only the larger index of a
 * pair matters when it is applied, and a list of pairs is replayed in order, each pair using the
 * numbering left by the pairs before it.
 */
package dsp.etdmodel.newboxes.api;

import dsp.common.Shape;
import dsp.common.Tuple2;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;

public class DSizeConstrainsTools {

    /**
     * Applies each pair in list order by passing its larger index to Shape.uniteDimWithPrev on the
     * shape produced so far, so a later pair must use the numbering after the earlier unites; an
     * empty pair list returns a copy of originShape.
     */
    public static List<Integer> getShapeAfterUnitDims(List<Integer> originShape,
            List<Tuple2<Integer, Integer>> ListOfUnitedDims) {

        // Works on a copy, so the caller's list is left unchanged.
        List<Integer> newShape = new ArrayList<>(originShape);

        for (Tuple2<Integer, Integer> unitedDim : ListOfUnitedDims) {
            int biggerDim = unitedDim.first > unitedDim.second ? unitedDim.first : unitedDim.second;
            newShape = Shape.uniteDimWithPrev(new Shape(newShape), biggerDim).getDimSizes();
        }
        return newShape;

    }

    /*
    * Return map from old dim to corresponding dim after unit
    *  */
    public static List<Integer> getMapFromOldDimToNewDim(List<Integer> origshape, List<Tuple2<Integer, Integer>> dimsToUniteList) {
        // Starts as the identity map, one entry per original dim.
        List<Integer> mapFromOldDimToNewDim = new ArrayList<>();

        for (int i = 0; i<origshape.size(); i++) {
            mapFromOldDimToNewDim.add(i);
        }

        // After each pair, every entry at or above the larger index drops by one; for 4 dims and
        // pair (1,2) the map goes from [0,1,2,3] to [0,1,1,2], so old dims 1 and 2 both point to
        // new dim 1. Later pairs are compared against these shifted values.
        for (Tuple2<Integer, Integer> dimsToUnit : dimsToUniteList) {
            int biggerUniteDim = dimsToUnit.first > dimsToUnit.second ? dimsToUnit.first : dimsToUnit.second;

            for (int i = 0; i < mapFromOldDimToNewDim.size(); i++) {
                if (biggerUniteDim <= mapFromOldDimToNewDim.get(i)) {
                    mapFromOldDimToNewDim.set(i, mapFromOldDimToNewDim.get(i) - 1);
                }
            }
        }
        return mapFromOldDimToNewDim;
    }

    /**
     * Symmetric in dim1 and dim2; the shape argument does not affect the result.
     */
    public static boolean twoDimsAreUniteable(Shape inputShape, List<List<Integer>> listOfUnitableDimList, int dim1, int dim2) {
        // Only neighbours whose indices differ by exactly one can be united.
        if (dim1+1 != dim2 && dim2+1 != dim1) {
            return false;
        }
        // Both dims must sit in the same inner list; being in two different lists is not enough.
        for (List<Integer> unitableDimList: listOfUnitableDimList) {
            if (unitableDimList.contains(dim1) && unitableDimList.contains(dim2)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns the first qualifying neighbour pair, scanning from dim 0, where at least one dim has
     * size 1; the size-1 dim is returned first. For shape [4,1,8] with all dims in one list, i=0
     * checks pair (0,1) and returns (1,0).
     */
    public static Tuple2<Integer, Integer> findDimsToSqueez(Shape inputShape, List<List<Integer>> listOfUnitableDimList) {
        for (int i = 0; i < inputShape.getNumOfDim(); i++) {
            // When both dims have size 1 the current dim i is taken as the size-1 one.
            if (i != 0 && twoDimsAreUniteable(inputShape, listOfUnitableDimList, i, i - 1)
                    && (inputShape.getDimSizes(i) == 1 || inputShape.getDimSizes(i - 1) == 1)) {
                if (inputShape.getDimSizes(i) == 1) {
                    return new Tuple2(i, i - 1);
                } else {
                    return new Tuple2(i - 1, i);
                }
            }
            if (i != inputShape.getNumOfDim() - 1 && twoDimsAreUniteable(inputShape, listOfUnitableDimList, i, i + 1)
                    && (inputShape.getDimSizes(i) == 1 || inputShape.getDimSizes(i + 1) == 1)) {
                if (inputShape.getDimSizes(i) == 1) {
                    return new Tuple2(i, i + 1);
                } else {
                    return new Tuple2(i + 1, i);
                }
            }
        }
        // (-1,-1) signals that no squeezable pair exists.
        return new Tuple2(-1, -1);
    }

    /**
     * Uses the first SIMD axis of the descriptor, so at least one must exist. Each inner list is
     * filtered three ways: for SIMD axis 2 in 5 dims, [0,1,2,3] gives [2,3] from the axis
     * rightwards, [0,1] strictly left of it and [0,1,2] left including it.
     */
    public static Tuple2<Integer, Integer> findSmallestDimsToUnite(DTensorDesc desc, List<List<Integer>> listOfUnitableDimList) {

        List<Integer> inputShape = desc.getShape();
        int nofDims = inputShape.size();
        List<List<Integer>> rightToSimdAListWithSimdAxisOfUnitableDimList = new ArrayList<>();
        List<List<Integer>> leftToSimdAListWithoutSimdAxisOfUnitableDimList = new ArrayList<>();
        List<List<Integer>> leftToSimdAListWithSimdAxisOfUnitableDimList = new ArrayList<>();

        DSimdAxis simdAxis = desc.getLogicInfo().getSimdAxis().get(0);

        for (int listIdx = 0; listIdx < listOfUnitableDimList.size(); listIdx++) {
            List<Integer> curList = listOfUnitableDimList.get(listIdx);
            List<Integer> oneSortedListRightOfSimdWithSimdUnitableDimList = new ArrayList<>();

            // Find simd unitable dims right to simd axis
            for (int axis = simdAxis.axis; axis < nofDims; axis++) {
                if (curList.contains(axis)) {
                    oneSortedListRightOfSimdWithSimdUnitableDimList.add(axis);
                }
            }
            rightToSimdAListWithSimdAxisOfUnitableDimList.add(oneSortedListRightOfSimdWithSimdUnitableDimList);

            // Find unitable dims left to simd axis
            List<Integer> oneSortedListLeftOfUnitableDimList = new ArrayList<>();
            for (int axis = 0; axis < simdAxis.axis; axis++) {
                if (curList.contains(axis)) {
                    oneSortedListLeftOfUnitableDimList.add(axis);
                }
            }
            leftToSimdAListWithoutSimdAxisOfUnitableDimList.add(oneSortedListLeftOfUnitableDimList);

            // Find simd unitable dims left to simd axis
            List<Integer> oneSortedListLeftOfSimdWithSimdUnitableDimList = new ArrayList<>();
            for (int axis = 0; axis <= simdAxis.axis; axis++) {
                if (curList.contains(axis)) {
                    oneSortedListLeftOfSimdWithSimdUnitableDimList.add(axis);
                }
            }
            leftToSimdAListWithSimdAxisOfUnitableDimList.add(oneSortedListLeftOfSimdWithSimdUnitableDimList);
        }

        // Without holes on the SIMD axis the filtered lists are not used and the search runs over
        // the full lists.
        if (!simdAxis.isHolesExist()) {
            return findMinDimsToUnite(desc, listOfUnitableDimList);
        }

        // With holes, pairs from the axis rightwards win first, then pairs fully left of it, then
        // left pairs that include the axis.
        Tuple2<Integer, Integer> minSizeIndicesRightWithSimd = findMinDimsToUnite(desc, rightToSimdAListWithSimdAxisOfUnitableDimList);
        Tuple2<Integer, Integer> minSizeIndicesLeftWithoutSimd = findMinDimsToUnite(desc, leftToSimdAListWithoutSimdAxisOfUnitableDimList);
        Tuple2<Integer, Integer> minSizeIndicesLeftWithSimd = findMinDimsToUnite(desc, leftToSimdAListWithSimdAxisOfUnitableDimList);

        // Find first not none one
        if (minSizeIndicesRightWithSimd.first != -1 && minSizeIndicesRightWithSimd.second != -1) {
            return minSizeIndicesRightWithSimd;
        } else if (minSizeIndicesLeftWithoutSimd.first != -1 && minSizeIndicesLeftWithoutSimd.second != -1) {
            return minSizeIndicesLeftWithoutSimd;
        } else {
            // Returned even when it is (-1,-1), so the caller sees (-1,-1) when no group has a
            // pair.
            return minSizeIndicesLeftWithSimd;
        }
    }


    /**
     * Scans every neighbour pair that twoDimsAreUniteable accepts and keeps the one with the
     * smallest product of sizes; for shape [3,4,2] with all dims unitable, (0,1) gives 12 and
     * (1,2) gives 8, so (1,2) is returned.
     */
    public static Tuple2<Integer, Integer> findMinDimsToUnite(DTensorDesc desc, List<List<Integer>> listOfUnitableDimList) {

        List<Integer> inputShape = desc.getShape();
        int nofDims = inputShape.size();
        int minDim1 = -1;
        int minDim2 = -1;
        // Stays at MAX_VALUE until a pair is accepted, so (-1,-1) comes back when none is.
        int minSize = Integer.MAX_VALUE;

        // Each pair is checked twice, once from each side, with the same rules; because a tie does
        // not replace the current best, the lower-first orientation found first is the one kept.
        for (int i = 0; i < nofDims; i++) {
            // Check prev axis
            if (i != 0 && twoDimsAreUniteable(new Shape(inputShape), listOfUnitableDimList, i, i - 1)) {

                // Check the right axis of the pair when it is simd
                boolean simdAxisIsRightAndAllowedToUnite = true;
                if (desc.getLogicInfo().isAxisSimd(i)) {
                    DSimdAxis dSimdAxis = desc.getLogicInfo().getSimdAxis(i);
                    // A holed SIMD axis on the higher side blocks the pair when nonFullVecLen is
                    // not 1 and the lower dim is larger than 1.
                    if (dSimdAxis.isHolesExist() && dSimdAxis.nonFullVecLen != 1 && inputShape.get(i-1) > 1) {
                        simdAxisIsRightAndAllowedToUnite = false;
                    }
                }

                // Check the left axis of the pair when it is simd
                boolean simdAxisIsLeftAndAllowedToUnite = true;
                if (desc.getLogicInfo().isAxisSimd(i-1)) {
                    DSimdAxis dSimdAxis = desc.getLogicInfo().getSimdAxis(i - 1);
                    // A holed SIMD axis on the lower side blocks the pair under the same terms,
                    // unless nonFullVecOffset equals nonFullVecInc minus one.
                    if (dSimdAxis.isHolesExist() &&
                            dSimdAxis.nonFullVecLen != 1 &&
                            dSimdAxis.nonFullVecOffset != dSimdAxis.nonFullVecInc-1 &&
                            inputShape.get(i-1) > 1) {
                        simdAxisIsLeftAndAllowedToUnite = false;
                    }
                }

                // The size the united dim would have; the smallest one is preferred.
                int currMinsize = inputShape.get(i) * inputShape.get(i - 1);

                if (simdAxisIsRightAndAllowedToUnite && simdAxisIsLeftAndAllowedToUnite && currMinsize < minSize) {
                    minDim1 = i;
                    minDim2 = i - 1;
                    minSize = currMinsize;
                }
            }
            // Check next axis
            if (i != nofDims - 1 && twoDimsAreUniteable(new Shape(inputShape), listOfUnitableDimList, i, i + 1)) {

                // Check the right axis of the pair when it is simd
                boolean simdAxisIsRightAndAllowedToUnite = true;
                if (desc.getLogicInfo().isAxisSimd(i + 1)) {
                    DSimdAxis dSimdAxis = desc.getLogicInfo().getSimdAxis(i + 1);
                    if (dSimdAxis.isHolesExist() && dSimdAxis.nonFullVecLen != 1 && inputShape.get(i) > 1) {
                        simdAxisIsRightAndAllowedToUnite = false;
                    }
                }

                // Check the left axis of the pair when it is simd
                boolean simdAxisIsLeftAndAllowedToUnite = true;
                if (desc.getLogicInfo().isAxisSimd(i)) {
                    DSimdAxis dSimdAxis = desc.getLogicInfo().getSimdAxis(i);
                    if (dSimdAxis.isHolesExist() &&
                            dSimdAxis.nonFullVecLen != 1 &&
                            dSimdAxis.nonFullVecOffset != dSimdAxis.nonFullVecInc-1 &&
                            inputShape.get(i) > 1) {
                        simdAxisIsLeftAndAllowedToUnite = false;
                    }
                }

                // Same product as the prev-axis case, seen from the lower dim.
                int currMinsize = inputShape.get(i) * inputShape.get(i + 1);
                if (simdAxisIsRightAndAllowedToUnite && simdAxisIsLeftAndAllowedToUnite && currMinsize < minSize) {
                    minDim1 = i;
                    minDim2 = i + 1;
                    minSize = currMinsize;
                }
            }
        }
        // Either (-1,-1) or the lower dim followed by the higher one.
        return new Tuple2(minDim1, minDim2);
    }

    /**
     * Builds new lists and leaves the inputs unchanged. In each copy, indices above the larger
     * united index drop by one and the larger index itself is removed: for pair (1,2), [1,2,3]
     * becomes [1,2,2] and then [1,2].
     */
    public static List<List<Integer>> updatelistOfUnitableDimListAfterUnite(List<List<Integer>> listOfUnitableDimList, Tuple2<Integer, Integer> dimsToUnit) {
        List<List<Integer>> newListOfUnitableDimList = new ArrayList<>();
        // Only the larger index disappears after a unite; the smaller one keeps its number.
        int biggerUniteDim = dimsToUnit.first > dimsToUnit.second ? dimsToUnit.first : dimsToUnit.second;

        for (List<Integer> listOfUnitableDim : listOfUnitableDimList) {
            List<Integer> newlistOfUnitableDim = new ArrayList<>(listOfUnitableDim);

            for (int i = 0; i < listOfUnitableDim.size(); i++) {
                // Positions in the copy match positions in the original, so reading from the
                // original stays valid while the copy is shifted.
                if (listOfUnitableDim.get(i) > biggerUniteDim) {
                    newlistOfUnitableDim.set(i, listOfUnitableDim.get(i) - 1);
                }
            }
            // indexOf yields a position, so remove(int) deletes by position, not by value. The
            // merged index is removed wherever it sits in the list.
            if (listOfUnitableDim.indexOf(biggerUniteDim) >= 0) {
                newlistOfUnitableDim.remove(listOfUnitableDim.indexOf(biggerUniteDim));
            }
            newListOfUnitableDimList.add(newlistOfUnitableDim);
        }
        return  newListOfUnitableDimList;
    }

    /**
     * Same renumbering for a single list of sliceable dims: for pair (2,3), [0,2,4] becomes
     * [0,2,3] and nothing is removed because 3 was not in the list.
     */
    public static List<Integer> updatelistOfSliceableDimListAfterUnite(List<Integer> listOfSliceableDimList, Tuple2<Integer, Integer> dimsToUnit) {
        List<Integer> newListOfSliceableDimList = new ArrayList<>(listOfSliceableDimList);
        int biggerUniteDim = dimsToUnit.first > dimsToUnit.second ? dimsToUnit.first : dimsToUnit.second;

        for (int i = 0; i < listOfSliceableDimList.size(); i++) {
            if (listOfSliceableDimList.get(i) > biggerUniteDim) {
                newListOfSliceableDimList.set(i, listOfSliceableDimList.get(i) - 1);
            }
        }
        // Removes by position, and only the first occurrence of the larger index.
        if (listOfSliceableDimList.indexOf(biggerUniteDim) >= 0) {
            newListOfSliceableDimList.remove(listOfSliceableDimList.indexOf(biggerUniteDim));
        }
        return  newListOfSliceableDimList;
    }
}
