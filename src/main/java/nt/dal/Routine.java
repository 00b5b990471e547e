package nt.dal;

import java.util.Objects;

import nt.dal.data.DALBlock;

/**
 * <p>
 * The basic routine. This indicates a pece of code that will be
 * runned in diferents ways depending on the entered data
 * </p>
 */
public final class Routine {
    private final RoutineRunnable routine;
    private final boolean autoRunBlocks;

    public Routine(RoutineRunnable routine, boolean autoRunBlocks) {
        this.routine = Objects.requireNonNull(routine);
        this.autoRunBlocks = autoRunBlocks;
    }

    public Routine(RoutineRunnable routine) {
        this.routine = Objects.requireNonNull(routine);
        autoRunBlocks = true;
    }

    /**
     * Blocks among the parameters run before the routine unless auto-run is off, as for if and
     * loop, which choose when blocks run.
     */
    public final void run(Routines routines, DALBlock env, Parameters parameters) {
        if (parameters == null)
            throw new NullPointerException();
        if (autoRunBlocks)
            parameters.runAllBlocks(routines);
        routine.run(routines, env, parameters);
    }

    /**
     * <p>
     * The routine runner definition.
     * </p>
     */
    public interface RoutineRunnable {
        /**
         * <p>
         * Run the routine reference.
         * </p>
         *
         * @param active     Routines containing this routine definition
         * @param env        Current environment used (the block where the routine is called).
         * @param parameters The parameters associated with the routine call
         */
        void run(Routines active, DALBlock env, Parameters parameters);
    }
}
