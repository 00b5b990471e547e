/*
 * Unit tests for DAL values without any script. They check which type valueOf picks, the
 * conversions to Java values, and equality across integer, decimal, boolean and string. They also
 * check that references obtained from a block or an array read and write the underlying slot.
 */
package nt.dal.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class DALDataTest {

	@Test
	void valueOfPicksTheType() {
		assertEquals(DALType.INTEGER, DALData.valueOf(2).getType());
		assertEquals(DALType.DECIMAL, DALData.valueOf(2.5f).getType());
		assertEquals(DALType.STRING, DALData.valueOf('c').getType());
		assertSame(DALData.TRUE, DALData.valueOf(Boolean.TRUE));
		assertEquals(DALType.ARRAY, DALData.valueOf(List.of(DALData.ONE)).getType());
		assertEquals(DALType.BLOCK, DALData.valueOf(new HashMap<DALData, DALData>()).getType());
		assertEquals(DALType.USERDATA, DALData.valueOf(new StringBuilder()).getType());
	}

	@Test
	void conversionsAndEquality() {
		// The conversion truncates, so 2.9 becomes 2.
		assertEquals(2, DALData.valueOf(2.9).toJavaInt());
		assertEquals(1L, DALData.TRUE.toJavaLong());
		assertEquals("Cannot cast STRING to java int",
				assertThrows(ClassCastException.class, () -> DALData.valueOf("2").toJavaInt()).getMessage());
		// Integer and decimal compare equal in both directions, but TRUE never equals ONE, even
		// though TRUE converts to 1.
		assertTrue(DALData.valueOf(2).equals(DALData.valueOf(2.0)));
		assertTrue(DALData.valueOf(2.0).equals(DALData.valueOf(2)));
		assertFalse(DALData.TRUE.equals(DALData.ONE));
		assertFalse(DALData.ONE.equals(DALData.TRUE));
		assertFalse(DALData.valueOf("1").equals(DALData.ONE));
		assertFalse(DALData.EMPTY_STRING.toJavaBoolean());
	}

	@Test
	void referencesWriteThroughToBlocksAndArrays() {
		final DALBlock block = DALBlock.asObject();
		final DALData key = DALData.valueOf("k");
		block.getReference(key).setValue(DALData.ONE);
		assertEquals(DALData.ONE, block.getAttribute(DALData.valueOf("k")));
		// Two references are equal when they share the block and an equal key, even when the key
		// objects differ.
		assertTrue(block.getReference(key).equals(block.getReference(DALData.valueOf("k"))));
		assertFalse(block.getReference(key).equals(DALBlock.asObject().getReference(key)));
		block.removeAttribute(key);
		// After the attribute is removed, a new reference reads null.
		assertNull(block.getReference(key).getValue());

		final DALArray array = new DALArray(DALData.ZERO, DALData.ONE);
		final DALReference slot = array.getReference(1);
		slot.setValue(DALData.MINUSONE);
		assertEquals(DALData.MINUSONE, array.get(1));
		assertTrue(slot.equals(array.getReference(1)));
		assertFalse(slot.equals(new DALArray(2).getReference(1)));
		// Resizing with false pads at the front, giving [null, 0, -1], so the reference still
		// reads index 1 and now sees 0.
		array.resize(3, false);
		assertEquals(DALData.ZERO, slot.getValue());
		assertEquals("[null, 0, -1]", array.toJavaString());
	}
}
