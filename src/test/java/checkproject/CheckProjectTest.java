/*
 * Tests the checker end to end by starting Main as a separate java process in a fresh exercise
 * folder. Each test first writes in-, out- and fileout-files and shell scripts through write and
 * program. It then calls run, which starts the child JVM in that folder. The assertions check the
 * exit code, the merged console text and the files left behind.
 */
package checkproject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs checkproject as a user does: Main in its own JVM, inside an exercise folder "ex" whose
 * executable is a shell script.
 */
class CheckProjectTest {

    /**
     * JUnit creates a new temporary directory for each test and deletes it afterwards.
     */
    @TempDir
    Path tmp;
    /**
     * Serves as the working directory of every run, so relative names such as a.in and
     * properties.txt are found there.
     */
    private Path ex;

    /**
     * code is the child's exit status; out holds its stdout and stderr merged.
     */
    private record Run(int code, String out) {
    }

    @BeforeEach
    void createExerciseFolder() throws Exception {
        ex = Files.createDirectory(tmp.resolve("ex"));
    }

    /**
     * name may contain slashes, and any missing parent folders are created.
     */
    private void write(String name, String content) throws Exception {
        Path file = ex.resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    private void program(String name, String script) throws Exception {
        // The shebang lets the operating system run the file directly once the next line makes it
        // executable.
        write(name, "#!/bin/sh\n" + script + "\n");
        ex.resolve(name).toFile().setExecutable(true);
    }

    /** Arguments starting with -D are settings, the others go to Main. */
    private Run run(String... args) throws Exception {
        // Uses the test JVM's own java binary and class path, so Main and its classes load in the
        // child.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        List<String> mainArgs = new ArrayList<>(List.of("checkproject.Main"));
        // -D arguments must come before the main class to become system properties of the child;
        // the others follow it as program arguments.
        for (String arg : args) {
            (arg.startsWith("-D") ? cmd : mainArgs).add(arg);
        }
        cmd.addAll(mainArgs);
        Process p = new ProcessBuilder(cmd).directory(ex.toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child never blocks on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        return new Run(p.waitFor(), out);
    }

    @Test
    void helpPrintsUsageAndRunsNoTests() throws Exception {
        Run r = run("-h");
        assertEquals(0, r.code);
        assertTrue(r.out.contains("** Verwendung:"));
        assertFalse(r.out.contains("Starte Tests"));
    }

    @Test
    void comparesEveryInFileAndExitsWithTheFailures() throws Exception {
        // exec cat echoes stdin, so the program's output equals what it was fed.
        program("ex", "exec cat");
        // With no in-files at all the run ends with exit code 253.
        Run r = run();
        assertEquals(253, r.code);
        assertTrue(r.out.contains("Es wurden keine in-Dateien gefunden"));

        // a.prgout holding only "hello" shows that the leading # lines and the blank line are not
        // passed to the program.
        write("a.in", "# header\n# more\n\nhello\n");
        write("a.out", "hello\n");
        write("b.in", "x\n");
        write("b.out", "y\n");
        // c has no out-file, so it is reported and left out of the count, giving 1 of 2.
        write("c.in", "z\n");
        r = run();
        // The exit code equals the number of failed tests, and only b failed.
        assertEquals(1, r.code);
        assertEquals("hello\n", Files.readString(ex.resolve("a.prgout")));
        assertTrue(r.out.contains("exp    1: |y|\nout    1: |x|\n** ERROR: 1 Unterschiede gefunden"));
        assertTrue(r.out.contains("Out-File(s) \"c.out\" wurde nicht gefunden"));
        assertTrue(r.out.contains("    ok - a\nFEHLER - b\n"));
        assertTrue(r.out.contains("** 1 von 2 Tests erfolgreich"));
    }

    @Test
    void argumentsSelectInFilesIgnoringCase() throws Exception {
        program("ex", "exec cat");
        write("One.in", "1\n");
        write("One.out", "1\n");
        write("two.in", "2\n");
        write("two.out", "x\n");
        // ONE selects One.in although the case differs; two is neither run nor counted.
        Run r = run("ONE");
        assertEquals(0, r.code);
        assertTrue(r.out.contains("** 1 von 1 Tests erfolgreich"));
        assertFalse(r.out.contains("two.in"));
    }

    @Test
    void comparesTheFileTheProgramWritesInsteadOfStdout() throws Exception {
        // The program reads a file name from stdin and writes "data" into that file.
        program("ex", "read name; echo data > \"$name\"");
        // f names its own prgfileout, so that file is compared with f.fileout, and f.out does not
        // fail the test although nothing is printed.
        write("f.in", "f.prgfileout\n");
        write("f.fileout", "data\n");
        write("f.out", "not printed\n");
        // g writes to another name, so the expected g.prgfileout is missing and g fails.
        write("g.in", "elsewhere.txt\n");
        write("g.fileout", "data\n");
        Run r = run();
        assertEquals(1, r.code);
        assertTrue(r.out.contains("    ok - f"));
        assertTrue(r.out.contains("Datei 'g.prgfileout' wurde vom Programm nicht erstellt"));
    }

    @Test
    void strictModeAlsoComparesEmptyLinesAndBlanks() throws Exception {
        program("ex", "exec cat");
        write("a.in", "  a  \n\nb\n");
        write("a.out", "a\nb\n");
        // By default lines are trimmed and empty ones skipped, so "  a  ", "", "b" matches "a",
        // "b".
        assertEquals(0, run().code);
        Run r = run("-Dstrict=yes");
        assertEquals(1, r.code);
        assertTrue(r.out.contains("exp    1: |a|\nout    1: |  a  |\nexp    2: |b|\nout    2: ||\nout     : |b|"));
    }

    @Test
    void writesJUnitReport() throws Exception {
        program("ex", "exec cat");
        write("a.in", "a\n");
        write("a.out", "a\n");
        // These characters all need escaping, so the failure text in the report must hold their
        // entities.
        write("b.in", "<&'\">\n");
        write("b.out", "x\n");
        run("-DjunitOutFile=report.xml");
        String xml = Files.readString(ex.resolve("report.xml"));
        assertTrue(xml.contains("failures=\"1\" hostname=\"empty\" name=\"report\" skipped=\"0\" tests=\"2\""));
        assertTrue(xml.contains("out    1: |&lt;&amp;&apos;&quot;&gt;|"));
        // Parsing the report with a real XML parser shows it is well-formed and holds exactly one
        // failure, for b.
        assertEquals(1, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ex.resolve("report.xml").toFile())
                .getElementsByTagName("failure").getLength());
    }

    @Test
    void stopsProgramAfterTimeout() throws Exception {
        // The program sleeps 10 seconds and ignores stdin, so it outlasts the 1-second timeout.
        program("ex", "exec sleep 10");
        write("a.in", "a\n");
        write("a.out", "a\n");
        Run r = run("-DexecTimeout=1");
        assertEquals(1, r.code);
        assertTrue(r.out.contains("Timeouts von 1 sek abgebrochen"));
        assertTrue(r.out.contains("FEHLER - a"));

        // Under a checker that outlives the program, the program is killed by its executable's name.
        Path exe = Files.copy(Path.of("/bin/sleep"), ex.resolve("ex"), StandardCopyOption.REPLACE_EXISTING);
        // This drmemory ignores TERM, drops its options up to "--" and runs the rest, so it
        // outlives the program it wraps.
        program("dr/bin/drmemory", "trap '' TERM\nwhile [ \"$1\" != -- ]; do shift; done; shift\n\"$@\"");
        r = run("-DexecTimeout=1", "-Dcheckmem=yes", "-DdrMemoryPath=dr", "-Dexec=ex 30");
        assertEquals(1, r.code);
        // After the timeout no process may still run from the copied sleep's path, so the copy was
        // killed by its executable name.
        assertTrue(ProcessHandle.allProcesses()
                .noneMatch(h -> h.info().command().map(c -> c.equals(exe.toString())).orElse(false)));
    }

    @Test
    void countsMemoryErrorsOfTheCheckerReport() throws Exception {
        program("ex", "exec cat");
        // Three Error lines go to stderr, but the indented one is not counted, leaving 2.
        program("dr/bin/drmemory", "while [ \"$1\" != -- ]; do shift; done; shift\n"
                + "echo 'Error #1: leak' >&2; echo ' Error #2: indented' >&2; echo 'Error #3: leak' >&2\nexec \"$@\"");
        write("a.in", "a\n");
        write("a.out", "a\n");
        Run r = run("-Dcheckmem=yes", "-DdrMemoryPath=dr");
        // Memory errors alone fail the test, even with 0 differences.
        assertEquals(1, r.code);
        assertTrue(r.out.contains("**  INFO: 0 Unterschiede gefunden\n** ERROR: 2 Speicherfehler gefunden"));
        assertTrue(Files.exists(ex.resolve("memoryreport-a.in.log")));
    }

    @Test
    void runOnlyRunsProgramOnceOnTheConsole() throws Exception {
        program("ex", "echo ran once");
        // runOnly starts the program once on the console, needs no in-files and ends with 0.
        Run r = run("-DrunOnly=yes");
        assertEquals(0, r.code);
        assertTrue(r.out.contains("\nran once\n"));
    }

    @Test
    void findsExecutableInBinDebugOrExits255() throws Exception {
        // No file named ex exists, yet bin/Debug/EX.exe is found despite its case and .exe suffix.
        program("bin/Debug/EX.exe", "exec cat");
        write("a.in", "a\n");
        write("a.out", "a\n");
        Run r = run();
        assertEquals(0, r.code);
        // The message shows the real path, so toRealPath also covers a temporary folder reached
        // through a symlink.
        assertTrue(r.out.contains("Datei gefunden: \"" + ex.toRealPath().resolve("bin/Debug/EX.exe") + "\""));
        // An exec setting that names a missing file ends the run with 255.
        r = run("-Dexec=other");
        assertEquals(255, r.code);
        assertTrue(r.out.contains("Datei wurde nicht gefunden"));
    }

    @Test
    void propertiesFileOverridesSettings() throws Exception {
        program("ex", "exec cat");
        write("a.in", " a\n");
        write("a.out", "a\n");
        write("properties.txt", "strict=yes\n");
        // strict=yes from properties.txt overrides -Dstrict=no, so " a" no longer matches "a" and
        // the run fails.
        assertEquals(1, run("-Dstrict=no").code);
    }
}
