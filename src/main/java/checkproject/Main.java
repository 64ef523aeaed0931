/*
 * Entry point that prints a banner, loads the configuration, and then shows usage, runs the
 * program once with the console attached, or runs all tests. The exit code is the number of failed
 * tests, the code carried by a CheckProjectException, or 252 for any other exception. A run-once
 * that succeeds returns without calling exit.
 */
package checkproject;

public class Main {

    public static void main(String[] args) {
        Console.init();

        Console.out.println(String.format("checkproject v%s", Version.CURRENT));
        Console.out.println("=============================");
        Console.out.println("Kontrolle der Uebungen");
        Console.out.println();
        Console.out.println(String.format("Das aktuelle Verzeichnis ist: \"%s\"", System.getProperty("user.dir")));

        Configuration.load(args);

        if (Configuration.isShowHelp()) {
            Console.out.println();
            Console.out.println("** Verwendung:");
            Console.out.println("checkproject [-h | --help] {infile1 infile2 ...}");
            Console.out.println();
            Console.out.println("-h | --help\t\tZeigt diese Hilfe");
            Console.out.println("infile1 ...\t\tJedes weitere Argument wird als in-Datei (ohne .in Erweiterung) gewertet. Nur diese in-Dateien werden zu den Tests herangezogen.");
        } else {
            try {
                if (Configuration.runOnly()) {
                    TestController.runOnly();
                } else {
                    // The count of failed tests becomes the process exit status, so zero means
                    // every test passed.
                    System.exit(TestController.startTests());
                }
            } catch (CheckProjectException e) {
                Console.out.println("** ERROR: " + e.getMessage());
                System.exit(e.getRetCode());
            } catch (Exception e) {
                Console.out.println("** ERROR: Unexpected exception: " + e);
                System.exit(252);
            }
        }
    }

}
