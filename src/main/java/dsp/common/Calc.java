package dsp.common;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers for paths, integer vectors and base-2 exponents. Vectors follow the project
 * layout: axis 0 first, and axis 0 varies fastest.
 */
public class Calc {
    // Exact powers of two from 2^-64 to 2^64, mapped to their exponents.
    private static final Map<Double, Integer> log2Map = buildLog2Map();

    private static Map<Double, Integer> buildLog2Map() {
        Map<Double, Integer> map = new HashMap<>();
        for (int exp = -64; exp <= 64; exp++) {
            map.put(Math.scalb(1.0, exp), exp);
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * Joins path parts with the file separator, e.g. ("dir", "flnSingles", "net3") gives
     * dir/flnSingles/net3.
     */
    public static String fullfile(String... parts) {
        return Paths.get(parts[0], Arrays.copyOfRange(parts, 1, parts.length)).toString();
    }

    /**
     * Returns count values: start, start+step, start+2*step and so on. For example (2, -1, 3)
     * gives [2,1,0].
     */
    public static List<Integer> getSeries(int start, int step, int count) {
        List<Integer> series = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            series.add(start + i * step);
        }
        return series;
    }

    /**
     * Returns a new growable list holding n copies of value.
     */
    public static <T> List<T> getConstList(int n, T value) {
        List<T> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            list.add(value);
        }
        return list;
    }

    public static int[] getConstArray(int n, int value) {
        int[] arr = new int[n];
        Arrays.fill(arr, value);
        return arr;
    }

    /**
     * Product of all entries. An empty list gives 1.
     */
    public static int vecProduct(List<Integer> vec) {
        int product = 1;
        for (int val : vec) {
            product *= val;
        }
        return product;
    }

    public static int vecProduct(int[] vec) {
        int product = 1;
        for (int val : vec) {
            product *= val;
        }
        return product;
    }

    /**
     * Element-by-element sum, e.g. [4,6] + [2,2] = [6,8].
     */
    public static List<Integer> vecAdd(List<Integer> a, List<Integer> b) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < a.size(); i++) {
            out.add(a.get(i) + b.get(i));
        }
        return out;
    }

    public static List<Integer> vecSubtract(List<Integer> a, List<Integer> b) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < a.size(); i++) {
            out.add(a.get(i) - b.get(i));
        }
        return out;
    }

    /**
     * Element-by-element product, e.g. [1,8] * [2,2] = [2,16].
     */
    public static List<Integer> vecMul(List<Integer> a, List<Integer> b) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < a.size(); i++) {
            out.add(a.get(i) * b.get(i));
        }
        return out;
    }

    /**
     * Element-by-element integer division, e.g. [6,12] / [2,3] = [3,4].
     */
    public static List<Integer> vecDivide(List<Integer> a, List<Integer> b) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < a.size(); i++) {
            out.add(a.get(i) / b.get(i));
        }
        return out;
    }

    /**
     * Sum of a[i]*b[i], e.g. [1,1] . [1,8] = 9.
     */
    public static int dotProduct(List<Integer> a, List<Integer> b) {
        int sum = 0;
        for (int i = 0; i < a.size(); i++) {
            sum += a.get(i) * b.get(i);
        }
        return sum;
    }

    /**
     * True when every entry equals value. An empty list gives true.
     */
    public static boolean isAllEqualTo(List<Integer> list, int value) {
        for (int val : list) {
            if (val != value) {
                return false;
            }
        }
        return true;
    }

    /**
     * Integer quotient a / b, for divisions the caller knows to be exact. A remainder is dropped.
     */
    public static int trustedDiv(int a, int b) {
        return a / b;
    }

    public static int min(int a, int b) {
        return Math.min(a, b);
    }

    /**
     * Rounds x up to the next multiple of m, e.g. 80 with 32 gives 96.
     */
    public static int roundUp(int x, int m) {
        return (int) Math.ceil((double) x / (double) m) * m;
    }

    /**
     * Number of elements to add so that num divides by divisor, e.g. 20 with 8 gives 4.
     */
    public static int getPadRequired(int num, int divisor) {
        return (num % divisor == 0) ? 0 : (divisor - (num % divisor));
    }

    /**
     * Base-2 logarithm. Exact powers of two give exact integers, e.g. 0.25 gives -2.0.
     */
    public static double log2(double x) {
        // getExponent is exact; infinity and NaN report MAX_EXPONENT + 1 and take the log path.
        int exp = Math.getExponent(x);
        if (exp <= Double.MAX_EXPONENT && x == Math.scalb(1.0, exp)) {
            return exp;
        }
        return Math.log(x) / Math.log(2);
    }

    /**
     * Exact powers of two from 2^-64 to 2^64 mapped to their exponents. The map is shared and
     * cannot be changed.
     */
    public static Map<Double, Integer> getLog2Map() {
        return log2Map;
    }

    /**
     * Exponent of an ml value, log2 truncated toward zero like DMinMax.getExp. The inverse of
     * exp2ml.
     */
    public static int ml2Exp(double ml) {
        return (int) log2(ml);
    }

    /**
     * The ml value of an exponent: 2^exp.
     */
    public static double exp2ml(int exp) {
        return Math.scalb(1.0, exp);
    }

    /**
     * Returns out[i] = list[order[i]], e.g. [a,b,c] with order [2,0,1] gives [c,a,b].
     */
    public static List<Integer> reorder(List<Integer> list, List<Integer> order) {
        List<Integer> out = new ArrayList<>();
        for (int idx : order) {
            out.add(list.get(idx));
        }
        return out;
    }

    /**
     * Returns a followed by b, e.g. [8] and [4,3] give [8,4,3].
     */
    public static List<Integer> concatenateInt(List<Integer> a, List<Integer> b) {
        List<Integer> out = new ArrayList<>(a);
        out.addAll(b);
        return out;
    }

    public static List<Integer> arrayToList(int[] arr) {
        List<Integer> out = new ArrayList<>();
        for (int val : arr) {
            out.add(val);
        }
        return out;
    }
}
