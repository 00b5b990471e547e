/*
 * Immutable truth value whose numeric conversions give 1 or 0, but which equals only other
 * BOOLEANs, so TRUE never equals INTEGER 1.
 */
package nt.dal.data;

public final class DALBoolean extends DALData {
	private final boolean bool;
	
	/**
	 * Package-private, so outside code obtains values through DALData.valueOf, which hands out the
	 * shared TRUE and FALSE.
	 */
	DALBoolean(boolean value) {
		this.bool = value;
	}
	
	@Override
	public final DALType getType() {
		return DALType.BOOLEAN;
	}

	@Override
	public final boolean toJavaBoolean() {
		return this.bool;
	}
	
	@Override
	public final String toJavaString() {
		return this.bool ? "true" : "false";
	}

	@Override
	public final DALBoolean asDALBoolean() {
		return this;
	}

	@Override
	public final int toJavaInt() {
		return this.bool ? 1 : 0;
	}
	
	@Override
	public final long toJavaLong() {
		return this.bool ? 1L : 0L;
	}
	
	@Override
	public final float toJavaFloat() {
		return this.bool ? 1f : 0f;
	}
	
	@Override
	public final double toJavaDouble() {
		return this.bool ? 1d : 0d;
	}
	
	@Override
	public final boolean isImmutable() {
		return true;
	}
	
	@Override
	public final boolean equals(DALData data) {
		return data.isBoolean() && this.bool == data.toJavaBoolean();
	}
	
	@Override
	public final int hashCode() {
		int hash = 7;
		// True hashes to 71*7+1 = 498, false to 497.
		hash = 71 * hash + (this.bool ? 1 : 0);
		return hash;
	}

}
