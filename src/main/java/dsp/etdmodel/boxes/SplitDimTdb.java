/*
 * Describes a box that splits one tensor dimension into two adjacent dimensions: a left one of a
 * given size, and a right one holding the rest of the original size. The split index and the left
 * size are kept both as fields and as box parameters through the setters. calcOutputDescriptor
 * works forward, building the output mantissa and exponent descriptors from the input with
 * splitDim. calcInputs works backward, filling an unset input base and its memory increments from
 * the output. Both only fill descriptors whose base is still null, so values already set are kept.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.general.TdBox;

import java.util.ArrayList;
import java.util.List;

public class SplitDimTdb extends TdBox{

	static public String inPort = "input";
	static public String outPort = "output";

	/**
	 * Index of the dimension being split; after the split it holds the left part, and index + 1
	 * holds the right part.
	 */
	private int dimIndex;
	/**
	 * Size of the left part; the right part gets the original size divided by this value.
	 */
	private int newDimSizeLeft;

	public int getnewDimSizeLeft() {
		return newDimSizeLeft;
	}
	public int getDimIndex() {
		return dimIndex;
	}

	/**
	 * Each setter writes the parameter map and the field together, so the getters and the stored
	 * parameters agree.
	 */
	public void setDimIndex(int dimIndex) {
		setParamData("dimIndex", new Param(dimIndex));
		this.dimIndex = dimIndex;
	}

	public void setnewDimSizeLeft(int newDimSizeLeft) {
		setParamData("newDimSizeLeft", new Param(newDimSizeLeft));
		this.newDimSizeLeft = newDimSizeLeft;
	}

	public SplitDimTdb(String tag, int dim, int newDimSizeLeft) {
		super(tag);
		setDimIndex(dim);
		setnewDimSizeLeft(newDimSizeLeft);
		setRealEngine(false);
		setMemWrEngine(false);
	}
	
	public SplitDimTdb(String tag, int dim, int newDimSizeLeft, EtensorDescriptor input, EtensorDescriptor output) {
		this(tag, dim, newDimSizeLeft);
		setInPort(inPort, input);
		setOutPort(outPort, output);
		// Runs only after both ports are set, because it reads the input descriptor and writes
		// into the output descriptor.
		calcOutputDescriptor();
	}
	public SplitDimTdb(SplitDimTdb other) {
		super(other);
		// These fields belong to this class, so they are set here from the other box's getters;
		// otherwise they would stay 0.
		setnewDimSizeLeft(other.getnewDimSizeLeft());
		setDimIndex(other.getDimIndex());
	}

	@Override
	public SplitDimTdb copy() {
		return new SplitDimTdb(this);
	}
	
	@Override
	public void calcOutputDescriptor(){
	    TensorDescriptor mantIn = getPortData(inPort).getMant();
	    TensorDescriptor expIn = getPortData(inPort).getExp();
    
	    // Unsigned is only ever propagated as true; a signed input leaves the output flag as it
	    // was.
	    if(mantIn.getUnsigned()){
	    	getPortData(outPort).getMant().setUnsigned(mantIn.getUnsigned());
	    }
	    if(mantIn.getBase() != null && getPortData(outPort).getMant().getBase() == null){
		    TensorDescriptor outputMant = splitDim(mantIn, dimIndex, newDimSizeLeft);
			getPortData(outPort).setMant(outputMant);
	    }
	    if(expIn.getBase() != null && getPortData(outPort).getExp().getBase() == null){
		    // The exponent is split with a left size of 1, so the whole original size moves to the
		    // right part: an exponent dimension of 12 becomes 1 and 12.
		    TensorDescriptor outputExp = splitDim(expIn, dimIndex, 1);
		    getPortData(outPort).setExp(outputExp);
		}
	}

	@Override
	public void calcInputs() {
		super.calcInputs();
		EtensorDescriptor inDesc = getPortData(inPort);
		TensorDescriptor mantOut = getPortData(outPort).getMant();
		TensorDescriptor expOut = getPortData(outPort).getExp();
		TensorDescriptor mantIn = inDesc.getMant();
		TensorDescriptor expIn = inDesc.getExp();
		int splitDimIdx = getDimIndex();
		
		//mant
		if(mantOut.getBase() != null && mantIn.getBase() == null){
			int outBaseMant = mantOut.getBase();
			mantIn.setBase(outBaseMant);
			List <Integer> inMemIncMant = new ArrayList <Integer>(mantOut.getMeminc());
			//remove { memInc } of split dimension
			boolean leftDimIsOne = mantOut.getShape().getDimSizes(splitDimIdx) == 1;
			if(leftDimIsOne)//if left dim is 1, remove from input the same dim that we add in the output
				inMemIncMant.remove(splitDimIdx);
			else//remove from input the right dim
				inMemIncMant.remove(splitDimIdx + 1);
			mantIn.setMeminc(inMemIncMant);
		}
		
		
		//exp
		if(expOut.getBase() != null && expIn.getBase() == null){
			int outBaseExp = expOut.getBase();
			expIn.setBase(outBaseExp);
			List <Integer> inMemIncExp = new ArrayList <Integer>(expOut.getMeminc());
			//remove { memInc } of split dimension
			boolean leftDimIsOne = expOut.getShape().getDimSizes(splitDimIdx) == 1;
			if(leftDimIsOne)//if left dim is 1, remove from input the same dim that we add in the output
				inMemIncExp.remove(splitDimIdx);
			else//remove from input the right dim
				inMemIncExp.remove(splitDimIdx + 1);
			expIn.setMeminc(inMemIncExp);
		}
	}
	
	/**
	 * Builds a new descriptor and does not modify input. Integer division drops any remainder, and
	 * a left size of 0 throws ArithmeticException.
	 */
	public static TensorDescriptor splitDim(TensorDescriptor input, int dimIndex, int newDimSizeLeft) {
		Shape InShape = input.getShape();
		List<Integer> outDims = new ArrayList<>(InShape.getDimSizes());
		
		// For sizes [4, 12, 3] with dimIndex 1 and a left size of 3, the right size is 12 / 3 = 4,
		// and the next two lines give [4, 3, 4, 3].
		int newDimSizeRight = outDims.get(dimIndex)/newDimSizeLeft;
		
        outDims.add(dimIndex+1, newDimSizeRight);
        outDims.set(dimIndex, newDimSizeLeft);
		Shape OutShape = new Shape(outDims);

		List<Integer> memInc = new ArrayList<>(input.getMeminc());
		int memIncLeft = memInc.get(dimIndex);
        // The left part keeps the original increment, and the right part steps over a whole left
        // block: increments [m0, m1, m2] become [m0, m1, 3 * m1, m2] for a left size of 3.
        int memIncRight = memIncLeft*newDimSizeLeft;
        memInc.add(dimIndex+1,memIncRight);
        memInc.set(dimIndex,memIncLeft);
		
		
		// Dims after the split one move up by one, as does the SIMD axis.
		List<Integer> dataPathDims = new ArrayList<>();
		for (int dim : input.getDataPathDims())
			dataPathDims.add(dim > dimIndex ? dim + 1 : dim);
		// If the split dimension was a data path dimension, its new right part is added as well:
		// data path dims [1, 2] split at 1 become [1, 3, 2].
		if(dataPathDims.contains(dimIndex))
			dataPathDims.add(dimIndex+1);
		// An SIMD axis equal to the split index stays on the left part.
		int simdIdx = input.simdIdx > dimIndex ? input.simdIdx + 1 : input.simdIdx;

		TensorDescriptor outTd = new TensorDescriptor(OutShape, memInc, input.bits, input.simd, simdIdx, input.memBankName, dataPathDims, input.base);

		if (input.getUnsigned()) {
		 	outTd.setUnsigned(true);
		 }
		
		return outTd;

	}
}
