/*
 * Builds a copy-engine box. Each constructor chooses which of its parts are switched on
 * (zpad/slice, AGU source, interleaver, AGU sink, data manipulation, decompression) and records
 * their settings as named entries in the inherited parameter store through setParamData. Every
 * setting is stored under a key string, most of them the public static fields at the bottom, and
 * each getter reads the same key back. Most constructors end in the same order: bind the input
 * port, copy the input mantissa's unsigned flag onto the output descriptor, bind the output port,
 * then call setSimdOut. setSimdOut reads the bound output port, so it must come last.
 */
package dsp.etdmodel.boxes;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.params.GeneralParams;
import dsp.etdmodel.params.PadParams;

import java.util.ArrayList;
import java.util.List;

/**
 * The class keeps no instance fields of its own, only static key names, so every setting lives in
 * the inherited parameter store.
 */
public class CopyEngTdb extends TdBox {

	/**
	 * Full-control form: every part's flag comes from the caller, and the sink lists, interleaver
	 * settings and source memory increment are taken separately. List arguments must be non-null,
	 * because each list setter copies its list with new ArrayList, which throws
	 * NullPointerException on null.
	 */
	public CopyEngTdb(String tag, boolean zpadSliceFlag, boolean aguSrcFlag, boolean interleaverFlag, boolean aguSnkFlag, boolean dataManipFlag,
			List<Integer> beforePad, List<Integer> afterPad,
			List<Boolean> padExpFlag,
			List<Integer> offsetSrc, List<Integer> incSrc,
			List<Integer> memIncSrc, List<Integer> lengthSrc, List<Integer> offsetSnk, List<Integer> incSnk,
			List<Integer> lengthSnk, Integer interleaverType, Integer interleaverMaskIn, Integer InterleaverMaskOut,
			List<Integer> outputShape,
			EtensorDescriptor input,
			EtensorDescriptor output) {
		super(tag);
		setZpadSliceFlag(zpadSliceFlag);
		setAguSrcFlag(aguSrcFlag);
		setInterleaverFlag(interleaverFlag);
		setAguSnkFlag(aguSnkFlag);
		setIsExpVector(false);
		setDecompressionFlag(false);
		setBeforePad(beforePad);
		setAfterPad(afterPad);
		setPadExpFlag(padExpFlag);
		// The pad value starts at 0; only the constructor taking padValue overwrites it.
		setPadValueDefault();
		setOffsetSrc(offsetSrc);
		setIncSrc(incSrc);
		setMemIncSrc(memIncSrc);
		setLengthSrc(lengthSrc);
		setOffsetSnk(offsetSnk);
		setIncSnk(incSnk);
		setLengthSnk(lengthSnk);
		setInterleaverType(interleaverType);
		setInterleaverMaskIn(interleaverMaskIn);
		setInterleaverMaskOut(InterleaverMaskOut);
		setOutputShape(outputShape);
		// The constructors write these fixed defaults, wemBitMask -1 and cyclicShift 0; none of
		// them take these values as arguments.
		setWemBitMask(-1);
		setCyclicShift(0);
		
		// setDefaultDataManip also clears dataManipFlag, so the caller's flag has to be stored
		// after it. Swapping these two lines would always leave the flag false.
		setDefaultDataManip();
		setDataManipFlag(dataManipFlag);
		setParallelEngSrcDims(new ArrayList<Integer>());
		setParallelEngSnkDims(new ArrayList<Integer>());

		setInPort(inPort, input);
		// Changes the caller's output descriptor in place so its mantissa signedness matches the
		// input before it is bound to the output port.
		output.getMant().setUnsigned(input.getMant().getUnsigned());
		setOutPort(outPort, output);

		setSimdOut();
	}

	/**
	 * The delegated constructor first writes the default pad value of 0, so setPadValue has to run
	 * afterwards to overwrite it.
	 */
	public CopyEngTdb(String tag, List<Integer> beforePad, List<Integer> afterPad, int padValue,
			List<Boolean> padExpFlag, List<Integer> offsetSrc, List<Integer> incSrc,
			List<Integer> lengthSrc, 
			EtensorDescriptor input, EtensorDescriptor output, int mantShift, boolean unsigned2Signed) {
		this(tag, beforePad, afterPad, padExpFlag, offsetSrc, incSrc, lengthSrc, input, output, mantShift, unsigned2Signed);
		setPadValue(padValue);
	}

