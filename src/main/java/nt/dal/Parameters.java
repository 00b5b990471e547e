/*
 * Wraps a list of DALData as the argument set handed to routines and operators. The addParameter
 * overloads turn Java values into DALData through DALData.valueOf before appending, while the
 * index accessors read straight from the list and throw on an out-of-range index. Routine and
 * OperatorRoutine call runAllBlocks before their runnable when auto-running is on, so block
 * arguments have already run once by the time a routine reads them.
 */
package nt.dal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nt.dal.data.DALBlock;
import nt.dal.data.DALData;
import nt.dal.data.DALType;

/**
 * <p>
 * A collection of parameters than will be passed to routines. This data
 * set is not treated as a simple list, so is not optimized for that
 * case
 * </p>
 */
public final class Parameters implements Iterable<DALData> {
    private final List<DALData> pars;

    /**
     * The list is kept, not copied, so later changes to it are seen here; an immutable list makes
     * the add and set methods throw.
     */
    public Parameters(List<DALData> list) {
        pars = list;
    }

    /**
     * len only sizes the first allocation; the set still starts empty.
     */
    public Parameters(int len) {
        pars = new ArrayList<>(len);
    }

    public Parameters() {
        pars = new ArrayList<>();
    }

    public final void addParameter(long value) {
        pars.add(DALData.valueOf(value));
    }

    public final void addParameter(Long value) {
        pars.add(DALData.valueOf(value));
    }

    public final void addParameter(double value) {
        pars.add(DALData.valueOf(value));
    }

    public final void addParameter(Double value) {
        pars.add(DALData.valueOf(value));
    }

    public final void addParameter(boolean value) {
        pars.add(DALData.valueOf(value));
    }

    public final void addParameter(Boolean value) {
        pars.add(DALData.valueOf(value));
    }

    public final void addParameter(String value) {
        pars.add(DALData.valueOf(value));
    }

    public final void addParameter(DALData[] value) {
        pars.add(DALData.valueOf(value));
    }

    public final void addParameter(Collection<DALData> value) {
        pars.add(DALData.valueOf(value));
    }

    public final void addParameter(Map<DALData, DALData> value) {
        pars.add(DALData.valueOf(value));
    }

    /**
     * Stored as given; a null entry is what isNull reports, and getParameterType, isType or
     * runAllBlocks would throw on it.
     */
    public final void addParameter(DALData value) {
        pars.add(value);
    }

    public final DALData getParameter(int index) {
        return pars.get(index);
    }

    public final void setParameter(int index, DALData value) {
        pars.set(index, value);
    }

    public final DALType getParameterType(int index) {
        return pars.get(index).getType();
    }

    public final boolean isType(int index, DALType type) {
        return pars.get(index).getType() == type;
    }

    public final boolean isNull(int index) {
        return pars.get(index) == null;
    }

    public final int getParameterCount() {
        return pars.size();
    }

    public final void runAllBlocks(Routines routines) {
        for (DALData data : pars)
            if (data.getType() == DALType.BLOCK)
                ((DALBlock) data).runOnce(routines);
    }

    /**
     * Returns a view sharing this list, so setParameter on either one is seen by the other.
     */
    public final Parameters subParameters(int startInclusive, int endExclusive) {
        return new Parameters(pars.subList(startInclusive, endExclusive));
    }

    public final Parameters subParameters(int startInclusive) {
        return new Parameters(pars.subList(startInclusive, pars.size()));
    }

    public final DALData asDALData() {
        return DALData.valueOf(pars);
    }

    @Override
    public final Iterator<DALData> iterator() {
        return pars.iterator();
    }

    /**
     * Shared by all callers; any add or set on it throws, as the backing empty list cannot change.
     */
    public static final Parameters EMPTY_PARAMETERS = new Parameters(Collections.emptyList());
}
