/*
 * Mutable box that lets any Java object pass through as a script value; it is always true, and set
 * replaces the wrapped object in place.
 */
package nt.dal.data;

import java.util.Objects;

public final class DALUserdata<T> extends DALData {
	private T data;
	
	public DALUserdata(T data) {
		this.data = data;
	}

	@Override
	public final DALType getType() {
		return DALType.USERDATA;
	}

	@Override
	public final boolean toJavaBoolean() {
		return true;
	}
	
	@Override
	public final String toJavaString() {
		return data.toString();
	}

	@Override
	public final DALUserdata<T> asDALUserdata() {
		return this;
	}
	
	@Override
	public boolean equals(DALData data) {
		// Objects.equals handles a null wrapped object on either side.
		return data.isUserdata() && Objects.equals(this.data, ((DALUserdata<?>)data).data);
	}
	
	public final void set(T data) {
		this.data = data;
	}
	
	public final T get() {
		return this.data;
	}

}
