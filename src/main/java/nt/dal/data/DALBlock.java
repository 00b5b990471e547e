/*
 * Backs script blocks and plain objects with a caller-supplied attribute map plus a parent link,
 * and exposes the map for reads, writes and slot references. Subclasses supply run, and safeRun
 * and runOnce wrap its checked exceptions in RuntimeException. runOnce skips the call once the
 * runOnce flag is set. BlockAsObject is the plain-object case whose run just sets that flag.
 */
package nt.dal.data;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import nt.dal.DALParseException;
import nt.dal.Routines;

/**
 * A DALBlock is a runnable block holding a map of attributes;
 * it can also be used as a plain object.
 * */
public abstract class DALBlock extends DALData {

	DALBlock parent;
	final Map<DALData,DALData> attributes;
	protected boolean runOnce;
	
	/**
	 * The map is stored, not copied, so the block and whoever built the map share later changes.
	 */
	protected DALBlock(DALBlock parent, Map<DALData,DALData> attributes) {
		if(attributes == null)
			throw new NullPointerException();
		this.parent = parent;
		this.attributes = attributes;
	}
	
	@Override
	public final DALType getType() {
		return DALType.BLOCK;
	}
	
	@Override
	public boolean toJavaBoolean() {
		return true;
	}
	
	@Override
	public final String toJavaString() {
		return this.attributes.toString();
	}
	
	@Override
	public final List<DALData> toJavaList() {
		// A new list of the values at call time, in the map's iteration order, with the keys
		// dropped.
		return this.attributes.values().stream().collect(Collectors.toList());
	}
	
	@Override
	public final Map<DALData,DALData> toJavaMap() {
		// Returns the live map, so changes through it change the block's attributes.
		return this.attributes;
	}
	
	@Override
	public final DALBlock asDALBlock() {
		return this;
	}

	@Override
	public final boolean equals(DALData data) {
		// Identity only: two distinct blocks with the same attributes are not equal.
		return this == data;
	}
	
	public final void setAttribute(DALData key, DALData value) {
		// Null keys are refused here and in the other attribute methods before the map is touched.
		if(key == null)
			throw new NullPointerException();
		this.attributes.put(key, value);
	}
	
	public final DALData getAttribute(DALData key) {
		if(key == null)
			throw new NullPointerException();
		return this.attributes.get(key);
	}
	
	public final DALData removeAttribute(DALData key) {
		if(key == null)
			throw new NullPointerException();
		return this.attributes.remove(key);
	}
	
	public final boolean containsAttribute(DALData key) {
		if(key == null)
			throw new NullPointerException();
		return this.attributes.containsKey(key);
	}
	
	public final Set<Map.Entry<DALData,DALData>> attributes() {
		return this.attributes.entrySet();
	}
	
	public final String toStringAttributes() {
		return this.attributes.toString();
	}
	
	public final void setParent(DALBlock parent) {
		this.parent = parent;
	}
	
	public final DALBlock getParent() {
		return this.parent;
	}
	
	public String getSourceCode(){return"";}
	
	public abstract void run(Routines routines) throws DALParseException,IOException;
	
	public final void safeRun(Routines routines) {
		try {
			run(routines);
		} catch(DALParseException|IOException ex) {throw new RuntimeException(ex);}
	}
	
	public final void runOnce(Routines routines) {
		// The flag is not set here; a run that should happen once must set runOnce itself, as
		// BlockAsObject does.
		if(this.runOnce)
			return;
		try {
			run(routines);
		} catch(DALParseException|IOException ex) {throw new RuntimeException(ex);}
	}
	
	public final DALReference getReference(DALData key) {
		return new BlockReference(key);
	}
	
	private final class BlockReference extends DALReference {

		private final DALData key;
		
		private BlockReference(DALData key) {
			this.key = key;
		}
		
		@Override
		public final void setValue(DALData value) {
			// Writes the map directly with the stored key, so a later getAttribute with an equal
			// key sees the value.
			DALBlock.this.attributes.put(this.key,value);
		}

		@Override
		public final DALData getValue() {
			return DALBlock.this.attributes.get(this.key);
		}

		@Override
		public final String toJavaString() {
			return "ref[block] = "+DALBlock.this.attributes.get(this.key);
		}
		
		@Override
		public final boolean equals(DALData data) {
			// Equal when the keys are equal and both refer into the same block instance.
			return data instanceof BlockReference && this.key.equals(((BlockReference)data).key)
					&& this.owner() == ((BlockReference)data).owner();
		}
		
		private DALBlock owner() {
			return DALBlock.this;
		}
	}
	
	private final static class BlockAsObject extends DALBlock {
		private BlockAsObject(DALBlock parent, Map<DALData,DALData> attributes) {
			super(parent,attributes);
		}
		@Override
		public final void run(Routines routines) {
			// A plain object has nothing to execute, so running it only marks it as run and later
			// runOnce calls return at once.
			this.runOnce = true;
		}
	}
	
	public final static DALBlock asObjectFromMap(DALBlock parent, Map<DALData,DALData> attributes) {
		return new BlockAsObject(parent, attributes);
	}
	
	public final static DALBlock asObjectFromMap(Map<DALData,DALData> attributes) {
		return new BlockAsObject(null, attributes);
	}
	
	public final static DALBlock asObject(DALBlock parent) {
		return new BlockAsObject(parent, new HashMap<>());
	}
	
	public final static DALBlock asObject() {
		return new BlockAsObject(null, new HashMap<>());
	}
}
