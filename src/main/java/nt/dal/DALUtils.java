package nt.dal;

import java.io.IOException;
import java.util.Iterator;

import nt.dal.data.DALArray;
import nt.dal.data.DALBlock;
import nt.dal.data.DALData;
import nt.dal.data.DALDecimal;
import nt.dal.data.DALInteger;

/**
 * <p>
 * Very useful utilities for DAL, optional in some coding cases.
 * </p>
 */
public final class DALUtils {
    private DALUtils() {
    }

    /**
     * <p>
     * Routine defining the assign operator. This is the same as defining
     * this operator, so it will fail if the number of arguments at the left
     * and at the right don't match
     * </p>
     */
    public static final OperatorRoutine ASSIGN_OPERATOR = new OperatorRoutine((routines, env, bef, aft) -> {
        // The count is the larger of the two sides, so a side with fewer parameters fails in
        // getParameter instead of being skipped.
        int len = bef.getParameterCount();
        len = aft.getParameterCount() > len ? aft.getParameterCount() : len;
        if (len == 1) {
            // A reference target is written through the reference; any other value is used as the
            // attribute key in the current block only, never in a parent block.
            final DALData var = bef.getParameter(0);
            if (var.isReference())
                var.asDALReference().setValue(aft.getParameter(0));
            else
                env.setAttribute(var, aft.getParameter(0));
        } else
            for (int i = 0; i < len; i++) {
                final DALData var = bef.getParameter(i);
                if (var.isReference())
                    var.asDALReference().setValue(aft.getParameter(i));
                else
                    env.setAttribute(var, aft.getParameter(i));
            }
    }, false);

    /**
     * <p>
     * Routine for the get variable prefix. This will get the value
     * of any variable working on scope (the same block or parent blocks)
     * </p>
     */
    public static final PrefixRoutine GET_VARIABLE_VALUE = new PrefixRoutine((routines, env, par) -> {
        // Lookup starts in the current block and walks up the parents, so an inner variable
        // shadows an outer one of the same key.
        DALBlock base = env;
        do {
            if (base.containsAttribute(par))
                return base.getAttribute(par);
            base = base.getParent();
        } while (base != null);
        // Null when no block in the chain holds the key; callers get no error for an undefined
        // variable.
        return null;
    });

    /**
     * <p>
     * Routine for the get variable reference prefix. This will get the reference
     * of any variable working on scope (the same block or parent blocks)
     * </p>
     */
    public static final PrefixRoutine GET_VARIABLE_REFERENCE = new PrefixRoutine((routines, env, par) -> {
        DALBlock base = env;
        do {
            // The scope search is the same as for values, but this returns a reference, so a later
            // write lands in the block that owns the variable.
            if (base.containsAttribute(par))
                return base.getReference(par);
            base = base.getParent();
        } while (base != null);
        return null;
    });

    /**
     * <p>
     * Routine for the get reference value prefix. This will get
     * a reference value.
     * </p>
     */
    public static final PrefixRoutine GET_REFERENCE_VALUE = new PrefixRoutine((routines, env, par) -> {
        // Only a reference can be dereferenced; any other value is an error instead of being
        // returned as is.
        if (!par.isReference())
            throw new RuntimeException("Expected a valid reference");
        return par.asDALReference().getValue();
    });

    /**
     * <p>
     * Negates a boolean
     * </p>
     */
    public static final PrefixRoutine NEGATE_PREFIX = new PrefixRoutine((routines, env, par) -> par.toJavaBoolean() ? DALData.FALSE : DALData.TRUE);

    /**
     * <p>
     * Routines for the if else conditionals. The syntax is:<br>
     * <p>
     * if cond ; block [ ; elif ; cond ; block ; [.. elif block ..] ] [ ; else ; block ]
     * </p>
     * If else will run the first block found where the comprobation is true.<br>
     * {@code cond} is a boolean or defined by a comprobation.<br>
     * {@code block} is a block to run if the conditional was successful<br>
     * {@code elif} is a block to add a posible condition to run<br>
     * {@code else} is a block to run if all previous fails<br>
     * The way to define conditionals is: inicial, string to compare, standard<br>
     * <table>
     * <tr><th>String<th>Notes
     * <tr><td> eq|equals <td> Equality
     * <tr><td> noeq|noequals <td> Inequality
     * <tr><td> gr|greater <td> Greater
     * <tr><td> sm|small <td> Smaller
     * <tr><td> gr_eq|grater_equals <td> Greater or equals
     * <tr><td> sm_eq|small_equals <td> Smaller or equals
     * </table>
     * To check any other conditional you can use boolean before
     * the block (negating using the prefix [!])
     * </p>
     */
    public static final Routine IF_ELSE_CONDITIONALS = new Routine(DALUtils::doIfElseConditionals, false);