	/**
	 * Zpad/slice form with optional data manipulation; the interleaver and both AGU flags are off.
	 */
	public CopyEngTdb(String tag, List<Integer> beforePad, List<Integer> afterPad, List<Boolean> padExpFlag,
			List<Integer> offsetSrc, List<Integer> incSrc,
			List<Integer> lengthSrc, EtensorDescriptor input, EtensorDescriptor output, int mantShift, boolean unsigned2Signed) {
		super(tag);

		setZpadSliceFlag(true);
		// The slice flag is turned back off when the slice would be a plain copy: no padding, zero
		// offsets, unit increments and lengths equal to the input shape. Example: input shape [4,
		// 8], lengthSrc [4, 8], offsets [0, 0], increments [1, 1] and pads [0, 0] give false;
		// lengthSrc [4, 6] or any pad of 1 keeps it true. List.equals also requires the same
		// number of dimensions.
		if (
				Calc.isAllEqualTo(beforePad, 0) &&
				Calc.isAllEqualTo(afterPad, 0) &&
				Calc.isAllEqualTo(offsetSrc, 0) &&
				Calc.isAllEqualTo(incSrc, 1) &&
				lengthSrc.equals(input.getMant().getShape().getDimSizes())
			) {
			setZpadSliceFlag(false);
		}
		setAguSrcFlag(false);
		setInterleaverFlag(false);
		setAguSnkFlag(false);
		setIsExpVector(false);
		setDecompressionFlag(false);
		setBeforePad(beforePad);
		setAfterPad(afterPad);
		setPadExpFlag(padExpFlag);
		setPadValueDefault();
		setOffsetSrc(offsetSrc);
		setIncSrc(incSrc);
		// The memory increment reuses the element increment list, as in every form that has no
		// separate memIncSrc argument.
		setMemIncSrc(incSrc);
		setLengthSrc(lengthSrc);
		// The stored output shape is the slice length, so the pad amounts are not added to it.
		setOutputShape(lengthSrc);

		// Mask -1 with shift 0 leaves dataManipFlag false; any non-zero mantShift switches it on,
		// as setDataManip decides.
		setDataManip(-1, mantShift, unsigned2Signed);
		setWemBitMask(-1);
		setCyclicShift(0);

		setParallelEngSrcDims(new ArrayList<Integer>());
		setParallelEngSnkDims(new ArrayList<Integer>());

		setInPort(inPort, input);
		setOutPort(outPort, output);

		setSimdOut();
	}

	/**
	 * Interleaver-only form: zpad/slice and both AGU flags are off, and no source or sink lists
	 * are stored.
	 */
	public CopyEngTdb(String tag,  Integer interleaverType, Integer interleaverMaskIn, Integer InterleaverMaskOut,
			List<Integer> outputShape,
			EtensorDescriptor input,
			EtensorDescriptor output) {
		super(tag);
		setZpadSliceFlag(false);
		setAguSrcFlag(false);
		setInterleaverFlag(true);
		setAguSnkFlag(false);
		setDataManipFlag(false);
		setIsExpVector(false);
		setDecompressionFlag(false);
		setInterleaverType(interleaverType);
		setInterleaverMaskIn(interleaverMaskIn);
		setInterleaverMaskOut(InterleaverMaskOut);
		setOutputShape(outputShape);
		setDefaultDataManip();
		setWemBitMask(-1);
		setCyclicShift(0);
		
		setParallelEngSrcDims(new ArrayList<Integer>());
		setParallelEngSnkDims(new ArrayList<Integer>());

		setInPort(inPort, input);

		output.getMant().setUnsigned(input.getMant().getUnsigned());
		setOutPort(outPort, output);

		setSimdOut();
	}

