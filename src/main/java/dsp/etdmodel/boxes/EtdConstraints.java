/*
 * Pairs the mantissa and exponent TdConstraints of one descriptor and records, at construction,
 * whether both are empty.
 */
package dsp.etdmodel.boxes;

public class EtdConstraints {

	public TdConstraints mant;
	public TdConstraints exp;
	public boolean empty;

	public EtdConstraints( TdConstraints mant,
			TdConstraints exp ) {

		this.mant = mant;
		this.exp = exp;

		// empty is set only here, so later setMant or setExp calls do not change what isEmpty
		// returns.
		if ( mant.isEmpty() && exp.isEmpty() ) {

			empty = true;
		}
		else {

			empty = false;
		}
	}

	public EtdConstraints( TdConstraints mant ) {

		// The exponent half defaults to a new TdConstraints.
		this( mant, new TdConstraints() );
	}

	public EtdConstraints() {

		this( new TdConstraints(), new TdConstraints() );
	}

	public TdConstraints getMant() {

		return mant;
	}

	public void setMant(TdConstraints mant) {
		this.mant = mant;
	}

	
	public TdConstraints getExp() {

		return exp;
	}

	public void setExp(TdConstraints exp) {
		this.exp = exp;
	}

	public boolean isEmpty() {

		return empty;
	}
	
}
