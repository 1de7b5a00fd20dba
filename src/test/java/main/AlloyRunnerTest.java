/*
 * Tests run AlloyRunner on files passed as arguments, on models read from standard input, and
 * through solve directly. Printed output is captured by swapping System.out, then cut down to the
 * sat and unsat lines so the verdicts can be compared in order.
 */
package main;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;

public class AlloyRunnerTest {
  /**
   * Restores the previous System.out in finally, so a failing job cannot leave later tests writing
   * into this buffer.
   */
  private static String printed(Runnable job) {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      job.run();
    } finally {
      System.setOut(old);
    }
    return out.toString();
  }

  /**
   * matches needs the whole line to fit, so instance lines that merely contain "sat" are not
   * counted.
   */
  private static List<String> verdicts(String text) {
    return Arrays.stream(text.split("\n")).filter(l -> l.matches("(un)?sat")).collect(Collectors.toList());
  }

  @Test
  public void eachFileIsSolvedOnItsOwn() throws Exception {
    Path a = Files.writeString(Files.createTempFile("a", ".als"), "sig A {}\nrun { some A } for 2\n");
    // This model contradicts itself, so the expected sat-then-unsat order also checks that files
    // are solved in argument order.
    Path b = Files.writeString(Files.createTempFile("b", ".als"), "sig A {}\nrun { some A and no A }\n");
    String out = printed(() -> AlloyRunner.main(new String[] {a.toString(), b.toString()}));
    assertTrue(out.contains("this/A={A$0"));
    assertEquals(Arrays.asList("sat", "unsat"), verdicts(out));
  }

  @Test(timeout = 60000)
  public void stdinSolvesEachModelUntilQuit() {
    // "reset" separates the two models, and "quit" ends reading.
    System.setIn(new ByteArrayInputStream(
        "sig A {}\nrun { no A }\nreset\nsig A {}\nrun { some A and no A }\nquit\n".getBytes()));
    String out = printed(() -> AlloyRunner.main(new String[0]));
    assertEquals(Arrays.asList("sat", "unsat"), verdicts(out));
    // This input has no quit, so the end of input alone must stop main; the timeout catches a
    // hang.
    System.setIn(new ByteArrayInputStream("sig A {}\nrun { some A and no A }\n".getBytes()));
    assertEquals(Arrays.asList("unsat"), verdicts(printed(() -> AlloyRunner.main(new String[0]))));
  }

  @Test
  public void solveGivesEachCommandInOrder() {
    String result = AlloyRunner.solve(
        "sig A {}\nassert Holds { all a: A | a in A }\nrun { some A } for 1\ncheck Holds for 2\n");
    assertTrue(result.contains("this/A={A$0}"));
    // The assertion always holds, so check reports unsat after the run's sat.
    assertTrue(result.endsWith("\nsat\nunsat\n"));
  }

  @Test
  public void errors() {
    assertEquals("", AlloyRunner.solve("sig A {"));
    String[] result = new String[1];
    // An array element lets the lambda store solve's return value. N & none is always empty, so a
    // warning comes before the verdict.
    String out = printed(() -> result[0] = AlloyRunner.solve("sig N {}\nrun { some N & none }\n"));
    assertTrue(out.startsWith("Relevance Warning:"));
    assertEquals("unsat\n", result[0]);
  }
}
