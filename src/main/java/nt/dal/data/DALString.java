/*
 * Wraps a Java string as a DAL value of type STRING. It is true when non-empty, and it equals only
 * other string values with the same text.
 */
package nt.dal.data;

public final class DALString extends DALData {
	private final String string;
	
	public DALString(String value) {
		this.string = value;
	}
	
	public DALString(char value) {
		this.string = String.valueOf(value);
	}
	
	@Override
	public final DALType getType() {
		return DALType.STRING;
	}

	@Override
	public final boolean toJavaBoolean() {
		// An empty string is false, as an empty array is.
		return !this.string.isEmpty();
	}
	
	@Override
	public final String toJavaString() {
		return this.string;
	}

	@Override
	public final DALString asDALString() {
		return this;
	}
	
	@Override
	public final boolean equals(DALData data) {
		// The type check runs first, so a string holding digits never equals a number with the
		// same text.
		return data.isString() && this.string.equals(data.toJavaString());
	}
	
	@Override
	public final int hashCode() {
		return this.string.hashCode();
	}
}
