/*
 * Reinterprets one tensor with a new shape over the same memory, so it is marked as neither a real
 * engine nor a memory writer. Going forward, calcOutputDescriptor checks that the input is laid
 * out contiguously, gives the output the input's base addresses, and rebuilds packed increments
 * from the output's dimension sizes. Going back, calcInputs copies the output's bases onto the
 * input and rebuilds the input increments from the input's own sizes. In each direction the
 * unsigned mantissa flag is passed along only when it is true.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;
import dsp.etdmodel.general.TdBox;

import java.util.ArrayList;
import java.util.List;

public class ReshapeTdb extends TdBox {
	public static String outShapeParam = "outShape";
    public static final String inPort = "input";
    public static final String outPort = "output";

	public ReshapeTdb(String tag)
	{
		super(tag);
		// The output shares the input's base address, so the box neither computes nor writes
		// memory.
		this.setRealEngine(false);
		this.setMemWrEngine(false);
	}

	public ReshapeTdb(String tag, EtensorDescriptor input, EtensorDescriptor output)
	{
		this(tag);
		this.setInPort(inPort, input);
		this.setOutPort(outPort, output);
		this.applyConstraints();
		this.calcOutputDescriptor();
	}

	public ReshapeTdb(ReshapeTdb source)
	{
		super(source);
	}

	@Override
	public ReshapeTdb copy()
	{
		return new ReshapeTdb(this);
	}

	// overide
	@Override
	public void calcOutputDescriptor()
	{
	    EtensorDescriptor inDescriptor = this.getPortData(inPort);
		TensorDescriptor mantIn = inDescriptor.getMant();
		TensorDescriptor mantOut = this.getPortData(outPort).getMant();
		TensorDescriptor expOut = this.getPortData(outPort).getExp();
		// Without an input base there is nothing to alias, so the output is left as it is and
		// outShape is not recorded.
		if (mantIn.getBase() == null)
		{
			return;
		}
		int nofDimIn = mantIn.getShape().getNumOfDim();
		int nofDimOut = mantOut.getShape().getNumOfDim();
		for (int inDimIdx = 1; inDimIdx < nofDimIn; inDimIdx++)
		{
			int curMemInc = mantIn.getDimInc(inDimIdx);
			int prevMemInc = mantIn.getDimInc(inDimIdx - 1);
			int curDimSize = mantIn.getDimSize(inDimIdx);
			int prevDimSize = mantIn.getDimSize(inDimIdx - 1);
			// Contiguous means each increment equals the previous increment times the previous
			// size: a shape of [4,3,2] with increments [1,4,12] passes, and [1,4,13] fails at
			// dimension 2. A last dimension of size 1 is excused because its increment is never
			// stepped.
			boolean cndValidInc = (curMemInc == prevMemInc * prevDimSize);
			boolean cndValidIncLastDim = (inDimIdx == nofDimIn - 1 && curDimSize == 1);
			cndValidInc = cndValidInc || cndValidIncLastDim;
			TestOptions.getInstance().assertion(cndValidInc, "memInc of input descriptor is not continous - can't reshape tag=" + this.tag);
		}
		// calc new memInc & set outShape
		int basicIncMant = mantIn.getDimInc(0);
		int basicIncExp = inDescriptor.getExp().getDimInc(0);
		List<Integer> outMemIncMant = new ArrayList<Integer>();
		List<Integer> outMemIncExp = new ArrayList<Integer>();
		outMemIncMant.add(basicIncMant);
		outMemIncExp.add(basicIncExp);
		int prevMantMemInc = basicIncMant;
		int prevExpMemInc = basicIncExp;
		for (int outDimIdx = 1; outDimIdx < nofDimOut; outDimIdx++) {
			int prevMantDimSize = mantOut.getDimSize(outDimIdx - 1);
			// Packed output increments start from the input's dimension-0 increment: an input
			// increment of 1 with an output shape of [6,4] gives [1,6]. Exponent increments use
			// the exponent's own sizes.
			Integer curMantMemInc = prevMantMemInc * prevMantDimSize;
			outMemIncMant.add(curMantMemInc);
			prevMantMemInc = curMantMemInc;
			int prevExpDimSize = expOut.getDimSize(outDimIdx - 1);
			Integer curExpMemInc = prevExpMemInc * prevExpDimSize;
			outMemIncExp.add(curExpMemInc);
			prevExpMemInc = curExpMemInc;
		}
		if (inDescriptor.getMant().getBase() != null)
		{
		    this.getPortData(outPort).getMant().setBase(inDescriptor.getMant().getBase());
		    this.getPortData(outPort).getExp().setBase(inDescriptor.getExp().getBase());
		    this.getPortData(outPort).getMant().setMeminc(outMemIncMant);
		    this.getPortData(outPort).getExp().setMeminc(outMemIncExp);
		}
		if (inDescriptor.getMant().getUnsigned()) {
			this.getPortData(outPort).getMant().setUnsigned(true);
		}
		// Records the output mantissa's sizes as outShape, which getOutShape later returns.
		this.setParamData(outShapeParam, mantOut.getShape().getDimSizes());
	}

	// overide
	@Override
	public void calcInputs()
	{
		TensorDescriptor mantOut = this.getPortData(outPort).getMant();
		TensorDescriptor expOut = this.getPortData(outPort).getExp();
		TensorDescriptor mantIn = this.getPortData(inPort).getMant();
		TensorDescriptor expIn = this.getPortData(inPort).getExp();
		// Each base is copied only when the output has one, so an unset output base leaves the
		// input's base alone.
		if (mantOut.getBase() != null)
		    mantIn.setBase(mantOut.getBase());
		if (expOut.getBase() != null)
		    expIn.setBase(expOut.getBase());
		int nofDimIn = mantIn.getNofDim();
		int basicIncMant = mantOut.getDimInc(0);
		int basicIncExp = expOut.getDimInc(0);
		List<Integer> inMemIncMant = new ArrayList<Integer>();
		List<Integer> inMemIncExp = new ArrayList<Integer>();
		inMemIncMant.add(basicIncMant);
		inMemIncExp.add(basicIncExp);
		int prevMantMemInc = basicIncMant;
		int prevExpMemInc = basicIncExp;
		// Input increments are built from the output's dimension-0 increment and the input's
		// sizes, with no contiguity check on this path.
		for (int inDimIdx = 1; inDimIdx < nofDimIn; inDimIdx++) {
			int prevMantDimSize = mantIn.getDimSize(inDimIdx - 1);
			Integer curMantMemInc = prevMantMemInc * prevMantDimSize;
			inMemIncMant.add(curMantMemInc);
			prevMantMemInc = curMantMemInc;
			int prevExpDimSize = expIn.getDimSize(inDimIdx - 1);
			Integer curExpMemInc = prevExpMemInc * prevExpDimSize;
			inMemIncExp.add(curExpMemInc);
			prevExpMemInc = curExpMemInc;
		}
		mantIn.setMeminc(inMemIncMant);
		expIn.setMeminc(inMemIncExp);
        if (mantOut.getUnsigned()) {
            mantIn.setUnsigned(true);
        }
	}

	public List<Integer> getOutShape() {
		return this.getParamData(outShapeParam).getIntList();
	}

    public void setOutShape(List<Integer> outShape) {
		setParamData(outShapeParam, outShape);
	}
}
