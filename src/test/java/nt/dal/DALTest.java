/*
 * JUnit tests that run DAL scripts end to end and compare what they print or the error message
 * they raise. Most tests build routines through Scripts, where echo prints its parameters joined
 * with no separator. They cover the execute overloads and the shell, custom operators, prefixes
 * and routines, then variables, control flow, arrays, strings, math, literal reading and parse
 * errors. Each test reads its expected output from the order of the script's echo calls.
 */
package nt.dal;

import static nt.dal.Scripts.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nt.dal.data.DALBlock;
import nt.dal.data.DALData;

class DALTest {

    /**
     * getBytes uses the platform default charset, which is enough for the ASCII scripts used here.
     */
    private static InputStream stream(String source) {
        return new ByteArrayInputStream(source.getBytes());
    }

    /**
     * Expects any RuntimeException from the run and returns its message, so a test can pin the
     * exact wording of a script error.
     */
    private static String error(String source) {
        return assertThrows(RuntimeException.class, () -> run(source)).getMessage();
    }

    @Test
    void executesFromStringStreamAndFileIntoNewOrGivenEnvironment(@TempDir Path dir) throws Exception {
        final Routines routines = Scripts.routines();
        final DALBlock parent = DALBlock.asObject();
        parent.setAttribute(DALData.valueOf("p"), DALData.valueOf(7));
        final DALBlock env = DALBlock.asObject(parent);
        // Each overload that takes an environment returns the same block it was given, and $p
        // resolves through the parent block.
        assertSame(env, DAL.execute("q = $p", env, routines));
        assertSame(env, DAL.execute(stream("s = 2"), env, routines));
        final File file = dir.resolve("f.dal").toFile();
        Files.writeString(file.toPath(), "f = 3");
        assertSame(env, DAL.execute(file, env, routines));
        // p does not appear because it is set on the parent, and the order matches the order of
        // the three runs.
        assertEquals("{q=7, s=2, f=3}", env.toStringAttributes());

        // Without an environment, or with null, each call starts from a fresh block, so only its
        // one assignment shows.
        assertEquals("{f=3}", DAL.execute(file, routines).toStringAttributes());
        assertEquals("{s=2}", DAL.execute(stream("s = 2"), routines).toStringAttributes());
        // The cast selects the overload that takes a DALBlock for the null environment.
        assertEquals("{q=1}", DAL.execute("q = 1", (DALBlock) null, routines).toStringAttributes());
        assertEquals("{s=2}", DAL.execute(stream("s = 2"), null, routines).toStringAttributes());
    }

    @Test
    void shellKeepsOneEnvironmentAcrossRuns(@TempDir Path dir) throws Exception {
        final DALShell shell = new DALShell(Scripts.routines());
        shell.setEnvironmentValue("n", DALData.valueOf(2));
        shell.eval("m = $n");
        shell.execute(stream("k = $m"));
        final File file = dir.resolve("s.dal").toFile();
        Files.writeString(file.toPath(), "echo $k $n");
        // k came from m, and m came from n, so both print 2, and echo joins them as 22.
        assertEquals("22\n", Scripts.output(() -> shell.execute(file)));
        assertEquals(DALData.valueOf(2), shell.getEnvironmentValue("k"));
        assertFalse(shell.containsEnvironmentValue("z"));
    }

    @Test
    void routinesOperatorsAndPrefixesExtendTheLanguage() throws Exception {
        final Routines routines = Scripts.routines();
        // The operator gets the parameters before and after "+=", reads the current value of the
        // left name, adds the right value and stores the sum.
        routines.putOperator("+=", (rou, env, bef, aft) -> env.setAttribute(bef.getParameter(0),
                DALData.valueOf(env.getAttribute(bef.getParameter(0)).toJavaLong() + aft.getParameter(0).toJavaLong())));
        routines.putPrefix("#", (rou, env, par) -> DALData.valueOf(par.toJavaString().length()));
        final DALData v = DALData.valueOf("v");
        final Routine.RoutineRunnable blockRan = (rou, env, pars) ->
                System.out.println(pars.getParameter(0).asDALBlock().containsAttribute(v));
        routines.putRoutine("ran", blockRan);
        // With false, the block reaches the routine unrun, so v is not set and it prints false
        // where ran prints true.
        routines.putRoutine("kept", blockRan, false);
        // n becomes 3 + 2 = 5, and #hello becomes the length of "hello", which is also 5.
        assertEquals("5\n5\ntrue\nfalse\n", Scripts.output(() -> DAL.execute(
                "n = 3\nn += 2\necho $n\necho #hello\nran { v = 1 }\nkept { v = 1 }", routines)));

        routines.removeOperator("+=");
        routines.removePrefix("#");
        routines.removeRoutine("kept");
        // With the prefix removed, #hello is an ordinary word and is echoed as written.
        assertEquals("#hello\n", Scripts.output(() -> DAL.execute("echo #hello", routines)));
        assertThrows(RuntimeException.class, () -> DAL.execute("n = 3\nn += 2", routines));
        assertThrows(RuntimeException.class, () -> DAL.execute("kept { }", routines));
    }

