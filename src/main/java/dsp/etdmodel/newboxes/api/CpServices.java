package dsp.etdmodel.newboxes.api;

import java.util.ArrayList;
import java.util.List;

public class CpServices {

	/**
	 * Types 1, 2 and 3 keep the low 16, 8 and 4 bits. Any other type returns mask unchanged, since
	 * 0xffffffff covers all 32 bits of an int. A null interleaverType throws on unboxing.
	 */
	public static int maskBasedInterType(Integer mask, Integer interleaverType) {
		switch (interleaverType) {
		case 1:
			return mask & 0xffff;
		case 2:
			return mask & 0xff;
		case 3:
			return mask & 0xf;
		}
		return mask & 0xffffffff;
	}

	public static Integer roundUp(Integer in, Integer x) {
		// Example: in = 10, x = 4 gives ceil(2.5) = 3, so the result is 12. x = 0 yields 0.
		return (int) Math.ceil((double) in / (double) x) * x;
	}

	// Utility function: move the element at index oldInd to index newInd.
	// for example: in = [10,30,20,5], newInd = 0, oldInd = 2 =>
	// out = [20,10,30,5].
	public static List<Integer> reorderList(List<Integer> in, int newInd, int oldInd) {
		List<Integer> out = new ArrayList<>(in);
		int val = out.get(oldInd);
		// With an int argument this removes by position, not by value. newInd then indexes into
		// the shortened list.
		out.remove(oldInd);
		out.add(newInd, val);
		return out;
	}

	// Utility function: every value smaller than the value at index is
	// increased by one, then the value at index is replaced with val.
	// for example: in = [30,20,5], index = 1, val = 0 => out = [30,0,6].
	public static List<Integer> replaceIndUniqueList(List<Integer> in, int index, int val) {
		List<Integer> out = new ArrayList<>();

		// Read before the loop so that only values strictly below the original value are bumped.
		int valOld = in.get(index);
		for (int k = 0; k < in.size(); k++) {
			if (in.get(k) < valOld)
				out.add(k, in.get(k) + 1);
			else
				out.add(k, in.get(k));
		}

		out.set(index, val);
		return out;
	}

	// Utility function: every value not smaller than val is increased by one,
	// then val is inserted at index. for example: in = [30,20,5], index = 2,
	// val = 20 => out = [31,21,20,5].
	public static List<Integer> increaseIndList(List<Integer> in, int index, int val) {
		List<Integer> out = new ArrayList<>();

		for (int k = 0; k < in.size(); k++) {
			if (in.get(k) < val)
				out.add(k, in.get(k));
			else
				out.add(k, in.get(k) + 1);
		}

		// Inserted after the shift so that val itself is not bumped. index may equal in.size().
		out.add(index, val);

		return out;
	}

	/* Utility function: reorder the list by a permutation of its indices,
	out[i] = in[permute[i]]. for example: in = [30,20,5], permute =
	[0,2,1] => out = [30, 5, 20] */
	public static List<Integer> permuteList(List<Integer> in, List<Integer> permute) {
		List<Integer> out = new ArrayList<>();
		int indx = 0;
		while (indx < in.size()) {
			// permute needs at least in.size() entries.
			out.add(indx, in.get(permute.get(indx)));
			indx++;
		}
		return out;
	}

	// Utility function: invert the order of the permutation as defined above
	public static List<Integer> invPermuteList(List<Integer> in, List<Integer> permute) {
		List<Integer> out = new ArrayList<>();
		int indx = 0;
		while (indx < in.size()) {
			// The inverse of permuteList: in = [30,5,20], permute = [0,2,1] gives [30,20,5]. If an
			// index is absent from permute, indexOf returns -1 and get throws.
			out.add(indx, in.get(permute.indexOf(indx)));
			indx++;
		}
		return out;
	}

}
