/*
 * Describes one comparison rule: a compare type plus the single threshold that type uses. For
 * LSB_MAX it can also hold value ranges, each with its own maximum bit error. The constructors put
 * the threshold into the one field that matches the type and leave the other thresholds at 0.0.
 * getThresholdByCompareType reads it back with the same switch. getMaxErrorInBitsForValue picks
 * the bit-error limit for a given value and works only for LSB_MAX.
 */
package dsp.etdmodel.layersinfo;

import java.util.ArrayList;
import java.util.List;

public class CompareDetails {
    
    public enum CompareType {
        LSB_MAX,
        NMS,
        COSINE_SIMILARITY,
        NORM_RATIO
    }
    
    /**
     * Bounds are inclusive on both ends, as tested in getMaxErrorInBitsForValue.
     */
    public static class MaxErrorInBitsSpecialRange {
        final double min;
        final double max;
        final double maxError;

        public MaxErrorInBitsSpecialRange(double min, double max, double maxError) {
            this.min = min;
            this.max = max;
            this.maxError = maxError;
        }
        
        @Override
        public String toString() {
            return "([" + min + ", " + max + "], maxError = " + maxError + ")";
        }
    }

    private CompareType compareType;
    private double maxErrorInBitsThreshold;
    private List<MaxErrorInBitsSpecialRange> maxErrorInBitsSpecialRanges = new ArrayList<>();
    private double coSimThreshold;
    private double normRatioThreshold;
    private double nmsThreshold;

    /**
     * The special-range list stays empty here, so getMaxErrorInBitsForValue with LSB_MAX always
     * falls back to this threshold.
     */
    public CompareDetails(CompareType compareType, double threhsold) {
        this.compareType = compareType;
        switch (compareType) {
            case LSB_MAX: this.maxErrorInBitsThreshold = threhsold; break;            
            case COSINE_SIMILARITY:  this.coSimThreshold = threhsold; break;
            case NORM_RATIO: this.normRatioThreshold = threhsold; break;
            case NMS: this.nmsThreshold = threhsold; break;
        }
    }

    /**
     * The caller's range list is stored as the same object, not copied, so later changes to it
     * change this rule.
     */
    public CompareDetails(CompareType compareType, double threhsold, List<MaxErrorInBitsSpecialRange> ranges) {
        if (compareType!= CompareType.LSB_MAX) {
            throw new IllegalArgumentException("Compare type " + compareType + " received; " + CompareType.LSB_MAX + " expected");
        }
        this.compareType = CompareType.LSB_MAX;
        this.maxErrorInBitsThreshold = threhsold;
        this.maxErrorInBitsSpecialRanges = ranges;
    }

    public CompareType getCompareType() {
        return compareType;
    }

    public double getMaxErrorInBitsThreshold() {
        return maxErrorInBitsThreshold;
    }

    public double getCoSimThreshold() {
        return coSimThreshold;
    }

    public double getNormRatioThreshold() {
        return normRatioThreshold;
    }

    public double getNMSThreshold() {
        return nmsThreshold;
    }
    
    public List<MaxErrorInBitsSpecialRange> getMaxErrorInBitsSpecialRanges() {
        return maxErrorInBitsSpecialRanges;
    }

    /**
     * The value is checked against every range. If several ranges overlap, the largest maxError
     * among them wins. Only when no range matches is the general threshold used. A match wins even
     * when its error is below the general threshold. Example: ranges [0,1]→2 and [0.5,3]→4 give 4
     * for value 0.8, 2 for value 0.2, and the general threshold for value 5.
     */
    public double getMaxErrorInBitsForValue(double value) {
        if (compareType != CompareType.LSB_MAX) {
            throw new UnsupportedOperationException("getMaxErrorInBitsForValue method called for " + compareType + " compare type; " + CompareType.LSB_MAX + " expected");
        }
        boolean rangeMatched = false;
        double valueSpecificError = 0;
        for(MaxErrorInBitsSpecialRange range : maxErrorInBitsSpecialRanges) {
            if (range.min <= value && value <= range.max) {
                if (!rangeMatched) {
                    rangeMatched = true;
                    valueSpecificError = range.maxError;
                } else {
                    if (range.maxError > valueSpecificError) {
                        valueSpecificError = range.maxError;
                    }
                }
            }
        }
        return rangeMatched ? valueSpecificError : this.maxErrorInBitsThreshold;
    }
    
     public double getThresholdByCompareType() {
        switch (compareType) {
            case LSB_MAX: return getMaxErrorInBitsThreshold();
            case COSINE_SIMILARITY: return getCoSimThreshold();
            case NORM_RATIO: return getNormRatioThreshold();
            case NMS: return getNMSThreshold();
            // Reached only if CompareType has a constant that is not listed in this switch.
            default: throw new IncompatibleClassChangeError();
        }
    }
}