	/**
	 * Zpad/slice, both AGU flags and the interleaver are all on; isExpVec is the only flag that
	 * the caller controls.
	 */
	public CopyEngTdb(String tag,
			List<Integer> beforePad,
			List<Integer> afterPad,
			List<Boolean> padExpFlag,
			List<Integer> offsetSrc, List<Integer> incSrc,
			List<Integer> lengthSrc, List<Integer> offsetSnk, List<Integer> incSnk,
			List<Integer> lengthSnk, Integer interleaverType, Integer interleaverMaskIn, Integer InterleaverMaskOut,
			List<Integer> outputShape,
			EtensorDescriptor input,
			EtensorDescriptor output,
			boolean isExpVec) {
		super(tag);
		setZpadSliceFlag(true);
		setAguSrcFlag(true);
		setInterleaverFlag(true);
		setAguSnkFlag(true);
		setDataManipFlag(false);
		setIsExpVector(isExpVec);
		setDecompressionFlag(false);
		setBeforePad(beforePad);
		setAfterPad(afterPad);
		setPadValueDefault();
		setPadExpFlag(padExpFlag);
		setOffsetSrc(offsetSrc);
		setIncSrc(incSrc);
		setMemIncSrc(incSrc);
		setLengthSrc(lengthSrc);
		setOffsetSnk(offsetSnk);
		setIncSnk(incSnk);
		setLengthSnk(lengthSnk);
		setInterleaverType(interleaverType);
		setInterleaverMaskIn(interleaverMaskIn);
		setInterleaverMaskOut(InterleaverMaskOut);
		setOutputShape(outputShape);
		setDefaultDataManip();
		setWemBitMask(-1);
		setCyclicShift(0);
		
		setParallelEngSrcDims(new ArrayList<Integer>());
		setParallelEngSnkDims(new ArrayList<Integer>());

		setInPort(inPort, input);

		output.getMant().setUnsigned(input.getMant().getUnsigned());
		setOutPort(outPort, output);

		setSimdOut();
	}

	/**
	 * Same as the previous form but without the interleaver and with exponent-vector mode off;
	 * interleaver type and masks are not stored.
	 */
	public CopyEngTdb(String tag,
			List<Integer> beforePad,
			List<Integer> afterPad,
			List<Boolean> padExpFlag,
			List<Integer> offsetSrc, List<Integer> incSrc,
			List<Integer> lengthSrc, List<Integer> offsetSnk, List<Integer> incSnk,
			List<Integer> lengthSnk, 
			List<Integer> outputShape,
			EtensorDescriptor input,
			EtensorDescriptor output) {
		super(tag);
		setZpadSliceFlag(true);
		setAguSrcFlag(true);
		setInterleaverFlag(false);
		setAguSnkFlag(true);
		setDataManipFlag(false);
		setIsExpVector(false);
		setDecompressionFlag(false);
		setBeforePad(beforePad);
		setAfterPad(afterPad);
		setPadValueDefault();
		setPadExpFlag(padExpFlag);
		setOffsetSrc(offsetSrc);
		setIncSrc(incSrc);
		setMemIncSrc(incSrc);
		setLengthSrc(lengthSrc);
		setOffsetSnk(offsetSnk);
		setIncSnk(incSnk);
		setLengthSnk(lengthSnk);
		setOutputShape(outputShape);
		setDefaultDataManip();
		setWemBitMask(-1);
		setCyclicShift(0);
		
		setParallelEngSrcDims(new ArrayList<Integer>());
		setParallelEngSnkDims(new ArrayList<Integer>());

		setInPort(inPort, input);

		output.getMant().setUnsigned(input.getMant().getUnsigned());
		setOutPort(outPort, output);

		setSimdOut();
	}

  /**
   * No zpad/slice: both AGU flags and the interleaver are on, and the source memory increment is
   * passed separately from the element increment. Pad lists and the pad value are not stored.
   */
  public CopyEngTdb(String tag,
                    List<Integer> offsetSrc, List<Integer> incSrc, List<Integer> memIncSrc,
                    List<Integer> lengthSrc, List<Integer> offsetSnk, List<Integer> incSnk,
                    List<Integer> lengthSnk, Integer interleaverType, Integer interleaverMaskIn, Integer InterleaverMaskOut,List<Integer> outputShape,
                    EtensorDescriptor input,
                    EtensorDescriptor output) {
    super(tag);
    setZpadSliceFlag(false);
    setAguSrcFlag(true);
    setInterleaverFlag(true);
    setAguSnkFlag(true);
    setDataManipFlag(false);
    setIsExpVector(false);
    setDecompressionFlag(false);
    setOffsetSrc(offsetSrc);
    setIncSrc(incSrc);
    setMemIncSrc(memIncSrc);
    setLengthSrc(lengthSrc);
    setOffsetSnk(offsetSnk);
    setIncSnk(incSnk);
    setLengthSnk(lengthSnk);
    setInterleaverType(interleaverType);
    setInterleaverMaskIn(interleaverMaskIn);
    setInterleaverMaskOut(InterleaverMaskOut);
    setOutputShape(outputShape);
    setDefaultDataManip();
    setWemBitMask(-1);
    setCyclicShift(0);

    setParallelEngSrcDims(new ArrayList<Integer>());
    setParallelEngSnkDims(new ArrayList<Integer>());

    setInPort(inPort, input);

    output.getMant().setUnsigned(input.getMant().getUnsigned());
    setOutPort(outPort, output);

    setSimdOut();
  }
  
