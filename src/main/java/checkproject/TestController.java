/*
 * Drives the test run. It collects the .in files, resolves the executable once, and for each input
 * builds a TestRunner that executes the program and then checks its output. The runners collect in
 * a list, which feeds the console summary and the optional JUnit XML file. The count of failed
 * tests is returned to Main as the exit code. runOnly skips input files and comparisons and starts
 * the program once.
 */
package checkproject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class TestController {

    public static int startTests() throws IOException, CheckProjectException {
        Console.out.println();
        Console.out.println("Starte Tests");
        Console.out.println("------------");
        // Names are matched in lower case, so A.IN also qualifies. When test case arguments were
        // given, only files whose base name is among them are kept. listFiles gives null when the
        // folder is missing.
        File[] testCases = new File(Configuration.getTestFilesPath()).listFiles(x -> {
            String s = x.getName().toLowerCase();
            String basefilename = Helper.stripExtension(s);
            return s.endsWith(".in") && (Configuration.getTestCases() == null || Configuration.getTestCases().contains(basefilename));
        });
        // A missing folder and an empty match both end the run with exit code 253.
        if (testCases == null || testCases.length == 0) {
            throw new CheckProjectException(253, "Es wurden keine in-Dateien gefunden");
        }
        String[] exec = Configuration.getExec();
        if (exec == null) {
            throw new CheckProjectException(255, "Ausf\u00c3\u00bchrbare Datei wurde nicht gefunden");
        }
        Console.out.println();
        List<TestRunner> tests = new LinkedList<TestRunner>();
        int errors = 0;
        // Sorting by path makes the run order and the summary order predictable.
        Arrays.sort(testCases);
        for (File testcase : testCases) {
            Console.out.println(String.format("Teste mit \"%s\"", testcase.getName()));
            Console.out.println("------------------------------");
            // A constructor failure means no expected output exists. That input is skipped with a
            // warning and never enters the list or the counts.
            try {
                TestRunner test = new TestRunner(exec, testcase);
                tests.add(test);
                test.execute();
                // An IOException from check is not caught here, so it ends the whole run.
                test.check();
                if (!test.isSuccess()) {
                    errors++;
                }
            } catch (IllegalStateException e) {
                Console.out.println(String.format("** WARNING: %s", e.getMessage()));
            }
            Console.out.println();
        }
        exportJUnitResult(tests, errors);
        int numTest = tests.size();
        // Skipped inputs are not in tests, so the totals cover only inputs that had expected
        // output.
        int numSucceeded = numTest - errors;
        Console.out.println();
        Console.out.println("------------- Zusammenfassung -------------");
        for (TestRunner test : tests) {
            Console.out.println(String.format("%6s - %s", test.isSuccess() ? "ok" : "FEHLER", test.getName()));
        }
        Console.out.println();
        Console.out.println("************************************");
        Console.out.println(String.format("** %d von %d Tests erfolgreich", numSucceeded, numTest));
        Console.out.println("************************************");
        return errors;
    }

    public static void runOnly() throws IOException, CheckProjectException {
        Console.out.println();
        Console.out.println("Run Program");
        Console.out.println("------------");
        String[] exec = Configuration.getExec();
        if (exec == null) {
            throw new CheckProjectException(255, "Ausf\u00c3\u00bchrbare Datei wurde nicht gefunden");
        }
        Console.out.println();
        try {
            // This constructor makes the runner inherit the console, so the user types the input
            // and sees the output directly.
            TestRunner test = new TestRunner(exec);
            test.execute();
        } catch (IllegalStateException e) {
            Console.out.println(String.format("** WARNING: %s", e.getMessage()));
        }
        Console.out.println();
    }

    private static void exportJUnitResult(List<TestRunner> tests, int errors) throws IOException {
        String exportFileName = Configuration.getJUnitOutFile();
        // Nothing is written when junitOutFile is empty, which is the default. The suite name is
        // the file name without its extension; for example, results.xml gives results.
        if (!Helper.isNullOrEmpty(exportFileName)) {
            String testName = Helper.stripExtension(new File(exportFileName).getName());
            try (BufferedWriter oWriter = new BufferedWriter(new FileWriter(exportFileName, StandardCharsets.UTF_8))) {

                oWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
                // Failed tests are reported in the failures attribute; the other attributes hold
                // fixed values.
                oWriter.write(String.format(
                        "<testsuite errors=\"0\" failures=\"%d\" hostname=\"empty\" name=\"%s\" skipped=\"0\" tests=\"%d\" time=\"1\" timestamp=\"2014-01-01T08:00:00\">\n",
                        errors, testName, tests.size()));

                for (TestRunner test : tests) {
                    oWriter.write(String.format("    <testcase classname=\"%s\" name=\"%s\" time=\"0.0\">\n", testName,
                            Helper.xmlEscapeText(test.getName())));
                    // Each failing test's collected difference report goes inside its failure
                    // element, escaped for XML.
                    if (!test.isSuccess()) {
                        oWriter.write(
                                "        <failure message=\"expected output is different\" type=\"junit.framework.AssertionFailedError\">\n");
                        oWriter.write(Helper.xmlEscapeText(test.getReport()));
                        oWriter.write("        </failure>\n");
                    }
                    oWriter.write("    </testcase>\n");
                }

                oWriter.write("    <system-out><![CDATA[]]></system-out>\n");
                oWriter.write("    <system-err><![CDATA[]]></system-err>\n");
                oWriter.write("</testsuite>");
            }
        }
    }

}
