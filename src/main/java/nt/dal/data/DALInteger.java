/*
 * Immutable 64-bit integer: the constructors truncate, widen or decode their input to a long, and
 * toJavaInt keeps only the low 32 bits.
 */
package nt.dal.data;

public final class DALInteger extends DALData {
	private final long number;
	
	public DALInteger(int value) {
		this.number = value;
	}
	
	public DALInteger(long value) {
		this.number = value;
	}
	
	public DALInteger(float value) {
		// The cast truncates toward zero: 2.9 gives 2, -2.9 gives -2.
		this.number = (long) value;
	}
	
	public DALInteger(double value) {
		this.number = (long) value;
	}
	
	public DALInteger(boolean value) {
		this.number = (value ? 1 : 0);
	}
	
	public DALInteger(char value) {
		this.number = value;
	}
	
	public DALInteger(String value) {
		// Long.decode accepts a sign and 0x, # or leading-0 octal prefixes, so "0x1F" gives 31 and
		// "010" gives 8; other text throws NumberFormatException.
		this.number = Long.decode(value);
	}

	@Override
	public final DALType getType() {
		return DALType.INTEGER;
	}

	@Override
	public final boolean toJavaBoolean() {
		return this.number != 0;
	}
	
	@Override
	public final String toJavaString() {
		return Long.toString(this.number);
	}

	@Override
	public final DALInteger asDALInteger() {
		return this;
	}
	
	@Override
	public final int toJavaInt() {
		// Narrowing keeps the low 32 bits, so 4294967297 gives 1.
		return (int) this.number;
	}
	
	@Override
	public final long toJavaLong() {
		return this.number;
	}
	
	@Override
	public final float toJavaFloat() {
		return this.number;
	}
	
	@Override
	public final double toJavaDouble() {
		return this.number;
	}
	
	@Override
	public final boolean isImmutable() {
		return true;
	}
	
	@Override
	public final boolean equals(DALData data) {
		DALType t = data.getType();
		// Two INTEGERs compare exactly; against a DECIMAL both sides are compared as double, so
		// INTEGER 2 equals DECIMAL 2.0.
		return t == DALType.INTEGER ? this.number == data.toJavaLong()
				: t == DALType.DECIMAL && this.number == data.toJavaDouble();
	}
	
	@Override
	public final int hashCode() {
		int hash = 3;
		// Folds the high and low halves together, as Long.hashCode does; for 5 the result is
		// 31*3+5 = 98.
		hash = 31 * hash + (int)(this.number ^ (this.number >>> 32));
		return hash;
	}
}
