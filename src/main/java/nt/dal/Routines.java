/*
 * Keeps three separate name-keyed tables, for plain routines, operators and prefixes, so one name
 * may mean different things in each. Putting an existing name replaces the old entry, and the
 * runnable overloads wrap the lambda in the matching routine class, whose one-argument constructor
 * turns auto-running of blocks on. Lookups return null for unknown names.
 */
package nt.dal;

import java.util.HashMap;

/**
 * <p>
 * A set of routines to use in the execution. These are not static to allow
 * multiple environments at the same time without losses.
 * </p>
 */
public class Routines {
    private final HashMap<String, Routine> routines;
    private final HashMap<String, OperatorRoutine> operators;
    private final HashMap<String, PrefixRoutine> prefixes;
    /**
     * Longest operator name ever put; removing operators never lowers it, so it can exceed the
     * longest name still present.
     */
    private int maxOpLen;

    public Routines() {
        routines = new HashMap<>();
        operators = new HashMap<>();
        prefixes = new HashMap<>();
        maxOpLen = 0;
    }

    public final boolean hasOperator(String operator) {
        return operators.containsKey(operator);
    }

    public final boolean hasRoutine(String routine) {
        return routines.containsKey(routine);
    }

    public final boolean hasPrefix(String prefix) {
        return prefixes.containsKey(prefix);
    }

    public final OperatorRoutine getOperator(String name) {
        return operators.get(name);
    }

    public final Routine getRoutine(String name) {
        return routines.get(name);
    }

    public final PrefixRoutine getPrefix(String name) {
        return prefixes.get(name);
    }

    /**
     * Example: putting "=" sets the maximum to 1, then "==" raises it to 2; putRoutine and
     * putPrefix leave it unchanged.
     */
    public final void putOperator(String name, OperatorRoutine operator) {
        operators.put(name, operator);
        if (maxOpLen < name.length())
            maxOpLen = name.length();
    }

    /**
     * Pass false to get blocks on either side unrun, as DALUtils does for its assign operator.
     */
    public final void putOperator(String name, OperatorRoutine.OperatorRoutineRunnable operator, boolean autoRunBlocks) {
        putOperator(name, new OperatorRoutine(operator, autoRunBlocks));
    }

    public final void putOperator(String name, OperatorRoutine.OperatorRoutineRunnable operator) {
        putOperator(name, new OperatorRoutine(operator));
    }

    public final void putRoutine(String name, Routine routine) {
        routines.put(name, routine);
    }

    public final void putRoutine(String name, Routine.RoutineRunnable routine, boolean autoRunBlocks) {
        putRoutine(name, new Routine(routine, autoRunBlocks));
    }

    public final void putRoutine(String name, Routine.RoutineRunnable routine) {
        putRoutine(name, new Routine(routine));
    }

    public final void putPrefix(String name, PrefixRoutine prefix) {
        prefixes.put(name, prefix);
    }

    public final void putPrefix(String name, PrefixRoutine.PrefixRoutineRunnable prefix, boolean autoRunBlocks) {
        putPrefix(name, new PrefixRoutine(prefix, autoRunBlocks));
    }

    public final void putPrefix(String name, PrefixRoutine.PrefixRoutineRunnable prefix) {
        putPrefix(name, new PrefixRoutine(prefix));
    }

    /**
     * Returns the removed operator, or null if none had that name.
     */
    public final OperatorRoutine removeOperator(String name) {
        return operators.remove(name);
    }

    public final Routine removeRoutine(String name) {
        return routines.remove(name);
    }

    public final PrefixRoutine removePrefix(String name) {
        return prefixes.remove(name);
    }

    /**
     * 0 until the first operator is put.
     */
    public final int getMaxOperatorNameLength() {
        return maxOpLen;
    }
}
