/*
 * Describes a box that cuts a sub-tensor out of an input descriptor, using per-dimension offset,
 * increment and length shapes. Each shape is stored both as a field and as a named param by its
 * private setter. calcOutputDescriptor works forward from the input and the shapes to build the
 * output descriptor, slicing the exponent only along dimensions where it matches the mantissa.
 * calcInputs works backward, filling in the input's data path dims, sign and base addresses from
 * the output. The shapes must be set before either method is called.
 */
package dsp.etdmodel.boxes;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.enums.EtensorType;
import dsp.etdmodel.general.TdBox;

import java.util.ArrayList;
import java.util.List;

public class SliceTdb extends TdBox {

	public static String inPort  ="input";
    public static String outPort ="output";

	private Shape offsetShape;
	private Shape incShape;
	private Shape lengthShape;

    /**
     * Starts with empty descriptors on both ports, so calcOutputDescriptor always has an out port
     * to read data path dims from; the box uses neither the real engine nor memory writes.
     */
    public SliceTdb(String tag) {
        super(tag);
		setInPort(inPort, new EtensorDescriptor());
		setOutPort(outPort, new EtensorDescriptor());
        setRealEngine(false);
        setMemWrEngine(false);
	}	

	/**
	 * Gives the copy its own Shape objects, built from the source's shapes, and registers them
	 * through the setters so the params match.
	 */
	public SliceTdb(SliceTdb a) {
        super(a);
		setOffsetShape(new Shape(a.getOffsetShape())); 
		setIncShape(new Shape(a.getIncShape()));
		setLengthShape(new Shape(a.getLengthShape()));    		
    }

    @Override
    public SliceTdb copy() {
        return new SliceTdb(this);
    }

	private void setOffsetShape(Shape offsetShape) {
		setParamData("sliceOffset", new Param(offsetShape));
		this.offsetShape = offsetShape;
	}
	
	private void setIncShape(Shape incShape) {
		setParamData("sliceInc", new Param(incShape));
		this.incShape = incShape;
	}
	
	private void setLengthShape(Shape lengthShape) {
		setParamData("sliceLength", new Param(lengthShape));
		this.lengthShape = lengthShape;
	}
	
	public void setOffset(List<Integer> offset) {
		setOffsetShape(new Shape(offset));
	}
	
	public void setInc(List<Integer> inc) {
		setIncShape(new Shape(inc));
	}

	public void setLength(List<Integer> length) {
		setLengthShape(new Shape(length));
	}
	
	public Shape getOffsetShape() {return offsetShape; }
	public Shape getIncShape() {return incShape; }
	public Shape getLengthShape() {return lengthShape; }

    /**
     * Argument order differs from the other full constructor: output lengths come first, then
     * offsets, and the increments are filled in by Shape.getConstShape over the offsets' dimension
     * count.
     */
    public SliceTdb(String tag,Shape mantOutShape,Shape mantOffsets,EtensorDescriptor input) {
        this(tag);
		setOffsetShape(mantOffsets);
        setIncShape(Shape.getConstShape(mantOffsets.getNumOfDim()));
		setLengthShape(mantOutShape);										
		setInPort(inPort, input); 				
        calcOutputDescriptor();
    }


	/**
	 * Takes offsets, increments and lengths in that order, then derives the output descriptor from
	 * the input.
	 */
	public SliceTdb(String tag,Shape mantOffsets,Shape incShape,Shape mantOutShape,EtensorDescriptor input) {
        this(tag);
		setOffsetShape(mantOffsets);
        setIncShape(incShape);
		setLengthShape(mantOutShape);										
		setInPort(inPort, input); 				
        calcOutputDescriptor();
    }

