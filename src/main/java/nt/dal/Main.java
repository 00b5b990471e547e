/*
 * Registers the DALUtils basics plus an "echo" routine, runs test.dal with them and prints the
 * attributes of the block DAL.execute returns.
 */
package nt.dal;

import java.io.File;
import java.io.IOException;

import nt.dal.data.DALBlock;
import nt.dal.data.DALData;

/**
 * <p>
 * Example class
 * </p>
 */
public final class Main {

    public static void main(String[] args) throws DALParseException, IOException {
        final Routines routines = new Routines();
        initRoutines(routines);
        final DALBlock base = DAL.execute(new File("test.dal"), routines);
        System.out.println(base.toStringAttributes());
    }

    private static void initRoutines(Routines routines) {
        DALUtils.insertBasicFeatures(routines);
        // Block arguments run once first; then every argument is printed concatenated, with no
        // separator, on one line.
        routines.putRoutine("echo", (rou, env, pars) ->
        {
            final StringBuilder sb = new StringBuilder();
            for (DALData data : pars)
                sb.append(data);
            System.out.println(sb);
        });
    }

}
