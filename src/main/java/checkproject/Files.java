/*
 * Derives the paths of a test's expected and produced outputs from its in-file by swapping the
 * extension, so all of them lie in the in-file's directory.
 */
package checkproject;

import java.io.File;

/**
 * The files of one test, all beside the in-file "<dir>/<base>.in", which need not exist.
 */
public class Files {

    private File stdin;
    private String baseFileName;

    public Files(File inFile) {
        this.stdin = inFile;
        // Only the last dot is cut, so "a.b.in" gives base "a.b", and a name without a dot stays
        // whole.
        this.baseFileName = Helper.stripExtension(inFile.getName());
    }

    private File sibling(String extension) {
        // A bare in-file name has a null parent, and File then resolves the sibling against the
        // working directory.
        return new File(stdin.getParentFile(), baseFileName + extension);
    }

    public File getStdin() {
        return stdin;
    }

    public String getBaseFileName() {
        return baseFileName;
    }

    public File getExpectedStdout() {
        return sibling(".out");
    }

    public File getProgramStdout() {
        return sibling(".prgout");
    }

    public File getExpectedFileout() {
        return sibling(".fileout");
    }

    public File getProgramFileout() {
        return sibling(".prgfileout");
    }
}
