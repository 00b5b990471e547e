/*
 * Interprets a token stream line by line against an environment block. A statement's first value
 * is read past blank lines. If a later value is a string naming an operator, the values before and
 * after it become that operator's two parameter lists. Otherwise the first value names a routine
 * that gets the rest of the line, and a lone unknown value is printed. Tokens become values
 * through prefixes, deferred block literals, arrays and literal decoding.
 */
package nt.dal;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nt.dal.DALReader.Token;
import nt.dal.data.DALBlock;
import nt.dal.data.DALData;

/**
 * Usado para correr el código fuente leído por un {@link DALReader}.
 */
public class DALRuntime {

    public static final void run(Routines routines, DALBlock env, DALReader code)
            throws DALParseException, IOException {
        try {
            // Both lists are reused across statements, so each dispatch clears them before the
            // next statement.
            final ArrayList<DALData> pars = new ArrayList<>();
            final ArrayList<DALData> afterPars = new ArrayList<>();
            main: while (true) {
                // Blank lines are skipped here, so trailing newlines end the run through the outer
                // EOF catch.
                final DALData firstPar = read(routines, env, code, true);
                try {
                    while (true) {
                        DALData par = read(routines, env, code, false);
                        if (par == null) {
                            break;
                        } else if (par.isString() && routines.hasOperator(par.toJavaString())) {
                            // The first value goes in front, so for a b + c the left list is [a,
                            // b] and the right is [c].
                            pars.add(0, firstPar);
                            final OperatorRoutine op = routines.getOperator(par.toJavaString());
                            try {
                                while (true) {
                                    par = read(routines, env, code, false);
                                    if (par == null) {
                                        break;
                                    }
                                    afterPars.add(par);
                                }
                            } catch (EOFException e) {}
                            // Reaching end of input while collecting the right side still runs the
                            // operator on what was read.
                            op.run(routines, env, new Parameters(pars),
                                    new Parameters(afterPars));
                            pars.clear();
                            afterPars.clear();
                            continue main;
                        }
                        pars.add(par);
                    }
                } catch (EOFException e) {}
                // End of input inside a line also falls through here, so a last statement without
                // a trailing newline still runs.
                final Routine routine = firstPar == null
                        ? null
                        : routines.getRoutine(firstPar.toJavaString());
                // With no routine, a bare value such as 42 alone on a line is printed, while extra
                // values on that line raise an error.
                if (routine == null) {
                    if (!pars.isEmpty()) {
                        throw new RuntimeException("routine \"" + firstPar + "\" not found");
                    }
                    printValue(firstPar);
                } else {
                    routine.run(routines, env, new Parameters(pars));
                    pars.clear();
                }
            }
        } catch (EOFException e) {}
    }

    private static void printValue(DALData par) {
        if (par == null) {
            System.out.println("null");
        } else {
            System.out.println(par);
        }
    }

    // ------------ funciones estáticas ------------

    private static DALData read(Routines routines, DALBlock env, 
            DALReader code, boolean isFirst) throws DALParseException, EOFException, IOException {
        // Only a statement's first value skips end-of-line tokens; later reads stop at them and
        // return null.
        final Token token = isFirst ? code.nextTokenIgnoreEOL() : code.nextToken();
        if (token.isEndOfLine()) {
            return null;
        }
        return applyPrefix(routines, env, code, token);
    }

    private static DALData applyPrefix(Routines routines, DALBlock env, DALReader code,
            Token token) throws DALParseException, IOException {
        if (!token.prefix) {
            return decodeValue(routines, env, token, false);
        }
        final String prefix = token.string;
        // Prefixes nest, so the one nearest the value applies first; the operand comes from
        // nextToken and may be the end-of-line token, decoded as a plain value.
        final DALData par = applyPrefix(routines, env, code, code.nextToken());
        return routines.getPrefix(prefix).run(routines, env, par);
    }

    private static DALData decodeValue(Routines routines, DALBlock env, Token value, boolean runBlock) {
        // Statement-level blocks stay unrun values; runBlock is true only for array elements,
        // whose blocks run at once.
        if (value.block) {
            if (runBlock) {
                final DALBlock block  = new SourceAsBlock(env, value.string);
                block.runOnce(routines);
                return block;
            } else {
                return new SourceAsBlock(env, value.string);
            }
        }
        if (value.isArray()) {
            return createArray(routines, env, value);
        }
        final String string = value.string;
        if (string.isEmpty()) {
            return DALData.EMPTY_STRING;
        }
        switch (string) {
        case "true":
            return DALData.TRUE;
        case "false":
            return DALData.FALSE;
        case "0":
            return DALData.ZERO;
        case "0.0":
        case "0f":
        case "0d":
            return DALData.valueOf(0.0);
        case "1.0":
        case "1f":
        case "1d":
            return DALData.valueOf(1.0);
        case "1":
            return DALData.ONE;
        }
        // Long.decode takes signs and radix prefixes, so 010 gives 8 and 0x10 gives 16; 1e3 falls
        // to the double parse as 1000.0. Quoted tokens arrive here too, so a quoted 12 becomes a
        // number.
        try {
            return DALData.valueOf(Long.decode(string));
        } catch (NumberFormatException e) {
            try {
                return DALData.valueOf(Double.parseDouble(string));
            } catch (NumberFormatException e1) {
                return DALData.valueOf(string);
            }
        }
    }
    
    private static DALData createArray(Routines routines, 
            DALBlock env, Token value) {
        final List<Token> parts = value.arrayParts();
        final DALData[] array = new DALData[parts.size()];
        int idx = 0;
        for (Token token: parts) {
            // Elements decode in order, so nested arrays recurse; a token's prefix flag is not
            // applied here.
            array[idx++] = decodeValue(routines, env, token, true);
        }
        return DALData.valueOf(array);
    }
    
    // --------- clase privada ---------
    
    private static final class SourceAsBlock extends DALBlock {

        private final String sourceCode;
        
        private SourceAsBlock(DALBlock env, String sourceCode) {
            super(env, new HashMap<>());
            this.sourceCode = sourceCode;
        }

        /**
         * Runs its own text with a fresh reader and itself as environment, after setting the
         * inherited runOnce flag.
         */
        @Override
        public final void run(Routines routines) throws DALParseException, IOException {
            runOnce = true;
            DALRuntime.run(routines, this, new DALReader(routines, sourceCode));
        }

        @Override
        public final String getSourceCode() {
            return sourceCode;
        }
    }
}
