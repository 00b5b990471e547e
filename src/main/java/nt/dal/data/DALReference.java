package nt.dal.data;

/**
 * A mutable reference to a slot inside a compound structure, such as an array element or a block attribute.
 * */

public abstract class DALReference extends DALData {
	
	/**
	 * Package-private, so every reference kind lives in this package.
	 */
	DALReference() {}
	
	@Override
	public final DALType getType() {
		return DALType.REFERENCE;
	}

	@Override
	public final boolean toJavaBoolean() {
		// Always true, whatever the referenced slot holds, even null.
		return true;
	}
	
	@Override
	public final DALReference asDALReference() {
		return this;
	}
	
	public abstract void setValue(DALData value);
	public abstract DALData getValue();
}
