/*
 * Base of every script value: getType reports the kind and the is* tests compare against it. The
 * as* casts and toJava conversions throw ClassCastException unless a subclass overrides the ones
 * its kind supports. Java equality is routed to the abstract equals(DALData), toString to
 * toJavaString, and hashCode throws unless overridden. The valueOf overloads map Java values to
 * the matching subclass and wrap anything else in DALUserdata.
 */
package nt.dal.data;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public abstract class DALData {
	/**
	 * Package-private, so only classes in this package can extend DALData.
	 */
	DALData(){}
	
	public abstract DALType getType();
	public final boolean isInteger(){return getType() == DALType.INTEGER;}
	public final boolean isDecimal(){return getType() == DALType.DECIMAL;}
	public final boolean isBoolean(){return getType() == DALType.BOOLEAN;}
	public final boolean isString(){return getType() == DALType.STRING;}
	public final boolean isReference(){return getType() == DALType.REFERENCE;}
	public final boolean isArray(){return getType() == DALType.ARRAY;}
	public final boolean isBlock(){return getType() == DALType.BLOCK;}
	public final boolean isUserdata(){return getType() == DALType.USERDATA;}
	/**
	 * DALBoolean, DALDecimal and DALInteger return true here; the default is mutable.
	 */
	public boolean isImmutable(){return false;}
	
	/**
	 * Each cast fails by default, and a subclass overrides the matching one to return this;
	 * asDALArray on a DALInteger throws "Cannot cast INTEGER to ARRAY".
	 */
	public DALInteger asDALInteger(){throw new ClassCastException("Cannot cast "+getType()+" to INTEGER");}
	public DALDecimal asDALDecimal(){throw new ClassCastException("Cannot cast "+getType()+" to DECIMAL");}
	public DALBoolean asDALBoolean(){throw new ClassCastException("Cannot cast "+getType()+" to BOOLEAN");}
	public DALString asDALString(){throw new ClassCastException("Cannot cast "+getType()+" to STRING");}
	public DALReference asDALReference(){throw new ClassCastException("Cannot cast "+getType()+" to REFERENCE");}
	public DALArray asDALArray(){throw new ClassCastException("Cannot cast "+getType()+" to ARRAY");}
	public DALBlock asDALBlock(){throw new ClassCastException("Cannot cast "+getType()+" to BLOCK");}
	public <T> DALUserdata<T> asDALUserdata(){throw new ClassCastException("Cannot cast "+getType()+" to USERDATA");}
	
	/**
	 * The numeric conversions fail unless overridden; DALBoolean, DALDecimal and DALInteger
	 * override all four.
	 */
	public int toJavaInt(){throw new ClassCastException("Cannot cast "+getType()+" to java int");}
	public long toJavaLong(){throw new ClassCastException("Cannot cast "+getType()+" to java long");}
	public float toJavaFloat(){throw new ClassCastException("Cannot cast "+getType()+" to java float");}
	public double toJavaDouble(){throw new ClassCastException("Cannot cast "+getType()+" to java double");}
	public abstract boolean toJavaBoolean();
	public abstract String toJavaString();
	public List<DALData> toJavaList(){throw new ClassCastException("Cannot cast "+getType()+" to java List<DALData>");}
	public Map<DALData,DALData> toJavaMap(){throw new ClassCastException("Cannot cast "+getType()+" to java Map<DALData, DALData>");}
	
	/**
	 * Shared instances of immutable classes, so handing them out many times is harmless.
	 */
	public final static DALInteger MINUSONE = new DALInteger(-1);
	public final static DALInteger ZERO = new DALInteger(0);
	public final static DALInteger ONE = new DALInteger(1);
	public final static DALBoolean TRUE = new DALBoolean(true);
	public final static DALBoolean FALSE = new DALBoolean(false);
	public final static DALString EMPTY_STRING = new DALString("");
	
	@Override
	public final String toString() {
		return toJavaString();
	}
	@Override
	public int hashCode(){throw new UnsupportedOperationException();}
	@Override
	public final boolean equals(Object obj) {
		// Non-DALData objects, null included, are never equal; everything else goes to the typed
		// equals.
		return obj instanceof DALData && equals((DALData) obj);
	}
	
	public abstract boolean equals(DALData data);
	
	/**
	 * Fallback for any other object: overload resolution prefers the more specific overloads
	 * below, so only types without one are wrapped as DALUserdata.
	 */
	public static final <T> DALData valueOf(T value){return new DALUserdata<>(value);}
	public static final DALData valueOf(DALData value){return value;}
	
	public static final DALData valueOf(byte value){return new DALInteger(value);}
	public static final DALData valueOf(short value){return new DALInteger(value);}
	public static final DALData valueOf(int value){return new DALInteger(value);}
	public static final DALData valueOf(long value){return new DALInteger(value);}
	public static final DALData valueOf(float value){return new DALDecimal(value);}
	public static final DALData valueOf(double value){return new DALDecimal(value);}
	/**
	 * Booleans reuse TRUE and FALSE rather than allocating.
	 */
	public static final DALData valueOf(boolean value){return value ? TRUE : FALSE;}
	public static final DALData valueOf(char value){return new DALString(value);}
	/**
	 * The boxed overloads unbox first, so a null argument throws NullPointerException.
	 */
	public static final DALData valueOf(Byte value){return new DALInteger(value.byteValue());}
	public static final DALData valueOf(Short value){return new DALInteger(value.shortValue());}
	public static final DALData valueOf(Integer value){return new DALInteger(value.intValue());}
	public static final DALData valueOf(Long value){return new DALInteger(value.longValue());}
	public static final DALData valueOf(Float value){return new DALDecimal(value.floatValue());}
	public static final DALData valueOf(Double value){return new DALDecimal(value.doubleValue());}
	public static final DALData valueOf(Boolean value){return value.booleanValue() ? TRUE : FALSE;}
	public static final DALData valueOf(Character value){return new DALString(value.charValue());}
	public static final DALData valueOf(String value){return new DALString(value);}
	public static final DALData valueOf(DALData[] value){return new DALArray(value);}
	public static final DALData valueOf(List<DALData> value){return new DALArray(value);}
	public static final DALData valueOf(Collection<DALData> value){return new DALArray(value);}
	public static final DALData valueOf(Supplier<DALData[]> value){return new DALArray(value);}
	/**
	 * The map is wrapped, not copied, in a parentless plain-object block.
	 */
	public static final DALData valueOf(Map<DALData,DALData> value){return DALBlock.asObjectFromMap(value);}
}
