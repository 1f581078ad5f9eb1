package dsp.etdmodel.math;

import dsp.common.Calc;
import dsp.common.Etensor;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.tensorflp.TensorDescFlp;

import java.util.ArrayList;
import java.util.List;

public class Services {
	/**
	 * Compute the padding required such that num % divisor (with padding) equal
	 * 0
	 * 
	 * @param num
	 * @param divisor
	 * @return the number of elements to add to num
	 */
	public static int getPadRequired(int num, int divisor) {
		// Worked example: num = 10, divisor = 4 leaves 10 % 4 = 2, so the pad is 2 and 12 divides
		// evenly. A divisor of 0 throws ArithmeticException. A negative num gives a result above
		// divisor, since % keeps the sign of num: -3 with divisor 4 gives 7.
		return (num % divisor == 0) ? 0 : (divisor - (num % divisor));
	}

	/**
	 * 
	 * @param tensorDesc
	 *            a tensor descriptor
	 * @return the physical index of the simd axis
	 */
	public static int getPhySimdIndex(TensorDescFlp tensorDesc) {
		return logicIdxToPhyIdx(tensorDesc, tensorDesc.getSimdAxis());
	}

	/**
	 * 
	 * @param tensorDesc
	 *            a tensor descriptor
	 * @param idx
	 *            a logical index (-1 stands for the last axis)
	 * @return the physical index
	 */
	public static int logicIdxToPhyIdx(TensorDescFlp tensorDesc, int idx) {

		int idxInt;
		// Only -1 is treated as the last axis, e.g. a 4-axis shape gives axis 3. Other negative
		// values are looked up as they are.
		if (idx == -1) {
			idxInt = tensorDesc.getShape().size() - 1;

		} else
			idxInt = idx;
		// Returns -1 when the axis is not in the axis list.
		return tensorDesc.getAxisList().indexOf(idxInt);
	}

	/**
	 * 
	 * @param tensorDesc
	 *            tensor description
	 * @param idxList
	 *            a list of indices
	 * @return the list reordered by the axis list of the tensor description
	 */
	public static List<Integer> logicIndicesToPhyIndices(TensorDescFlp tensorDesc,
			List<Integer> idxList) {
		return Calc.reorder(idxList, tensorDesc.getAxisList());
	}

	/**
	 * Get a tensor as an Etensor with mantissa and exponent where the exponent
	 * is repeated along a given axes.
	 * 
	 * example: mantissa of size (WxH), exponent of size (Wx1) and repExpDim = 1
	 * => output is a mantissa of size WxH and exponent of size WxH
	 * 
	 * @param input
	 *            data to reshape
	 * @param repExpDim
	 *            dimension to repeat
	 * @return E tensor shape the exponent correctly accros the given axes
	 */
	public static Etensor repeatExp(Etensor input, int repExpDim) {
		Shape mantShape = input.getMant().getShape();
		Shape expInShape = input.getExp().getShape();
		// create an extended exp shape where the expRepDim have the same shape
		// as the mantissa
		List<Integer> expDims = new ArrayList<Integer>(input.getExp().getShape().getDimSizes());
		// Only axis repExpDim takes the mantissa size. The other exponent dimensions keep their
		// own sizes.
		expDims.set(repExpDim, mantShape.getDimSizes(repExpDim));
		Shape expOutShape = new Shape(expDims);

		// Repeat count per axis is output over input exponent size. For exp (W x 1) and mant (W x
		// H) this is (1 x H).
		Shape repShape = Shape.div(expOutShape, expInShape);
		Tensor outExp = Tensor.rep(input.getExp(), repShape);
		// The mantissa tensor is passed through as is. Only the exponent is replaced.
		Etensor outputEtensor = new Etensor(input.getMant(), outExp);
		return outputEtensor;

	}

}
