/*
 * Holds the run settings as static state shared by the whole program. load builds them once from
 * JVM system properties and an optional properties.txt, and the getters then read them. load must
 * run before any getter that reads props, because props stays null until then. The executable
 * command is resolved lazily on the first getExec call by searching a few folders. The
 * command-line arguments decide between showing help and limiting which inputs are tested.
 */
package checkproject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

public class Configuration {

    private static Properties props;
    private static String[] exec;
    private static boolean showHelp;
    private static ArrayList<String> testCases;

    /**
     * A failed search leaves exec null, so each later call searches again and prints the search
     * log again.
     */
    public static String[] getExec() throws IOException {
        if (exec == null) {
            exec = findExec();
        }
        return exec;
    }

    public static boolean checkmem() {
        return "yes".equals(props.getProperty("checkmem"));
    }

    /**
     * Builds the report name as prefix plus input file name plus .log; for example, memoryreport-
     * and a.in give memoryreport-a.in.log. A missing prefix becomes empty.
     */
    public static String getCheckmemReportFile(File f) {
        String s = props.getProperty("checkmemReport");
        if (s == null) {
            s = "";
        }
        return s + f.getName() + ".log";
    }

    public static String getDrMemoryLogPath() {
        return props.getProperty("drMemoryLogPath");
    }

    public static String getDrMemoryPath() {
        return props.getProperty("drMemoryPath");
    }

    public static String getTestFilesPath() {
        return props.getProperty("testFilesPath");
    }

    public static boolean isStrictMode() {
        return "yes".equals(props.getProperty("strict"));
    }

    public static String getJUnitOutFile() {
        return props.getProperty("junitOutFile");
    }

    public static boolean runOnly() {
        return "yes".equals(props.getProperty("runOnly"));
    }

    /**
     * Any value that is not a whole number falls back to 60 seconds, with a warning.
     */
    public static int getExecTimeout() {
        try {
            return Integer.parseInt(props.getProperty("execTimeout"));
        } catch (NumberFormatException e) {
            Console.out.println("** WARNING: unable to parse execTimeout setting");
            return 60;
        }
    }

    public static void load(String[] args) {
        props = loadProperties();

        // Check command line args
        if (Arrays.stream(args).anyMatch(x -> "--help".equals(x) || "-h".equals(x))) {
            showHelp = true;
        } else if (args.length > 0) {
            // Arguments are lowercased to match the lowercased base names that TestController
            // compares them with. With no arguments testCases stays null, which means every input
            // file runs.
            testCases = new ArrayList<String>();
            for (String arg : args) {
                testCases.add(arg.toLowerCase());
            }
        }
    }

    private static String[] findExec() throws IOException {
        Console.out.println("Suche ausf\u00c3\u00bchrbare Datei:");

        // extract file name, possibly including arguments
        String[] execSplit = props.getProperty("exec").split(" ");
        // The command is split on single spaces, so the first token is the program and the
        // remaining tokens are passed through as arguments.
        String fileName = execSplit[0];

        File file = new File(fileName);
        // An absolute path is used as given, without checking that it exists.
        if (file.isAbsolute()) {
            Console.out.println(String.format("** INFO: Ausf\u00c3\u00bchrbare Datei gefunden: \"%s\"", execSplit[0]));
            return execSplit;
        }

        // In current directory and child directories search for
        // * exec in property exec
        // * exec with .exe extension

        String exeFileName = String.format("%s.exe", fileName);
        // Folders are tried in this order, and within each folder the bare name is tried before
        // the .exe name; the first case-insensitive match wins. For example, exec myprog -v with
        // bin/Debug/MyProg.exe present yields that file's canonical path followed by -v.
        File[] parentFolders = {
                new File("."),
                new File("bin", "debug"),
                new File("bin", "Debug")
        };

        for (File folder : parentFolders) {
            // listFiles would give null for a missing folder, so such folders are skipped.
            if (!folder.exists()) {
                continue;
            }
            for (String fn : new String[] { fileName, exeFileName }) {
                Console.out.println(String.format("  %s\\%s", folder, fn));
                for (File f : folder.listFiles()) {
                    if (f.getName().equalsIgnoreCase(fn)) {
                        String absolutePath = f.getCanonicalPath();
                        Console.out.println(String.format("** INFO: Ausf\u00c3\u00bchrbare Datei gefunden: \"%s\"", absolutePath));
                        execSplit[0] = absolutePath;
                        return execSplit;
                    }
                }
            }
        }
        // Callers treat null as "executable not found" and turn it into exit code 255.
        return null;
    }

    private static Properties loadProperties() {
        Properties props = new Properties();

        // Each default can be set as a JVM system property; without one, exec defaults to the name
        // of the current working directory.
        props.put("exec", System.getProperty("exec", new File(System.getProperty("user.dir")).getName()));
        props.put("strict", System.getProperty("strict", "no"));
        props.put("checkmem", System.getProperty("checkmem", "no"));
        props.put("checkmemReport", System.getProperty("checkmemReport", "memoryreport-"));
        props.put("drMemoryPath", System.getProperty("drMemoryPath", "../DrMemory/"));
        props.put("drMemoryLogPath", System.getProperty("drMemoryLogPath", "./memorylog/"));
        props.put("junitOutFile", System.getProperty("junitOutFile", ""));
        props.put("execTimeout", System.getProperty("execTimeout", "60"));
        props.put("testFilesPath", System.getProperty("testFilesPath", "."));        
        props.put("runOnly", System.getProperty("runOnly", "no"));       

        try (FileInputStream in = new FileInputStream("properties.txt")) {
            // Keys in properties.txt override the defaults set above, and the merged settings are
            // printed.
            props.load(in);
            props.list(System.out);
        } catch (FileNotFoundException e) {
            System.out.println("** WARNING: properties.txt not found");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return props;
    }

    public static boolean isShowHelp() {
        return showHelp;
    }
    
    public static ArrayList<String> getTestCases() {
    	return testCases;
    }
}
