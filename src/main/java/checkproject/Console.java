/*
 * Holds the one shared print stream for messages: an autoflushing stream on the process's standard
 * output, null until init runs.
 */
package checkproject;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * The stream all messages are printed to. init must be called before anything is printed.
 */
public class Console {

    public static PrintStream out;

    static void init() {
        out = new PrintStream(new FileOutputStream(FileDescriptor.out), true);
    }
}