    /**
     * Parameters are read in order: cond, block or left, op, right, block, then elif or else. A
     * short list ends in NoSuchElementException from the iterator.
     */
    private static void doIfElseConditionals(Routines routines, DALBlock env, Parameters parameters) {
        final Iterator<DALData> pars = parameters.iterator();
        boolean result;
        do {
            DALData data1 = pars.next();
            DALData block = pars.next();
            // A block in the second place means the first value is already the condition;
            // otherwise the second value names the comparison.
            if (block.isBlock())
                result = data1.toJavaBoolean();
            else {
                final String op = block.toJavaString();
                DALData data2 = pars.next();
                block = pars.next();
                if (!block.isBlock())
                    throw new RuntimeException("Expected block after comprobation");
                result = switch (op) {
                    // Equality uses DALData.equals, while the ordering operators compare as
                    // doubles, so 2 and 2.0 are ordered as equal whatever equals says.
                    case "eq", "equals" -> data1.equals(data2);
                    case "noeq", "noequals" -> !data1.equals(data2);
                    case "gr", "greater" -> data1.toJavaDouble() > data2.toJavaDouble();
                    case "sm", "small" -> data1.toJavaDouble() < data2.toJavaDouble();
                    case "gr_eq", "grater_equals" -> data1.toJavaDouble() >= data2.toJavaDouble();
                    case "sm_eq", "small_equals" -> data1.toJavaDouble() <= data2.toJavaDouble();
                    default ->
                            throw new RuntimeException("Expected a valid string comparison operator or block");
                };
            }
            // Only the first true branch runs; the break skips every later elif and else.
            if (result) {
                block.asDALBlock().safeRun(routines);
                break;
            } else {
                // With no more parameters after a false condition, no block runs.
                if (!pars.hasNext())
                    return;
                switch (pars.next().toJavaString()) {
                    // An empty elif case falls through to the next loop pass, which reads the next
                    // condition.
                    case "elif" -> {
                    }
                    case "else" -> {
                        // Whatever follows the else block is never read.
                        block = pars.next();
                        if (!block.isBlock())
                            throw new RuntimeException("Expected block after \"else\"");
                        block.asDALBlock().safeRun(routines);
                        return;
                    }
                    default ->
                            throw new RuntimeException("Expected \"elif\", \"else\" or end of parameters after first comprobation");
                }
            }
        } while (true);
    }

    /**
     * <p>
     * Exception defining a loop stopping.
     * </p>
     */
    private final static class LoopExit extends RuntimeException {
        /**
         * The depth to reach
         */
        private int depth;
        /**
         * If it is "next" type, this must be true
         */
        private final boolean repeat;

        /**
         * The depth says how many enclosing loops the exit unwinds; repeat marks next as opposed
         * to end.
         */
        private LoopExit(boolean repeat, int depth) {
            this.repeat = repeat;
            this.depth = depth;
        }
    }

    /**
     * <p>
     * The loop routine. The first parameter must be a block
     * or a string. If the first parameter is a block, it will
     * keep running the block until a LoopExit exception is
     * thrown and the depth is achieved. If the string
     * is "next" this will run again the block, in other hand,
     * it will be broken. You can use the second parameter to
     * increase the depth of the next or end function.
     * </p>
     */
    public static final Routine LOOP_ROUTINE = new Routine((routines, env, pars) -> {
        // This routine does not auto-run blocks, so the block is kept as a body and run once per
        // pass here.
        switch (pars.getParameterType(0)) {
            case BLOCK -> {
                try {
                    final DALBlock block = pars.getParameter(0).asDALBlock();
                    while (true) {
                        try {
                            block.run(routines);
                        } catch (LoopExit exit) {
                            // Each loop the exit passes takes one off the depth; with depth 2 the
                            // inner loop rethrows and the outer one acts on it.
                            exit.depth--;
                            // Depth 0 or less is handled by the nearest loop, so a depth of 0 or
                            // below acts like 1.
                            if (exit.depth > 0)
                                throw exit;
                            else if (exit.repeat)
                                continue;
                            else
                                return;
                        }
                    }
                } catch (DALParseException | IOException ex) {
                    // Checked exceptions from running the block are wrapped, since the runnable
                    // cannot declare them.
                    throw new RuntimeException(ex);
                }
            }
            case STRING -> {
                // Without a second parameter the exit affects only the innermost loop.
                final int depth = pars.getParameterCount() > 1 ? pars.getParameter(1).toJavaInt() : 1;
                switch (pars.getParameter(0).toJavaString()) {
                    case "next" -> throw new LoopExit(true, depth);
                    case "end" -> throw new LoopExit(false, depth);
                    default -> throw new RuntimeException("Expected block or strings \"next\" or \"end\" in loop");
                }
            }
            default -> throw new RuntimeException("Expected block or strings \"next\" or \"end\" in loop");
        }
    }, false);