    @Test
    void variablesReferencesAndLoneValues() throws Exception {
        // r holds a reference to a, so $r = 9 writes 9 into a and *$r reads it back. Since !$b
        // prints false, the value 2 counts as true. The last line holds only $a, and it prints 9.
        assertEquals("9 9 false false\n2\n9\n", run(
                "a b = 1 2\nr = &a\n$r = 9\necho $a \" \" *$r \" \" !true \" \" !$b\nif true { echo $b }\n$a"));
        assertEquals("routine \"nope\" not found", error("nope 1"));
        // Dereferencing fails because a holds an integer, not a reference.
        assertEquals("Expected a valid reference", error("a = 1\necho *$a"));
    }

    @Test
    void assignKeepsBlocksUnrunUntilUsed() throws Exception {
        // Assigning a block does not run it: echo shows it as {}, and it runs only when passed to
        // if.
        assertEquals("declared\nin f\n{}\nin f\n",
                run("f = { echo \"in f\" }\necho \"declared\"\necho $f\nif true $f"));
    }

    @Test
    void conditionalsPickTheFirstTrueBranch() throws Exception {
        // With x = 3, gr fails and elif eq matches, so only "eq" prints from the first chain.
        assertEquals("eq\nelse\nneg\n", run("x = 3\n"
                + "if $x gr 3 { echo \"gr\" } elif $x eq 3 { echo \"eq\" } else { echo \"else\" }\n"
                + "if false { echo \"no\" } else { echo \"else\" }\n"
                + "if !false { echo \"neg\" }\nif false { echo \"no\" }"));
    }

    @Test
    void comparisonWordsAndTheirErrors() throws Exception {
        final String[] words = { "eq", "equals", "noeq", "noequals", "gr", "greater", "sm", "small",
                "gr_eq", "grater_equals", "sm_eq", "small_equals" };
        final StringBuilder source = new StringBuilder();
        // Compares 2, 3.0 and 4 against 3 with every word, and echoes only the comparisons that
        // hold.
        for (String left : new String[] { "2", "3.0", "4" })
            for (String word : words)
                source.append("if ").append(left).append(' ').append(word).append(" 3 { echo \"")
                        .append(left).append(' ').append(word).append("\" }\n");
        // The 3.0 lines show that a decimal compares equal to the integer 3.
        assertEquals("2 noeq\n2 noequals\n2 sm\n2 small\n2 sm_eq\n2 small_equals\n"
                + "3.0 eq\n3.0 equals\n3.0 gr_eq\n3.0 grater_equals\n3.0 sm_eq\n3.0 small_equals\n"
                + "4 noeq\n4 noequals\n4 gr\n4 greater\n4 gr_eq\n4 grater_equals\n", run(source.toString()));

        assertEquals("Expected a valid string comparison operator or block", error("if 1 like 2 { }"));
        assertEquals("Expected block after comprobation", error("if 1 eq 2 3"));
        assertEquals("Expected block after \"else\"", error("if false { } else 5"));
        assertEquals("Expected \"elif\", \"else\" or end of parameters after first comprobation",
                error("if false { } otherwise { }"));
    }

    @Test
    void loopRunsUntilEndAndSkipsOnNext() throws Exception {
        // i goes 1, 2, 3, 4: 1 prints, 2 skips through next, 3 prints, and 4 ends the loop before
        // echo.
        assertEquals("1\n3\n", run("i = 0\nloop {\n math inc $i i\n if $i eq 2 { loop next }\n"
                + " if $i gr 3 { loop end }\n echo $i\n}"));
    }

    @Test
    void loopDepthReachesTheOuterLoop() throws Exception {
        // "loop next 2" continues the outer loop from the inner one, so "never" is skipped for n =
        // 1 and 2. "loop end 2" leaves both loops.
        assertEquals("in 1\nin 2\nout\n", run("n = 0\nloop {\n math inc $n n\n if $n gr 2 { loop end }\n"
                + " loop {\n  echo \"in \" $n\n  loop next 2\n }\n echo \"never\"\n}\n"
                + "loop {\n loop {\n  loop end 2\n }\n echo \"never\"\n}\necho \"out\""));
        assertEquals("Expected block or strings \"next\" or \"end\" in loop", error("loop again"));
    }

