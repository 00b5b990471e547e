package nt.dal;

import java.util.Objects;

import nt.dal.data.DALBlock;

/**
 * <p>
 * An operator routine. Execute piece of code when a block
 * is executed with a specific operator inside. Blocks on both
 * sides will be executed before the operator is executed,
 * unless auto-running of blocks is disabled.
 * </p>
 */
public class OperatorRoutine {
    private final OperatorRoutineRunnable routine;
    private final boolean autoRunBlocks;

    /**
     * With autoRunBlocks false, blocks on either side reach the routine unrun, as the assign
     * operator needs for its targets.
     */
    public OperatorRoutine(OperatorRoutineRunnable routine, boolean autoRunBlocks) {
        this.routine = Objects.requireNonNull(routine);
        this.autoRunBlocks = autoRunBlocks;
    }

    public OperatorRoutine(OperatorRoutineRunnable routine) {
        this.routine = Objects.requireNonNull(routine);
        autoRunBlocks = true;
    }

    /**
     * Both sides must be non-null even when an operator uses only one; the empty parameters
     * constant fits here.
     */
    public final void run(Routines routines, DALBlock env, Parameters beforeParameters, Parameters afterParameters) {
        if (beforeParameters == null || afterParameters == null)
            throw new NullPointerException();
        if (autoRunBlocks) {
            // The left side runs before the right side.
            beforeParameters.runAllBlocks(routines);
            afterParameters.runAllBlocks(routines);
        }
        routine.run(routines, env, beforeParameters, afterParameters);
    }

    /**
     * <p>
     * The operator routine runner definition.
     * </p>
     */
    public interface OperatorRoutineRunnable {
        /**
         * <p>
         * Run the operator routine
         * </p>
         *
         * @param active           Routines containing this operator definition
         * @param env              Current environment used (the block where the operator is).
         * @param beforeParameters The parameters before the operator
         * @param afterParameters  The parameters after the operator
         */
        void run(Routines active, DALBlock env, Parameters beforeParameters, Parameters afterParameters);
    }
}