    /**
     * <p>
     * Sets the value using a data var. If the var is a
     * reference will set the reference to the value, in other
     * hand, will be set in the attribute with this var as
     * key
     * </p>
     *
     * @param env   The env set to put any attributes (if it is)
     * @param key   The key var
     * @param value The value to set
     */
    private static void setVar(DALBlock env, DALData key, DALData value) {
        // A reference key writes through the reference; any other key becomes an attribute of the
        // current block, not of a parent.
        if (key.isReference())
            key.asDALReference().setValue(value);
        else
            env.setAttribute(key, value);
    }

    /**
     * <p>
     * Array operations routine. The first parameter must be
     * a string defining the operation. Valid are:
     * <table>
     * <tr><th>Op | Parameter 2 | Parameter 3 | Parameter 4 | Parameter 5 | Parameter 6<th> Cmt
     * <tr><td> new <td> [Int] Size <td> [Var] Output var <td> - <td> - <td> - <td> Creates new array
     * <tr><td> get <td> [Array] Ref to array <td> [Int] Index <td> [Var] Output var <td> - <td> - <td> Get value
     * <tr><td> set <td> [Array] Ref to array <td> [Int] Index <td> [] Any value <td> - <td> - <td> Set value
     * <tr><td> [ref | reference] <td> [Array] Ref to array <td> [Int] Index <td> [Var] Output var <td> - <td> - <td> Get reference
     * <tr><td> copy <td> [Array] Ref to array <td> [Int] Source Index <td> [Array] Ref to array <td> [Int] Target Index <td> [Int] Num indices <td> Copy one to one in fast mode
     * <tr><td> resize <td> [Array] Ref to array <td> [Int] New Size <td> [Boolean] Clear old indices? <td> - <td> - <td> Resize
     * </table>
     * </p>
     */
    public static final Routine ARRAY_OPS = new Routine((routines, env, pars) -> {
        switch (pars.getParameter(0).toJavaString()) {
            case "new" -> {
                final int len = pars.getParameter(1).toJavaInt();
                setVar(env, pars.getParameter(2), new DALArray(len));
            }
            case "get" -> {
                final DALData array = pars.getParameter(1);
                // Checked after the write target so a wrong value fails with a message naming the
                // operation.
                if (!array.isArray())
                    throw new RuntimeException("Required valid array in array get routine");
                final int index = pars.getParameter(2).toJavaInt();
                setVar(env, pars.getParameter(3), array.asDALArray().get(index));
            }
            case "set" -> {
                final DALData array = pars.getParameter(1);
                if (!array.isArray())
                    throw new RuntimeException("Required valid array in array set routine");
                final int index = pars.getParameter(2).toJavaInt();
                array.asDALArray().set(index, pars.getParameter(3));
            }
            case "ref", "reference" -> {
                final DALData array = pars.getParameter(1);
                if (!array.isArray())
                    throw new RuntimeException("Required valid array in array ref routine");
                final int index = pars.getParameter(2).toJavaInt();
                setVar(env, pars.getParameter(3), array.asDALArray().getReference(index));
            }
            case "copy" -> {
                final DALData array1 = pars.getParameter(1);
                final DALData array2 = pars.getParameter(3);
                final int offset1 = pars.getParameter(2).toJavaInt();
                final int offset2 = pars.getParameter(4).toJavaInt();
                final int len = pars.getParameter(5).toJavaInt();
                // Both arguments must be arrays before the copy; offsets and length are passed on
                // unchecked.
                if (!array1.isArray() || !array2.isArray())
                    throw new RuntimeException("Required valid array in array copy routine");
                DALArray.arraycopy(array1.asDALArray(), offset1, array2.asDALArray(), offset2, len);
            }
            case "resize" -> {
                final DALData darray = pars.getParameter(1);
                if (!darray.isArray())
                    throw new RuntimeException("Required valid array in array resize routine");
                final DALArray array = darray.asDALArray();
                array.resize(pars.getParameter(2).toJavaInt(), pars.getParameter(3).toJavaBoolean());
            }
            default ->
                    throw new RuntimeException("Require a valid string in first array parameter. Valid Ops: new, get, set, [ref | reference]");
        }
    });

