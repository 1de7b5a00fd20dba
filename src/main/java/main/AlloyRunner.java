/*
 * Parses Alloy model text and runs every command in it, returning the outcome of each command as
 * text. main gets models either from the files named as arguments, solving each file on its own,
 * or from stdin. On stdin, lines build up until no more input is ready; the buffered model is then
 * solved and cleared. For each command, solve tries the MiniSat prover first and falls back to
 * SAT4J if that throws.
 */
package main;

import edu.mit.csail.sdg.alloy4.A4Reporter;
import edu.mit.csail.sdg.alloy4.Err;
import edu.mit.csail.sdg.alloy4.ErrorWarning;
import edu.mit.csail.sdg.ast.Command;
import edu.mit.csail.sdg.ast.Module;
import edu.mit.csail.sdg.parser.CompUtil;
import edu.mit.csail.sdg.translator.A4Options;
import edu.mit.csail.sdg.translator.A4Solution;
import edu.mit.csail.sdg.translator.TranslateAlloyToKodkod;
import kodkod.engine.satlab.SATFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class AlloyRunner {
  public static String solve(String modelstr) {
    // Warnings are printed and flushed at once, so they appear in order with the solver messages
    // on stdout.
    A4Reporter rep = new A4Reporter() {
      @Override
      public void warning(ErrorWarning msg) {
        System.out.print("Relevance Warning:\n" + msg.toString().trim() + "\n\n");
        System.out.flush();
      }
    };
    String result = "";

    try {
      Module world = CompUtil.parseEverything_fromString(rep, modelstr);
      A4Options options = new A4Options();
      // The same options object is used for every command, but the solver is set again on each
      // pass, so every command tries MiniSat first.
      for (Command command : world.getAllCommands()) {
        // Execute the command
        A4Solution ans = null;
        try{
          options.solver = SATFactory.get("minisat.prover");
          ans = TranslateAlloyToKodkod.execute_command(rep, world.getAllReachableSigs(), command, options);
          System.out.println("MiniSat");
        }catch(Exception e){
          // If this retry also throws an Err, the outer catch prints it and returns what has been
          // gathered so far.
          options.solver = SATFactory.get("sat4j");
          ans = TranslateAlloyToKodkod.execute_command(rep, world.getAllReachableSigs(), command, options);
          System.out.println("SAT4J");
        }
        // Print the outcome
        if(ans.satisfiable()) {
          // For example, with two commands where the first is sat and the second unsat, the result
          // is the instance text, then "sat\n", then "unsat\n".
          result += ans.toString();
          // If satisfiable...
          // You can query "ans" to find out the values of each set or type.
          // This can be useful for debugging.
          result += "sat\n";
        }else{
          result += "unsat\n";
        }
      }
      return result;
    }catch(Err e) {
      e.printStackTrace();
    }
    return result;
  }

  public static void main (String[] args) {
    String modelstr = "";
    
    System.setProperty("java.library.path", ".");

    if(args.length > 0) {
      for (String filename: args) {
        // Cleared for each file so models never mix; an unreadable file prints its stack trace and
        // is skipped.
        modelstr = "";
        File file = new File(filename);
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(file));
            String text = null;
            while ((text = reader.readLine()) != null) {
                modelstr += text + "\n";
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            continue;
        }
        System.out.print(solve(modelstr));
      }
    }else{
      // Read input from stdin
      BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
      try {
        String line = "";
        boolean quit = false;
        boolean reset = false;
        while(true) {
          // Read input if available
          if(input.ready() && !quit && !reset) {
            line = input.readLine();
            // The checks match anywhere in the line, so a line such as "reset_x" also triggers a
            // reset and is not kept.
            quit = line.contains("quit");
            reset = line.contains("reset");
            if (!quit && !reset)
              modelstr += line + "\n";
          } else {
            // If no lines are available, solve the example if it exists
            if(modelstr != "") {
              System.out.print(solve(modelstr));
              modelstr = "";
            }

            // Exit when supposed to quit, or continue looping if not
            if(quit) break;
            else if (reset) {
              modelstr = "";
              reset = false;
            } else {
              // Wait for more input; the end of the stream quits like a quit line.
              input.mark(1);
              // Reading one character blocks until input arrives; a result of -1 means end of
              // stream, and otherwise the reset gives the character back to readLine.
              quit = input.read() < 0;
              input.reset();
            }
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