  /**
   * Pass-through base with every flag off and no offset, length or pad lists stored. The
   * data-manipulation and decompression forms below start from it through this(...) and then
   * switch on what they need.
   */
  public CopyEngTdb(String tag, EtensorDescriptor input, EtensorDescriptor output) {
	    super(tag);

	    setZpadSliceFlag(false);
			setAguSrcFlag(false);
			setInterleaverFlag(false);
			setAguSnkFlag(false);
			setDataManipFlag(false);
			setIsExpVector(false);
			setDecompressionFlag(false);

			setParallelEngSrcDims(new ArrayList<Integer>());
			setParallelEngSnkDims(new ArrayList<Integer>());

			setDefaultDataManip();
			setWemBitMask(-1);
			setCyclicShift(0);

			setInPort(inPort, input);

	    output.getMant().setUnsigned(input.getMant().getUnsigned());
	    setOutPort(outPort, output);

	    setSimdOut();
	  }
  
  /**
   * Zpad/slice only. The flag stays on even when the slice covers the whole input, unlike the
   * form that takes the pads first and ends with mantShift and unsigned2Signed.
   */
  public CopyEngTdb(String tag, EtensorDescriptor input, EtensorDescriptor output,
		    List<Integer> beforePad, List<Integer> afterPad, List<Boolean> padExpFlag,
		    List<Integer> offsetSrc, List<Integer> incSrc, List<Integer> lengthSrc) {
	    super(tag);

			setAguSrcFlag(false);
			setInterleaverFlag(false);
			setAguSnkFlag(false);
			setDataManipFlag(false);
			setIsExpVector(false);
			setDecompressionFlag(false);

	    // Each setter writes its own key, so it does not matter that the other flags are written
	    // before this one.
	    setZpadSliceFlag(true);
	    setBeforePad(beforePad);
			setAfterPad(afterPad);
			setPadExpFlag(padExpFlag);
			setPadValueDefault();
	    setOffsetSrc(offsetSrc);
			setIncSrc(incSrc);
			setMemIncSrc(incSrc);
			setLengthSrc(lengthSrc);

			setParallelEngSrcDims(new ArrayList<Integer>());
			setParallelEngSnkDims(new ArrayList<Integer>());

			setDefaultDataManip();
			setWemBitMask(-1);
			setCyclicShift(0);

			setInPort(inPort, input);

			output.getMant().setUnsigned(input.getMant().getUnsigned());
			setOutPort(outPort, output);

	    setSimdOut();
	}

	/**
	 * Data-manipulation form built on the pass-through base. setDefaultDataManip resets the mask
	 * to -1, the shift to 0 and the flag to false, so the flag and the caller's mask must be
	 * written after it or they would be lost.
	 */
	public CopyEngTdb(String tag, 
			Integer dataManipMask, EtensorDescriptor input, EtensorDescriptor output, int processIdx) {
		this(tag, input, output);
		setDefaultDataManip();
		setDataManipFlag(true);
		output.getMant().setUnsigned(input.getMant().getUnsigned());
		setDataManipMask(dataManipMask);
		setMantShift(0);
		setWemBitMask(-1);
		setCyclicShift(0);
		// processIdx is stored only by the two data-manipulation forms that take it.
		setProcessIdx(processIdx);
		setDecompressionFlag(false);
		setSimdOut();
	}

	/**
	 * Decompression form with data manipulation on. It adds a decompression lookup list, the AGU
	 * sink settings and an output shape to the pass-through base; zpad/slice, AGU source and the
	 * interleaver stay off as the base left them.
	 */
	public CopyEngTdb(String tag,
									  List<Integer> decompression_lut,
									  List<Integer> offsetSnk, List<Integer> incSnk, List<Integer> lenSnk, List<Integer> outputShape,
									  Integer dataManipMask, EtensorDescriptor input, EtensorDescriptor output,
									  int processIdx) {
		this(tag, input, output);
		setDefaultDataManip();
		setDataManipFlag(true);
		setDecompressionFlag(true);
		setDecompressionLut(decompression_lut);
		output.getMant().setUnsigned(input.getMant().getUnsigned());
		setDataManipMask(dataManipMask);
		setMantShift(0);
		setWemBitMask(-1);
		setCyclicShift(0);
		setProcessIdx(processIdx);
		setIncSnk(incSnk);
		setOffsetSnk(offsetSnk);
		setLengthSnk(lenSnk);
		setAguSnkFlag(true);
		setSimdOut();
		// outputShape is stored after setSimdOut, which is fine because simdOut reads only the
		// output port.
		setOutputShape(outputShape);
	}

