package nt.dal;

import java.io.IOException;
import java.util.Objects;

import nt.dal.data.DALBlock;
import nt.dal.data.DALData;
import nt.dal.data.DALType;

/**
 * <p>
 * A prefix operator routine. Execute piece of code when a
 * parameter is prefixed by this operator. Block parameters
 * are run once before the prefix routine, unless auto-running
 * of blocks is disabled.
 * </p>
 */
public final class PrefixRoutine {
    private final PrefixRoutineRunnable routine;
    private final boolean autoRunBlocks;

    public PrefixRoutine(PrefixRoutineRunnable routine, boolean autoRunBlocks) {
        this.routine = Objects.requireNonNull(routine);
        this.autoRunBlocks = autoRunBlocks;
    }

    public PrefixRoutine(PrefixRoutineRunnable routine) {
        this.routine = Objects.requireNonNull(routine);
        autoRunBlocks = true;
    }

    /**
     * A block parameter runs once before the prefix routine sees it, so a block can yield the
     * value the prefix acts on.
     */
    public final DALData run(Routines routines, DALBlock env, DALData par) throws DALParseException, IOException {
        if (autoRunBlocks && par.getType() == DALType.BLOCK)
            ((DALBlock) par).runOnce(routines);
        return routine.run(routines, env, par);
    }

    /**
     * <p>
     * The prefix routine runner definition.
     * </p>
     */
    public interface PrefixRoutineRunnable {
        /**
         * <p>
         * Run the prefix.
         * </p>
         *
         * @param active  Active routines
         * @param env     Current environment where the operation happens.
         * @param par     The parameter changed by the prefix
         * @return Prefix routines can return a data result in the position of the parameter definition
         */
        DALData run(Routines active, DALBlock env, DALData par);
    }
}
