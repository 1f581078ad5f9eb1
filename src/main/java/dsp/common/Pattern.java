package dsp.common;

import java.util.ArrayList;
import java.util.List;

/**
 * One axis of an index walk: the indices startIdx, startIdx+inc, ..., startIdx+inc*(length-1).
 * A length of 0 means no index.
 */
public class Pattern {
    public int startIdx;
    public int inc;
    public int length;

    public Pattern(int startIdx, int inc, int length) {
        this.startIdx = startIdx;
        this.inc = inc;
        this.length = length;
    }

    /**
     * One pattern per axis k, built from startIdx[k], inc[k] and length[k], in axis order.
     */
    public static List<Pattern> getPatternList(List<Integer> startIdx, List<Integer> inc, List<Integer> length) {
        List<Pattern> patternList = new ArrayList<>();
        for (int dimIdx = 0; dimIdx < startIdx.size(); dimIdx++) {
            patternList.add(new Pattern(startIdx.get(dimIdx), inc.get(dimIdx), length.get(dimIdx)));
        }
        return patternList;
    }
}