	/**
	 * Decompression form that combines the AGU sink with zpad/slice instead of data manipulation.
	 * dataManipFlag stays false, AGU source and the interleaver remain off from the base, and the
	 * slice flag is forced on.
	 */
	public CopyEngTdb(String tag,
			EtensorDescriptor input, EtensorDescriptor output,
			List<Integer> decompression_lut,
			List<Integer> offsetSnk, List<Integer> incSnk, List<Integer> lenSnk,
			List<Integer> beforePad, List<Integer> afterPad, List<Boolean> padExpFlag,
		    List<Integer> offsetSrc, List<Integer> incSrc, List<Integer> lengthSrc) {
	    this(tag, input, output);

			setDataManipFlag(false);
			setDecompressionFlag(true);
			setDecompressionLut(decompression_lut);
			output.getMant().setUnsigned(input.getMant().getUnsigned());
			setMantShift(0);
			setDefaultDataManip();
			setWemBitMask(-1);
			setCyclicShift(0);
			setIncSnk(incSnk);
			setOffsetSnk(offsetSnk);
			setLengthSnk(lenSnk);
			setAguSnkFlag(true);

			setZpadSliceFlag(true);
			setBeforePad(beforePad);
			setAfterPad(afterPad);
			setPadExpFlag(padExpFlag);
			setPadValueDefault();
			setOffsetSrc(offsetSrc);
			setIncSrc(incSrc);
			setMemIncSrc(incSrc);
			setLengthSrc(lengthSrc);

			setSimdOut();
	  }

	/**
	 * Both AGU flags are on, without zpad/slice or the interleaver. padExpFlag is still stored
	 * although the slice flag is off, and the memory increment reuses incSrc.
	 */
	public CopyEngTdb(String tag,
			List<Boolean> padExpFlag,
			List<Integer> offsetSrc, List<Integer> incSrc,
			List<Integer> lengthSrc, List<Integer> offsetSnk, List<Integer> incSnk,
			List<Integer> lengthSnk, 
			List<Integer> outputShape,
			EtensorDescriptor input,
			EtensorDescriptor output) {
		super(tag);
		setZpadSliceFlag(false);
		setAguSrcFlag(true);
		setInterleaverFlag(false);
		setAguSnkFlag(true);
		setDataManipFlag(false);
		setIsExpVector(false);
		setDecompressionFlag(false);
		setPadExpFlag(padExpFlag);
		setOffsetSrc(offsetSrc);
		setIncSrc(incSrc);
		setMemIncSrc(incSrc);
		setLengthSrc(lengthSrc);
		setOffsetSnk(offsetSnk);
		setIncSnk(incSnk);
		setLengthSnk(lengthSnk);
		setOutputShape(outputShape);
		setDefaultDataManip();
		setWemBitMask(-1);
		setCyclicShift(0);
		
		setParallelEngSrcDims(new ArrayList<Integer>());
		setParallelEngSnkDims(new ArrayList<Integer>());

		setInPort(inPort, input);

		output.getMant().setUnsigned(input.getMant().getUnsigned());
		setOutPort(outPort, output);

		setSimdOut();
	}

