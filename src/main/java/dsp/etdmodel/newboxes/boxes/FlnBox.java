/*
 * A tag-only box that computes no descriptors; copy builds a fresh instance from this one.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.etdmodel.newboxes.api.DBox;

public class FlnBox extends DBox {
	public static String outPort = "out";

	public FlnBox(String tag) {
		super(tag);
	}

	public FlnBox(FlnBox other) {
		super(other);
	}

	@Override
	public FlnBox copy() {
		return new FlnBox(this);
	}

}
