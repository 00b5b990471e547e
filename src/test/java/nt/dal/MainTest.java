/*
 * Runs Main with no arguments and checks its printed lines, ending with the top block.
 */
package nt.dal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void runsTestDalAndPrintsTheTopBlock() throws Exception {
        assertEquals("Hello from DAL\nx is 5\n{name=DAL, x=5}\n",
                Scripts.output(() -> Main.main(new String[0])));
    }
}