	/**
	 * Same as the previous form but with a separate memory increment list and a caller-chosen
	 * exponent-vector mode.
	 */
	public CopyEngTdb(String tag,
			List<Boolean> padExpFlag,
			List<Integer> offsetSrc, List<Integer> incSrc, List<Integer> memincSrc,
			List<Integer> lengthSrc, List<Integer> offsetSnk, List<Integer> incSnk,
			List<Integer> lengthSnk, 
			List<Integer> outputShape,
			EtensorDescriptor input,
			EtensorDescriptor output,
			boolean isExpVec) {
		super(tag);
		setZpadSliceFlag(false);
		setAguSrcFlag(true);
		setInterleaverFlag(false);
		setAguSnkFlag(true);
		setDataManipFlag(false);
		setIsExpVector(isExpVec);
		setDecompressionFlag(false);
		setPadExpFlag(padExpFlag);
		setOffsetSrc(offsetSrc);
		setIncSrc(incSrc);
		setMemIncSrc(memincSrc);
		setLengthSrc(lengthSrc);
		setOffsetSnk(offsetSnk);
		setIncSnk(incSnk);
		setLengthSnk(lengthSnk);
		setOutputShape(outputShape);
		setDefaultDataManip();
		setWemBitMask(-1);
		setCyclicShift(0);
		
		setParallelEngSrcDims(new ArrayList<Integer>());
		setParallelEngSnkDims(new ArrayList<Integer>());

		setInPort(inPort, input);

		output.getMant().setUnsigned(input.getMant().getUnsigned());
		setOutPort(outPort, output);

		setSimdOut();
	}
	
	/**
	 * Minimal form: binds new, empty descriptors to both ports and stores only the empty
	 * parallel-engine dimension lists. No flags, settings lists or simdOut are written.
	 */
	public CopyEngTdb(String tag) {
		super(tag);
		setInPort(inPort, new EtensorDescriptor());
    setOutPort(outPort, new EtensorDescriptor());

		setParallelEngSrcDims(new ArrayList<Integer>());
		setParallelEngSnkDims(new ArrayList<Integer>());
	}

	/**
	 * Each flag setter wraps the boolean in a Param and overwrites any earlier value under the
	 * same key, which is why the later call wins within a constructor.
	 */
	private void setAguSrcFlag(boolean flag) {
		setParamData(aguSrcFlag, new Param(flag));
	}

	private void setZpadSliceFlag(boolean flag) {
		setParamData(zpadSliceFlag, new Param(flag));
	}

	private void setInterleaverFlag(boolean flag) {
		setParamData(interleaverFlag, new Param(flag));
	}

	private void setAguSnkFlag(boolean flag) {
		setParamData(aguSnkFlag, new Param(flag));
	}

	private void setDataManipFlag(boolean flag) {
		setParamData(dataManipFlag, new Param(flag));
	}

	private void setDecompressionFlag(boolean flag) {
		setParamData(decompressionFlag, new Param(flag));
	}

	private void setDecompressionLut(List<Integer> decompressionLut) {
		setParamData(decompression_lut, new Param(decompressionLut));
	}

	/**
	 * Uses the literal key "isExpVector" rather than a static field, so any reader must use the
	 * same string.
	 */
	private void setIsExpVector(boolean flag) {
		setParamData("isExpVector", new Param(flag));
	}

	/**
	 * Before-pad amounts are stored under the literal key "prePadAfter", and getBeforePad reads
	 * that same literal, so the two strings must change together.
	 */
	private void setBeforePad(List<Integer> list) {
		setParamData("prePadAfter", new Param(new ArrayList<Integer>(list)));
	}

	private void setPadValue(int padValue) {
		setParamData(PadParams.padValue, new Param(padValue));
	}

	private void setPadValueDefault() {
		setParamData(PadParams.padValue, new Param(0));
	}

	/**
	 * After-pad amounts go under the literal "postPadAfter", which getAfterPad reads.
	 */
	private void setAfterPad(List<Integer> list) {
		setParamData("postPadAfter", new Param(new ArrayList<Integer>(list)));
	}

	/**
	 * Boolean lists go through Param.setBoolList instead of the constructor used for integer
	 * lists; getPadExpFlag reads them back with getBooleanList.
	 */
	private void setPadExpFlag(List<Boolean> list) {
		setParamData(padExpFlag, Param.setBoolList(list));
	}

	/**
	 * Each integer-list setter stores a new ArrayList copy of its argument, so later changes to
	 * the caller's list do not reach the stored setting.
	 */
	private void setOffsetSrc(List<Integer> list) {
		setParamData(offsetSrc, new Param(new ArrayList<Integer>(list)));
	}

	private void setIncSrc(List<Integer> list) {
		setParamData(incSrc, new Param(new ArrayList<Integer>(list)));
	}

	private void setMemIncSrc(List<Integer> list) {
		setParamData(memIncSrc, new Param(new ArrayList<Integer>(list)));
	}

	private void setLengthSrc(List<Integer> list) {
		setParamData(lengthSrc, new Param(new ArrayList<Integer>(list)));
	}

