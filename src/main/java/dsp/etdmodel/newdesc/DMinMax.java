/*
 * Holds a real-valued range and derives an exponent from its larger magnitude. Equality is exact
 * per field.
 */
package dsp.etdmodel.newdesc;

import dsp.common.Calc;

import java.util.Objects;

public class DMinMax {
    public double min;
    public double max;

    public DMinMax(double min, double max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Uses the larger of |min| and max, with max not made absolute. For example, min -10 and max 3
     * uses 10. The int cast truncates toward zero.
     */
    public int getExp() {
        return (int) Calc.log2(Math.max(Math.abs(min), max));
    }

    @Override
    public String toString() {
        return "DMinMax{" +
                "min=" + min +
                ", max=" + max +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DMinMax dMinMax = (DMinMax) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which keeps
        // this method consistent with hashCode.
        return Double.compare(dMinMax.min, min) == 0 &&
                Double.compare(dMinMax.max, max) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(min, max);
    }
}