    @Test
    void arrayLiteralsAndOperations() throws Exception {
        // The block inside the literal runs while the array is built, so "ran" prints first and
        // the block shows as {}. Then b[1] gets a[0] through the reference r, and one element from
        // a at index 1 is copied to b at index 2.
        assertEquals("ran\n[1, [2, 3], {}]\n[x, 1, [2, 3]]\n", run("a = [ 1 [ 2 3 ] { echo \"ran\" } ]\necho $a\n"
                + "array new 3 b\narray set $b 0 \"x\"\narray get $a 0 v\narray ref $b 1 r\n$r = $v\n"
                + "array copy $a 1 $b 2 1\necho $b"));
    }

    @Test
    void arrayResizeAndErrors() throws Exception {
        // With true the resize keeps or pads at the end, and with false at the front, so [1..5]
        // cut to 3 gives [1, 2, 3] or [3, 4, 5]. The array held in the variable changes in place.
        assertEquals("[1, 2, 3]\n[null, null, 1, 2, 3]\n[3, 4, 5]\n[1, 2, 3, 4, 5, null]\n", run(
                "b = [ 1 2 3 4 5 ]\narray resize $b 3 true\necho $b\narray resize $b 5 false\necho $b\n"
                + "c = [ 1 2 3 4 5 ]\narray resize $c 3 false\necho $c\n"
                + "c = [ 1 2 3 4 5 ]\narray resize $c 6 true\necho $c"));
        assertEquals("Required valid array in array get routine", error("array get 5 0 v"));
        // The destination 2 is not an array, so copy fails.
        assertEquals("Required valid array in array copy routine", error("array copy [ 1 ] 0 2 0 1"));
    }

    @Test
    void stringLiteralsAndOperations() throws Exception {
        // compare gives -1 for "a" against "b". The later echoes check the \t, \", \\ and \n
        // escapes inside string literals.
        assertEquals("abcd 4 -1 true false\ntab\there \"q\" back\\slash\nnew\nline\n", run(
                "string concat \"ab\" \"cd\" s\nstring len $s n\nstring compare \"a\" \"b\" c\n"
                + "string starts $s \"ab\" st\nstring ends $s \"x\" en\necho $s \" \" $n \" \" $c \" \" $st \" \" $en\n"
                + "echo \"tab\\there \\\"q\\\" back\\\\slash\"\necho \"new\\nline\""));
    }

    @Test
    void mathOnIntegersAndDecimals() throws Exception {
        // add, sub, mul and div take the destination first, while inc, dec and pow take it last. 7
        // / 2 gives the integer 3, 7.0 / 2 gives 3.5, pow gives the decimal 8.0, and 0x10 + 1
        // gives 17.
        assertEquals("3 6 5 5.0 3 3.5 2 1.5 8.0 17\n", run("math add a 1 2\nmath add b 1 2 3\nmath sub c 10 3 2\n"
                + "math mul d 2 2.5\nmath div e 7 2\nmath div f 7.0 2\nmath inc 1 g\nmath dec 2.5 h\n"
                + "math pow 2 3 i\nmath add j 0x10 1\n"
                + "echo $a \" \" $b \" \" $c \" \" $d \" \" $e \" \" $f \" \" $g \" \" $h \" \" $i \" \" $j"));
    }

    @Test
    void readerSplitsOperatorsAndDecodesLiterals() throws Exception {
        // x=5 is split into three tokens without spaces. 0x10 reads as 16, 010 as octal 8, and ""
        // prints as nothing.
        assertEquals("5\n[16, 8, 2.5, true, a b, ]\n", run("x=5\necho $x\necho [ 0x10 010 2.5 true \"a b\" \"\" ]"));
    }

    @Test
    void parseErrorsNameTheLine() {
        // Parse errors begin with "line N:", and N is the line where the failing declaration
        // begins.
        assertEquals("line 2:\nInvalid end of file in string declaration",
                assertThrows(DALParseException.class, () -> run("a = 1\nx = \"abc")).getMessage());
        assertEquals("line 2:\nInvalid end of file in block declaration",
                assertThrows(DALParseException.class, () -> run("a = 1\nb = {\n c = 1\n")).getMessage());
        assertEquals("line 4:\nInvalid end of line in string declaration",
                assertThrows(DALParseException.class, () -> run("obj = {\n a = 1\n}\nx = \"abc\n")).getMessage());
    }
}
