/*
 * Describes a strided one-dimensional slice box. Its offset, increment and length, each a Shape,
 * are kept both as fields and as the box parameters sliceOffset, sliceInc and sliceLength. The
 * full constructor sets these shapes first, then the ports, and only then computes the output
 * descriptor with the inherited calculation.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.Shape;
import dsp.etdmodel.general.TdBox;

public class StrideSlice1dTdb extends TdBox{
	
	static public String inPort = "input";
	static public String outPort = "output";
	
	private Shape offsetShape;
	private Shape incShape;
	private Shape lengthShape;

	public StrideSlice1dTdb(String tag) {
		super(tag);
		setInPort(inPort, new EtensorDescriptor());
		setOutPort(outPort, new EtensorDescriptor());
		setRealEngine(true);
		setMemWrEngine(true);
	}

	public StrideSlice1dTdb(StrideSlice1dTdb other) {
		super(other);
		// Each shape is rebuilt with new Shape(...) rather than sharing the other box's instance,
		// and the private setters also refresh the parameter map.
		this.setOffsetShape(new Shape(other.getOffsetShape()));
		this.setIncShape(new Shape(other.getIncShape()));
		this.setLengthShape(new Shape(other.getLengthShape()));
	}

	@Override
	public StrideSlice1dTdb copy() {
		return new StrideSlice1dTdb(this);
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

	public Shape getOffsetShape() {
		return offsetShape;
	}
	public Shape getIncShape() {
		return incShape;
	}

	public Shape getLengthShape() {
		return lengthShape;
	}	
	
	/**
	 * The public setters delegate to the private ones, so the field and the parameter are always
	 * updated together.
	 */
	public void setOffset(Shape offset) {
		setOffsetShape(offset);
	}
	public void setInc(Shape inc) {
		setIncShape(inc);
	}
	public void setLength(Shape length) {
		setLengthShape(length);
	}	
	
	public StrideSlice1dTdb(String tag, Shape mantOffsets, Shape incShape, Shape mantOutShape, 
			 EtensorDescriptor input, EtensorDescriptor output) {
		// The empty port descriptors created by the tag constructor are replaced by the given ones
		// below.
		this(tag);
		setOffsetShape(mantOffsets);
		setIncShape(incShape);
		setLengthShape(mantOutShape);
		setInPort(inPort, input);
		setOutPort(outPort, output);
		calcOutputDescriptor();
	}

}
