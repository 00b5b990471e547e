/*
 * Immutable double-precision number: every constructor widens or parses its input into one double,
 * and conversions back to Java integer types truncate.
 */
package nt.dal.data;

public final class DALDecimal extends DALData {
	private final double number;
	
	public DALDecimal(int value) {
		this.number = value;
	}
	
	/**
	 * Converting a long to double rounds beyond 2^53, so 9007199254740993 becomes
	 * 9007199254740992.
	 */
	public DALDecimal(long value) {
		this.number = value;
	}
	
	public DALDecimal(float value) {
		this.number = value;
	}
	
	public DALDecimal(double value) {
		this.number = value;
	}
	
	public DALDecimal(boolean value) {
		this.number = (value ? 1 : 0);
	}
	
	public DALDecimal(char value) {
		this.number = value;
	}
	
	public DALDecimal(String value) {
		// Throws NumberFormatException on text that is not a double literal.
		this.number = Double.parseDouble(value);
	}

	@Override
	public final DALType getType() {
		return DALType.DECIMAL;
	}

	@Override
	public final boolean toJavaBoolean() {
		return this.number != 0;
	}
	
	@Override
	public final String toJavaString() {
		return Double.toString(this.number);
	}

	@Override
	public final DALDecimal asDALDecimal() {
		return this;
	}
	
	@Override
	public final int toJavaInt() {
		// The cast truncates toward zero and clamps to the int range: 2.9 gives 2, -2.9 gives -2,
		// NaN gives 0.
		return (int) this.number;
	}
	
	@Override
	public final long toJavaLong() {
		return (long) this.number;
	}
	
	@Override
	public final float toJavaFloat() {
		return (float) this.number;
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
		// Compares as double against both INTEGER and DECIMAL, so DECIMAL 2.0 equals INTEGER 2;
		// NaN equals nothing, itself included.
		return (t == DALType.INTEGER || t == DALType.DECIMAL) && this.number == data.toJavaDouble();
	}
	
	@Override
	public final int hashCode() {
		int hash = 3;
		hash = 79 * hash + (int) (Double.doubleToLongBits(this.number) ^ (Double.doubleToLongBits(this.number) >>> 32));
		return hash;
	}
}