	private void setOffsetSnk(List<Integer> list) {
		setParamData(offsetSnk, new Param(new ArrayList<Integer>(list)));
	}

	private void setIncSnk(List<Integer> list) {
		setParamData(incSnk, new Param(new ArrayList<Integer>(list)));
	}

	private void setLengthSnk(List<Integer> list) {
		setParamData(lengthSnk, new Param(new ArrayList<Integer>(list)));
	}

	private void setInterleaverType(Integer val) {
		setParamData(interleaverType, new Param(val));
	}

	private void setInterleaverMaskIn(Integer val) {
		setParamData(interleaverMaskIn, new Param(val));
	}

	private void setInterleaverMaskOut(Integer val) {
		setParamData(interleaverMaskOut, new Param(val));
	}
	
	/**
	 * mantShift, cyclicShift and wemBitMask pass the raw int to setParamData instead of a Param,
	 * unlike the other setters; their getters still read them back with getInt.
	 */
	private void setMantShift(int value) {
		setParamData(mantShift,value);
	}

	private void setCyclicShift(int value) {
		setParamData(cyclicShift,value);
	}

	private void setWemBitMask(int value) {
		setParamData(wemBitMask,value);
	}

	/**
	 * Public so that callers can change the mask after construction. Unlike setDataManip, it
	 * leaves dataManipFlag unchanged.
	 */
	public void setDataManipMask(Integer val) {
		setParamData(dataManipMask, new Param(val));
	}

	/**
	 * Stores the mask and shift, then derives dataManipFlag, which is false only for mask -1 with
	 * shift 0. Examples: (-1, 0) gives false, (-1, 3) gives true, (7, 0) gives true.
	 * unsigned2Signed is stored in every case and has no effect on the flag.
	 */
	public void setDataManip(int manipMask, int mantShiftVal, boolean unsigned2Signed) {

		setDataManipMask(manipMask);
		setMantShift(mantShiftVal);
		if (manipMask == -1 && mantShiftVal == 0){
			setDataManipFlag(false);
		}else{
			setDataManipFlag(true);
		}
		setUnsigned2Signed(unsigned2Signed);
	}

	/**
	 * Resets the mask to -1, the shift to 0 and unsigned2Signed and the flag to false. Any
	 * constructor that sets dataManipFlag itself must do so after calling this.
	 */
	public void setDefaultDataManip() {
		setDataManip(-1, 0, false);
	}
	
	private void setOutputShape(List<Integer> list) {
		setParamData(outputShape, new Param(new ArrayList<Integer>(list)));
	}
	
  /**
   * Every constructor except the copy constructor stores empty parallel-engine dimension lists;
   * these public setters let callers fill them afterwards.
   */
  public void setParallelEngSrcDims(List<Integer> list) {
    setParamData(parallelEngSrcDims, new Param(new ArrayList<Integer>(list)));
  }
  
  public void setParallelEngSnkDims(List<Integer> list) {
    setParamData(parallelEngSnkDims, new Param(new ArrayList<Integer>(list)));
  }
  
	/**
	 * Stored as a Boolean under the GeneralParams key, not under a key of this class.
	 */
	public void setUnsigned2Signed(boolean value) {
		setParamData(GeneralParams.unsigned2Signed, Boolean.valueOf(value));
	}
	
	public boolean getAguSrcFlag() {
		return getParamData(aguSrcFlag).getBoolean();
	}

	public boolean getZpadSliceFlag() {
		return getParamData(zpadSliceFlag).getBoolean();
	}

	public boolean getInterleaverFlag() {
		return getParamData(interleaverFlag).getBoolean();
	}

	public boolean getDecompressionFlag() {
		return getParamData(decompressionFlag).getBoolean();
	}

	public boolean getAguSnkFlag() {
		return getParamData(aguSnkFlag).getBoolean();
	}

	public boolean getDataManipFlag() {
		return getParamData(dataManipFlag).getBoolean();
	}

	public List<Integer> getOffsetSrc() {
		return getParamData(offsetSrc).getIntList();
	}

	public List<Integer> getIncSrc() {
		return getParamData(incSrc).getIntList();
	}

	public List<Integer> getMemIncSrc() {
		return getParamData(memIncSrc).getIntList();
	}

	public List<Integer> getLengthSrc() {
		return getParamData(lengthSrc).getIntList();
	}

	public List<Integer> getOffsetSnk() {
		return getParamData(offsetSnk).getIntList();
	}

