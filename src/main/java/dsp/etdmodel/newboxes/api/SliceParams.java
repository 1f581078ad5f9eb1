/*
 * Describes one slice of a dimension as a start offset, a step and a length, and splits a
 * dimension of dimSize elements into numOfSlices slices.
 */
package dsp.etdmodel.newboxes.api;

import java.util.ArrayList;
import java.util.List;

public class SliceParams {
    public int offset;
    public int inc;
    public int len;

     /**
      * Package-private; covers len elements starting at 0 with step 1.
      */
     SliceParams(int len) {
        this.offset = 0;
        this.inc = 1;
        this.len = len;
    }

    public SliceParams(int offset, int inc, int len) {
        this.offset = offset;
        this.inc = inc;
        this.len = len;
    }

    /**
     * Without startSliceFromZero the slices are consecutive and the last one takes the rest;
     * dimSize 10, 3 slices of 4 gives offsets 0, 4, 8 with lengths 4, 4, 2. With
     * startSliceFromZero every slice starts at 0 with length sliceSize, and numOfSlices 0 returns
     * an empty list.
     */
    public static List<SliceParams> getSliceParams(int dimSize, int numOfSlices, int sliceSize,
                                            boolean startSliceFromZero) {
        List<SliceParams> sliceParamsList = new ArrayList<>();

        for (int i = 0; i < numOfSlices; i++) {
            int startFrom = startSliceFromZero ? 0 : i * sliceSize;
            int sliceLength = sliceSize;
            if (i == numOfSlices-1 && !startSliceFromZero) {
                sliceLength = dimSize - (numOfSlices-1) * sliceSize;
            }

            sliceParamsList.add(new SliceParams(startFrom, 1, sliceLength));
        }
        return sliceParamsList;
    }
}