    /**
     * <p>
     * String operations routine. The first parameter must be
     * a string defining the operation. Valid are:
     * <table>
     * <tr><th>Op | Parameter 2 | Parameter 3 | Parameter 4<th> Cmt
     * <tr><td> concat <td> [String] String 1 <td> [String] String 2 <td> [Var] Output var <td> Concatenates strings and returns in the output
     * <tr><td> [len | length] <td> [String] String <td> [Var] Output var <td> - <td> Returns length in the output
     * <tr><td> compare <td> [String] String 1 <td> [String] String 2 <td> [Var] Output Var <td> Comprobates both strings
     * <tr><td> starts <td> [String] String 1 <td> [String] String 2 <td> [Var] Output var <td> Returns true if first starts with second string
     * <tr><td> ends <td> [String] String 1 <td> [String] String 2 <td> [Var] Output var <td> Returns true if first ends with second string
     * </table>
     * </p>
     */
    public static final Routine STRING_OPS = new Routine((routines, env, pars) -> {
        switch (pars.getParameter(0).toJavaString()) {
            case "concat" -> {
                // Both operands go through toJavaString, so numbers and other values concatenate
                // by their string form.
                final DALData concatString = DALData.valueOf(pars.getParameter(1).toJavaString().concat(pars.getParameter(2).toJavaString()));
                setVar(env, pars.getParameter(3), concatString);
            }
            case "len", "length" -> {
                final DALData len = DALData.valueOf(pars.getParameter(1).toJavaString().length());
                setVar(env, pars.getParameter(2), len);
            }
            case "compare" -> {
                // The result is String.compareTo: negative, zero or positive, not just -1, 0 or 1.
                final DALData cmp = DALData.valueOf(pars.getParameter(1).toJavaString().compareTo(pars.getParameter(2).toJavaString()));
                setVar(env, pars.getParameter(3), cmp);
            }
            case "starts" -> {
                final DALData res = DALData.valueOf(pars.getParameter(1).toJavaString().startsWith(pars.getParameter(2).toJavaString()));
                setVar(env, pars.getParameter(3), res);
            }
            case "ends" -> {
                final DALData res = DALData.valueOf(pars.getParameter(1).toJavaString().endsWith(pars.getParameter(2).toJavaString()));
                setVar(env, pars.getParameter(3), res);
            }
            default -> throw new RuntimeException("Require a valid string in first string parameter.");
        }
    });

    /**
     * <p>
     * Math operations routine. The first parameter must be a string defining the operation. Valid are:
     * <table>
     * <tr><th>Op | Parameter 2 | Parameter 3 | Parameter 4<th> Cmt
     * <tr><td> [add | sum] <td> [Var] Output var <td> [Num] Num 1<td> [Num] Num 2<td> ... <td>Adds any number of numbers
     * <tr><td> [sub | subtract] <td> [Var] Output var <td> [Num] Num 1<td> [Num] Num 2<td> ... <td>Subtracts any number of numbers
     * <tr><td> [mul | multiply] <td> [Var] Output var <td> [Num] Num 1<td> [Num] Num 2<td> ... <td>Multiplies any number of numbers
     * <tr><td> [div | divide] <td> [Var] Output var <td> [Num] Num 1<td> [Num] Num 2<td> ... <td>Divides any number of numbers
     * <tr><td> [inc | increase] <td> [Num] Num 1<td> [Var] Output var <td> - <td> - <td> Increases one
     * <tr><td> [dec | decrease] <td> [Num] Num 1<td> [Var] Output var <td> - <td> - <td> Decreases one
     * <tr><td> [pow | power] <td> [Num] Num 1<td> [Num] Num 2<td> [Var] Output var <td> - <td> Returns the power
     * </table>
     * </p>
     */
    public static final Routine MATH_OPS = new Routine((routines, env, pars) -> {
        // An op not in the switch does nothing and raises no error.
        switch (pars.getParameter(0).toJavaString()) {
            case "sum", "add" -> {
                // Four parameters means one output and exactly two operands; any other count goes
                // through the folding path.
                if (pars.getParameterCount() == 4)
                    setVar(env, pars.getParameter(1), doOperation('+', pars.getParameter(2), pars.getParameter(3)));
                else
                    doSeveralOperations('+', 1, env, pars);
            }
            case "sub", "subtract" -> {
                if (pars.getParameterCount() == 4)
                    setVar(env, pars.getParameter(1), doOperation('-', pars.getParameter(2), pars.getParameter(3)));
                else
                    doSeveralOperations('-', 1, env, pars);
            }
            case "mul", "multiply" -> {
                if (pars.getParameterCount() == 4)
                    setVar(env, pars.getParameter(1), doOperation('*', pars.getParameter(2), pars.getParameter(3)));
                else
                    doSeveralOperations('*', 1, env, pars);
            }
            case "div", "divide" -> {
                if (pars.getParameterCount() == 4)
                    setVar(env, pars.getParameter(1), doOperation('/', pars.getParameter(2), pars.getParameter(3)));
                else
                    doSeveralOperations('/', 1, env, pars);
            }
            case "inc", "increase" -> {
                final DALData value = pars.getParameter(1);
                // A decimal input gives a decimal result; anything else is read as a long, so 2.5
                // becomes 3.5 while an integer 2 becomes 3.
                if (value.isDecimal())
                    setVar(env, pars.getParameter(2), new DALDecimal(value.toJavaDouble() + 1.0));
                else
                    setVar(env, pars.getParameter(2), new DALInteger(value.toJavaLong() + 1));
            }
            case "dec", "decrease" -> {
                final DALData value = pars.getParameter(1);
                if (value.isDecimal())
                    setVar(env, pars.getParameter(2), new DALDecimal(value.toJavaDouble() - 1.0));
                else
                    setVar(env, pars.getParameter(2), new DALInteger(value.toJavaLong() - 1));
            }
            // The power is always a decimal, even for integer operands, so 2 and 3 give 8.0.
            case "pow", "power" ->
                    setVar(env, pars.getParameter(3), new DALDecimal(StrictMath.pow(pars.getParameter(1).toJavaDouble(), pars.getParameter(2).toJavaDouble())));
        }
    });

