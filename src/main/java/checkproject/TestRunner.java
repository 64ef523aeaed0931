/*
 * Runs the program under test for one input file and compares what it produced with the expected
 * output. Callers construct it and call execute, which starts the process, feeds it the input and
 * waits up to the timeout. They then call check, which compares output line by line and, when
 * memory checking is on, counts errors in the checker's report. Both steps record their outcome in
 * fields that isSuccess combines, and each difference found is printed and also collected for
 * getReport. The one-argument constructor sets runOnly, which attaches the process to the console
 * and skips input feeding.
 */
package checkproject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class TestRunner {

    private Files files;
    private String[] exec;
    /**
     * One count per mismatched, missing or extra line, or a single count for a missing output
     * file.
     */
    private int diffCounter = 0;
    private int memErrors = 0;
    private StringBuilder sb;
    /**
     * Set true only when the process ended within the timeout; its exit code is not examined.
     */
    private boolean successfulRun = false;
    private boolean runOnly = false; // flag to run the program in console mode for direct inspection

    public TestRunner(String[] exec) throws IOException {
        this.exec = exec;
        this.files = new Files(new File(Helper.stripExtension(new File(exec[0]).getName()) + ".in"));
        this.runOnly = true;
    }

    public TestRunner(String[] exec, File file) throws IllegalStateException, IOException {
        this.exec = exec;
        this.files = new Files(file);
        // An input needs at least one expected file, either for stdout or for file output.
        // Otherwise construction fails, and the controller skips that input.
        if (!files.getExpectedStdout().exists() && !files.getExpectedFileout().exists()) {
            throw new IllegalStateException(
                    String.format("Out-File(s) \"%s\" wurde nicht gefunden", files.getExpectedStdout().getName()));
        }
    }

    /**
     * Messages are printed at once and also kept, so getReport can return them later for the JUnit
     * export. The buffer is created on first use.
     */
    private void report(String message) {
        Console.out.println(message);
        if (sb == null) {
            sb = new StringBuilder();
        }
        sb.append(message + '\n');
    }

    private String encodeOutput(String str) {
        // encode output to show whitespaces at begin and end of lines
        return "|" + str + "|";
    }

    public void execute() {
        try {
            Process p = setupProcessBuilder().start();

            // write in-file to process input
            writeInputStream(p);

            int timeout = Configuration.getExecTimeout();
            ProcessHelper.waitForProcess(p, timeout);

            // A process still running after the wait has hit the timeout, and the run counts as
            // failed.
            if (ProcessHelper.isAlive(p)) {
                this.successfulRun = false;
                p.destroy();
                // With memory checking, the started process is the checker, so the program under
                // test is also killed by its executable name.
                if (Configuration.checkmem()) {
                    ProcessHelper.killProcess(new File(exec[0]).getName());
                }
                Console.out.println(String.format(
                        "** ERROR: Prozess wurde nach Erreichen des Timeouts von %d sek abgebrochen", timeout));
            } else {
                this.successfulRun = true;
            }
        } catch (IOException e) {
            Console.out.println("** ERROR: Prozess kann nicht gestartet werden");
            e.printStackTrace();
            this.successfulRun = false;
        } catch (InterruptedException e) {
            Console.out.println("** ERROR: Prozess wurde unterbrochen");
            e.printStackTrace();
            this.successfulRun = false;
        }
    }

    private void writeInputStream(Process p) throws IOException {

	// In run-only mode stdin is inherited from the console, so nothing is fed from a file.
	if (runOnly) {
	    return;
	}

        OutputStream ps = p.getOutputStream();
        try (FileReader fr = new FileReader(this.files.getStdin())) {
            BufferedLineReader blr = new BufferedLineReader(fr);
            PrintWriter pw = new PrintWriter(ps);

            String line;
            // Only a # line at the very start of the file opens a header; later # lines are passed
            // to the process.
            boolean firstLine = true;
            boolean headerPending = false;

            // Example: lines "# a", "# b", blank, "5" feed only 5. Lines "# a", "5" print a
            // warning and feed 5. If the first line lacks #, every line is fed, including later #
            // lines.
            while ((line = blr.readLine()) != null) {
                if (firstLine && line.startsWith("#")) {
                    // a leading # line starts the header, which is not passed to the process
                    headerPending = true;
                    firstLine = false;
                    continue;
                } else if (headerPending && line.startsWith("#")) {
                    continue; // skip lines starting with # in header
                } else if (headerPending && "".equals(line)) {
                    headerPending = false;
                    continue;
                } else if (headerPending) {
                    Console.out.println(
                            "** WARNING: Der Header der In-Datei wird nicht mit einer Leezeile beendet.");
                    headerPending = false;
                }
                pw.println(line);
                // Flushing after each line hands it to the process right away instead of when the
                // buffer fills.
                pw.flush();
                firstLine = false;
            }
            pw.flush();
            // Closing the writer closes the process stdin, so the program sees end of input.
            pw.close();
        }
    }

    private ProcessBuilder setupProcessBuilder() {
        ProcessBuilder pb = new ProcessBuilder();

	if (runOnly) {
	    pb.inheritIO();
	}

        if (Configuration.checkmem()) {
            // The memory checker wraps the program: its own options come first, and the program
            // command follows the -- marker.
            String dr = new File(Configuration.getDrMemoryPath(), "/bin/drmemory").getPath();
            File logDir = new File(Configuration.getDrMemoryLogPath());
            ArrayList<String> list = new ArrayList<>(
                    Arrays.asList(dr, "-batch", "-brief", "-prefix_style", "1", "-logdir", logDir.getPath(), "--"));
            Collections.addAll(list, exec);
            pb.command(list);
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
            // The checker's stderr goes to the per-input report file, which check later scans for
            // lines starting with "Error #".
            pb.redirectError(
                    ProcessBuilder.Redirect.to(new File(Configuration.getCheckmemReportFile(files.getStdin()))));
        } else {
            pb.command(exec);
            if (!runOnly) {
                // Nothing reads stderr here, so it is discarded rather than left to fill the pipe.
                pb.redirectError(ProcessBuilder.Redirect.DISCARD);
            }
        }

	if (!runOnly) {
	    pb.redirectInput();
	    pb.redirectOutput(this.files.getProgramStdout());
	}

        return pb;
    }

    public void check() throws FileNotFoundException, IOException {
        // check output
        if (!this.successfulRun) {
            // A run that failed or timed out skips all comparison; isSuccess is already false for
            // it.
            return;
        }

        File expectedFile;
        File actualFile;

        // Expected file output takes precedence over expected stdout when both exist.
        if (this.files.getExpectedFileout().exists()) {
            expectedFile = this.files.getExpectedFileout();
            actualFile = this.files.getProgramFileout();
            // A missing output file counts as one difference and ends the check, so the memory
            // report is not read.
            if (!actualFile.exists()) {
                this.diffCounter++;
                Console.out.println(String.format(
                        "** INFO: Datei '%s' wurde vom Programm nicht erstellt oder in einem anderem Verzeichnis erstellt.",
                        actualFile.getName()));
                return;
            }
        } else {
            expectedFile = this.files.getExpectedStdout();
            actualFile = this.files.getProgramStdout();
        }

        try (FileReader frEFile = new FileReader(expectedFile);
                FileReader frOFile = new FileReader(actualFile)) {

            // read both files line by line
            BufferedLineReader blrE = new BufferedLineReader(frEFile);
            BufferedLineReader blrO = new BufferedLineReader(frOFile);

            // strict mode disables both line options of readNonEmptyLine
            boolean isStrict = Configuration.isStrictMode();
            String expected, output;
            while ((expected = Helper.readNonEmptyLine(blrE, !isStrict, !isStrict)) != null) {
                output = Helper.readNonEmptyLine(blrO, !isStrict, !isStrict);
                // Example: if expected has 3 lines and output has 2, the third expected line is
                // reported without a partner and counted once.
                if (output == null) {
                    // output shorter than expected
                    this.diffCounter++;
                    report(String.format("exp  %3d: %s", blrE.getCurrentLine(), encodeOutput(expected)));
                } else if (!output.equals(expected)) {
                    this.diffCounter++;
                    report(String.format("exp  %3d: %s", blrE.getCurrentLine(), encodeOutput(expected)));
                    report(String.format("out  %3d: %s", blrE.getCurrentLine(), encodeOutput(output)));
                }
            }

            // Any output lines left after the expected file ends are each counted and reported.
            while ((output = Helper.readNonEmptyLine(blrO, !isStrict, !isStrict)) != null) {
                // output longer than expected
                this.diffCounter++;
                report(String.format("out     : %s", encodeOutput(output)));
            }

            if (this.diffCounter > 0) {
                Console.out.println(String.format("** ERROR: %d Unterschiede gefunden", this.diffCounter));
            } else {
                Console.out.println("**  INFO: 0 Unterschiede gefunden");
            }
        }

        // check memory log
        if (Configuration.checkmem()) {

            try (FileReader frMem = new FileReader(Configuration.getCheckmemReportFile(files.getStdin()))) {

                BufferedLineReader blrMem = new BufferedLineReader(frMem);
                String memError;
                // Each report line starting with "Error #" counts as one memory error.
                while ((memError = Helper.readNonEmptyLine(blrMem, true, false)) != null) {
                    if (memError.startsWith("Error #")) {
                        memErrors++;
                    }
                }
            }

            if (memErrors > 0) {
                Console.out.println(String.format("** ERROR: %d Speicherfehler gefunden", memErrors));
            } else {
                Console.out.println("**  INFO: 0 Speicherfehler gefunden");
            }
        }
    }

    public boolean isSuccess() {
        // A test passes only if the process finished in time, no differences were found and no
        // memory errors were counted.
        return this.successfulRun && diffCounter == 0 && memErrors == 0;
    }

    public String getName() {
        return this.files.getBaseFileName();
    }

    public String getReport() {
        return this.sb == null ? "" : this.sb.toString();
    }

}
