package nt.dal;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import nt.dal.data.DALData;

/**
 * Test helper: routines joined as {@link Main} joins them, and the standard output of a run.
 */
final class Scripts {

    /**
     * Lets test bodies throw checked exceptions.
     */
    interface Run {
        void run() throws Exception;
    }

    private Scripts() {
    }

    /**
     * A fresh registry on each call, so tests that remove routines cannot affect one another.
     */
    static Routines routines() {
        final Routines routines = new Routines();
        DALUtils.insertBasicFeatures(routines);
        routines.putRoutine("echo", (rou, env, pars) -> {
            final StringBuilder sb = new StringBuilder();
            for (DALData data : pars)
                sb.append(data);
            System.out.println(sb);
        });
        return routines;
    }

    static String output(Run run) throws Exception {
        final PrintStream old = System.out;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush makes everything printed reach the buffer before it is read.
        System.setOut(new PrintStream(bytes, true));
        try {
            run.run();
        } finally {
            // Restored even when the run throws, so later tests print normally.
            System.setOut(old);
        }
        return bytes.toString();
    }

    /** Runs the source in a new environment and returns what it printed. */
    static String run(String source) throws Exception {
        return output(() -> DAL.execute(source, routines()));
    }
}