    private static DALData doOperation(char op, DALData o1, DALData o2) {
        return switch (op) {
            // One decimal operand makes the result decimal; two integers stay in long and can
            // overflow silently.
            case '+' -> (o1.isDecimal() || o2.isDecimal()) ? new DALDecimal(o1.toJavaDouble() + o2.toJavaDouble()) : new DALInteger(o1.toJavaLong() + o2.toJavaLong());
            case '-' -> (o1.isDecimal() || o2.isDecimal()) ? new DALDecimal(o1.toJavaDouble() - o2.toJavaDouble()) : new DALInteger(o1.toJavaLong() - o2.toJavaLong());
            case '*' -> (o1.isDecimal() || o2.isDecimal()) ? new DALDecimal(o1.toJavaDouble() * o2.toJavaDouble()) : new DALInteger(o1.toJavaLong() * o2.toJavaLong());
            // Two integers divide with truncation, so 7 / 2 gives 3, and dividing by integer zero
            // throws ArithmeticException.
            case '/' -> (o1.isDecimal() || o2.isDecimal()) ? new DALDecimal(o1.toJavaDouble() / o2.toJavaDouble()) : new DALInteger(o1.toJavaLong() / o2.toJavaLong());
            default -> throw new IllegalStateException();
        };
    }

    /**
     * Folds left to right: sub with 10, 3, 2 gives (10 - 3) - 2 = 5. With a single operand it is
     * stored unchanged.
     */
    private static void doSeveralOperations(char op, int offset, DALBlock env, Parameters pars) {
        final DALData var = pars.getParameter(offset);
        DALData result = pars.getParameter(offset + 1);
        final int len = pars.getParameterCount();
        for (int i = offset + 2; i < len; i++)
            result = doOperation(op, result, pars.getParameter(i));
        setVar(env, var, result);
    }

    /**
     * <p>
     * Inserts all above routines.
     * </p>
     *
     * @param routines The routines to add the new definitions.
     */
    public static final void insertBasicFeatures(Routines routines) {
        // Operator names also raise the longest operator length kept in routines.
        routines.putOperator("=", ASSIGN_OPERATOR);
        routines.putPrefix("$", GET_VARIABLE_VALUE);
        routines.putPrefix("&", GET_VARIABLE_REFERENCE);
        routines.putPrefix("*", GET_REFERENCE_VALUE);
        routines.putPrefix("!", NEGATE_PREFIX);
        routines.putRoutine("if", IF_ELSE_CONDITIONALS);
        routines.putRoutine("loop", LOOP_ROUTINE);
        routines.putRoutine("array", ARRAY_OPS);
        routines.putRoutine("string", STRING_OPS);
        routines.putRoutine("math", MATH_OPS);
    }
}