	/**
	 * Calculate the output descriptor of the box, based on the input descriptor, box operation and parameters.
	 * Also balances the memory placement constraints between the input and the output.
	 * Should be called right after any change in the parameters which can effect the descriptor, or in the input descriptor.
	 */
	public void calcOutputDescriptor(){
        EtensorDescriptor inDescriptor = getPortData(inPort);
		TensorDescriptor mantIn = getPortData(inPort).getMant();
		TensorDescriptor mantOutDesc = getPortData(outPort).getMant();
		// Data path dims are read from the current out port before it is replaced at the end, so
		// values set earlier on the output survive recomputation; an empty list keeps what
		// getSlice produced.
		List<Integer> outDataPathDims =  (mantOutDesc.getDataPathDims());
		TensorDescriptor mantOut = mantIn.getSlice(offsetShape, incShape, lengthShape);

		if (!outDataPathDims.isEmpty())
			mantOut.setDataPathDims(outDataPathDims);

		TensorDescriptor expIn = getPortData(inPort).getExp();
		
		List<Integer> offsetExp = new ArrayList<Integer>();
		List<Integer> incExp = new ArrayList<Integer>();
		List<Integer> lengthExp = new ArrayList<Integer>();

		TensorDescriptor expOut;
		// For non-FXP types, each exponent dimension is sliced like the mantissa when their sizes
		// match, and is otherwise pinned to offset 0, increment 1, length 1. Example: mantissa
		// [4,8], exponent [4,1], offset [1,2], inc [1,1] and length [2,4] give exponent offset
		// [1,0], inc [1,1] and length [2,1].
		if (inDescriptor.getType() != EtensorType.FXP){
			for (int dimIdx=0;dimIdx<mantIn.getNofDim();dimIdx++){
				if (expIn.getDimSize(dimIdx)==mantIn.getDimSize(dimIdx)){
					offsetExp.add(offsetShape.getDimSizes(dimIdx));
					incExp.add(incShape.getDimSizes(dimIdx));
					lengthExp.add(lengthShape.getDimSizes(dimIdx));
				}
				else{
					offsetExp.add(0);
					incExp.add(1);
					lengthExp.add(1);
				}
			}
		
			expOut = expIn.getSlice(new Shape(offsetExp),new Shape(incExp),new Shape(lengthExp));
		} else {
			// FXP exponents are copied whole, not sliced.
			expOut = new TensorDescriptor(expIn);
		}

		
		mantOut.unsigned = mantIn.unsigned;
		
		EtensorDescriptor outDescriptor = new EtensorDescriptor(mantOut, expOut,inDescriptor.getType());

		setOutPort(outPort, outDescriptor);
		// Runs after setOutPort, so the memory placement is balanced against the new output
		// descriptor.
		balanceMemConstraints(inPort, outPort);
	}

    /**
	 * Calculate the input descriptors of the box, based on the output descriptor, box operation and parameters.
	 * Should be called right after any change in the parameters which can effect the descriptor, or in the output descriptors.
	 */
	public void calcInputs(){
		TensorDescriptor outDescMant = getPortData(outPort).getMant();
		TensorDescriptor outDescExp = getPortData(outPort).getExp();
		TensorDescriptor inDescMant = getPortData(inPort).getMant();
		TensorDescriptor inDescExp = getPortData(inPort).getExp();
		
		
		// Each step below only adds to the input: data path dims are copied when the output has
		// some, unsigned is only ever set to true, and base addresses are written only when the
		// input has none.
		List<Integer> outDataPathDims = getPortData(outPort).getMant().getDataPathDims();
		if (outDataPathDims!=null && !outDataPathDims.isEmpty())
			getPortData(inPort).getMant().setDataPathDims(outDataPathDims);

		if (outDescMant.getUnsigned())
			getPortData(inPort).getMant().setUnsigned(true);
		
		if (outDescMant.getBase()!=null && inDescMant.getBase()==null){
			int outBaseMant = outDescMant.getBase();
			// The input base is the output base moved back by the slice offset in memory units.
			// Example: offset [1,2], meminc [16,1] and output base 100 give 100 - (16 + 2) = 82;
			// the input also takes the output's meminc.
			int inBaseMant = outBaseMant-Calc.dotProduct(this.getOffsetShape().getDimSizes(), outDescMant.getMeminc());
			getPortData(inPort).getMant().setBase(inBaseMant);
			getPortData(inPort).getMant().setMeminc(outDescMant.getMeminc());
		}
		Integer outExpAddr = outDescExp.getBase();
		// Skipped for FXP outputs, whose exponent calcOutputDescriptor copies rather than slices.
		if (outExpAddr!=null && getPortData(outPort).getType() != EtensorType.FXP && inDescExp.getBase()==null){
			List<Integer> outExpMemInc = outDescExp.getMeminc();
			int offsetExp=0;
			// the offset applies only when the exponent is not a single element, and only on the
			// dims that calcOutputDescriptor slices like the mantissa
			if (!Calc.isAllEqualTo(inDescExp.getShape().getDimSizes(), 1))
				for (int dimIdx=0;dimIdx<inDescMant.getNofDim();dimIdx++)
					if (inDescExp.getDimSize(dimIdx)==inDescMant.getDimSize(dimIdx))
						offsetExp -= this.getOffsetShape().getDimSizes(dimIdx)*outExpMemInc.get(dimIdx);
			
			// Example: mantissa [4,8], exponent [4,1], offset [1,2] and output exponent meminc
			// [1,1] give offsetExp -1, so the input exponent base is one below the output's.
			int inBaseExp = outExpAddr+offsetExp;
			getPortData(inPort).getExp().setBase(inBaseExp);
			getPortData(inPort).getExp().setMeminc(outExpMemInc);
		}
	}
	
} //~SliceTdb
