/*
 * Wraps a Java array of DALData as a script ARRAY with indexed access, resizing aligned at either
 * end, and references to single slots. Resize replaces the array field, so list views taken
 * earlier keep the old array. ArrayReference reads the field on each call, so it follows the new
 * one.
 */
package nt.dal.data;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public final class DALArray extends DALData {
	private DALData[] array;
	
	public DALArray(int length) {
		this.array = new DALData[length];
	}
	
	/**
	 * A caller-supplied array is kept as is, not copied, so writes on either side are seen by the
	 * other.
	 */
	public DALArray(DALData... data) {
		this.array = data;
	}
	
	public DALArray(List<DALData> list) {
		this.array = list.toArray(new DALData[list.size()]);
	}
	
	public DALArray(Collection<DALData> c) {
		this.array = c.toArray(new DALData[c.size()]);
	}
	
	public DALArray(Supplier<DALData[]> s) {
		this.array = s.get();
	}
	
	@Override
	public final DALType getType() {
		return DALType.ARRAY;
	}

	@Override
	public final boolean toJavaBoolean() {
		return array.length > 0;
	}
	
	@Override
	public final String toJavaString() {
		return Arrays.toString(array);
	}

	@Override
	public final DALArray asDALArray() {
		return this;
	}
	
	@Override
	public final boolean equals(DALData data) {
		// Arrays.equals compares element by element through DALData.equals, so two arrays are
		// equal when they have the same length and equal elements in order.
		return data.isArray() && Arrays.equals(this.array, data.asDALArray().array);
	}
	
	@Override
	public final List<DALData> toJavaList() {
		// Arrays.asList gives a fixed-size view backed by the current array: set writes through,
		// but add or remove throw.
		return Arrays.asList(this.array);
	}
	
	@Override
	public final Map<DALData, DALData> toJavaMap() {
		Map<DALData, DALData> map = new HashMap<>();
		for(int i = 0; i < array.length; i++) {
			// Each key is the element's index, so an array of three maps 0, 1 and 2 to its
			// elements.
			map.put(new DALInteger(i), array[i]);
		}
		return map;
	}
	
	public final int length() {
		return array.length;
	}
	
	/**
	 * Re-sizes the array.
	 * If atEnd is true, the index = 0 maps to old index = 0, etc., and the array grows or shrinks at its end.
	 * Otherwise the elements stay aligned to the end of the array and it grows or shrinks at its start.
	 * */
	public final void resize(int newSize, boolean atEnd) {
		if(atEnd) {
			array = Arrays.copyOf(array, newSize);
		} else {
			int len,off;
			DALData[] aux = array;
			array = new DALData[newSize];
			len = (newSize < aux.length) ? newSize : aux.length;
			// Shrinking from 5 to 3 gives len 3 and off 2, keeping old slots 2 to 4. Growing from
			// 3 to 5 gives off 0 and copies into new slots 2 to 4, leaving 0 and 1 null.
			off = (len < aux.length) ? aux.length-newSize : 0;
			System.arraycopy(aux, off, array, array.length-len, len);
		}
	}
	
	public final void set(int index, DALData value) {
		array[index] = value;
	}
	
	public final DALData get(int index) {
		return array[index];
	}
	
	public final DALReference getReference(int index) {
		return new ArrayReference(index);
	}
	
	public static final void arraycopy(DALArray a1, int off1, DALArray a2, int off2, int len) {
		System.arraycopy(a1.array, off1, a2.array, off2, len);
	}
	
	private final class ArrayReference extends DALReference {

		private final int index;
		
		private ArrayReference(int index) {
			this.index = index;
		}
		
		@Override
		public final void setValue(DALData value) {
			// The index is fixed but the array is read at each call, so after a shrink below it
			// this throws ArrayIndexOutOfBoundsException.
			DALArray.this.array[this.index] = value;
		}

		@Override
		public final DALData getValue() {
			return DALArray.this.array[this.index];
		}

		@Override
		public final String toJavaString() {
			return "ref[array] = "+DALArray.this.array[this.index];
		}
		
		@Override
		public final boolean equals(DALData data) {
			return data instanceof ArrayReference && this.index == ((ArrayReference)data).index
					&& this.owner() == ((ArrayReference)data).owner();
		}
		
		private DALArray owner() {
			return DALArray.this;
		}
		
	}

}