	public List<Integer> getIncSnk() {
		return getParamData(incSnk).getIntList();
	}

	public List<Integer> getLengthSnk() {
		return getParamData(lengthSnk).getIntList();
	}

	/**
	 * Reads the "prePadAfter" key written by setBeforePad.
	 */
	public List<Integer> getBeforePad() {
		return getParamData("prePadAfter").getIntList();
	}

	public List<Integer> getAfterPad() {
		return getParamData("postPadAfter").getIntList();
	}

	/**
	 * 0 after every constructor that calls setPadValueDefault, unless the padValue form overwrote
	 * it.
	 */
	public int getPadValue() {
		return getParamData(PadParams.padValue).getInt();
	}

	public List<Boolean> getPadExpFlag() {
		return getParamData(padExpFlag).getBooleanList();
	}

	public int getInterleaverType() {
		return getParamData(interleaverType).getInt();
	}

	public int getInterleaverMaskIn() {
		return getParamData(interleaverMaskIn).getInt();
	}

	public int getInterleaverMaskOut() {
		return getParamData(interleaverMaskOut).getInt();
	}
	/**
	 * 0 unless a mantShift argument was given to the zpad/slice form through setDataManip.
	 */
	public int getMantShift() {
		return getParamData(mantShift).getInt();
	}

	public int getCyclicShift() {
		return getParamData(cyclicShift).getInt();
	}

	public int getWemBitMask() {
		return getParamData(wemBitMask).getInt();
	}
	public int getDataManipMask() {
		return getParamData(dataManipMask).getInt();
	}
	
	public boolean getUnsigned2Signed() {
		return getParamData(GeneralParams.unsigned2Signed).getBoolean();
	}
	
  public List<Integer> getParallelEngSrcDims() {
    return getParamData(parallelEngSrcDims).getIntList();
  }
  
  public List<Integer> getParallelEngSnkDims() {
    return getParamData(parallelEngSnkDims).getIntList();
  }
  
	/**
	 * Copies the SIMD value of the output port's mantissa into the simdOut setting. It reads the
	 * port, so each constructor that calls it does so after the output port is bound.
	 */
	private void setSimdOut() {
		setParamData(simdOut, new Param(getPortData(outPort).getMant().getSimd()));
	}
	
	private int getSimdOut() {
		return getParamData(simdOut).getInt();
	}

	/**
	 * Builds the copy through the copy constructor, which hands everything to the TdBox copy
	 * constructor; this class adds no fields of its own.
	 */
	@Override
	public CopyEngTdb copy() {
		return new CopyEngTdb(this);
	};

	public CopyEngTdb(CopyEngTdb other) {
		super(other);
	};

	/**
	 * Key names for the inherited port and parameter stores. A setter and its getter must use the
	 * same string, and changing a value changes the key under which the setting is saved.
	 */
	public static String inPort = "input";
	public static String outPort = "output";
	public static String decompressionFlag = "decompressionFlag";
	public static String decompression_lut = "decompression_lut";
	public static String aguSrcFlag = "aguSrcFlag";
	public static String zpadSliceFlag = "zpadSliceFlag";
	public static String aguSnkFlag = "aguSnkFlag";
	public static String interleaverFlag = "interleaverFlag";
	public static String dataManipFlag = "dataManipFlag";
	public static String offsetSrc = "offsetSrc";
	public static String incSrc = "incSrc";
	public static String memIncSrc = "memIncSrc";
  public static String lengthSrc = "lengthSrc";
	public static String padExpFlag = "padExpFlag";
	public static String offsetSnk = "offsetSnk";
	public static String incSnk = "incSnk";
	public static String lengthSnk = "lengthSnk";
	public static String interleaverType = "interleaverType";
	public static String interleaverMaskIn = "interleaverMaskIn";
	public static String interleaverMaskOut = "interleaverMaskOut";
	public static String dataManipMask = "dataManipMask";
	public static String outputShape = "outputShape";
	public static String parallelEngSrcDims = "parallelEngSrcDims";
	public static String parallelEngSnkDims = "parallelEngSnkDims";
	
	/**
	 * Keys for the derived simdOut value and for the three int settings written directly by
	 * setMantShift, setCyclicShift and setWemBitMask.
	 */
	public static String simdOut = "simdOut";
	public static String mantShift = "mantShift";
	public static String cyclicShift = "cyclicShift";
	public static String wemBitMask = "wemBitMask";
}
