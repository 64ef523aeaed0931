/*
 * Counts each readLine call so callers can report the line they last read; the final call, which
 * returns null at end of input, is counted too.
 */
package checkproject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class BufferedLineReader extends BufferedReader {
    private int lineCounter = 0;

    public BufferedLineReader(Reader reader) {
        super(reader);
    }

    @Override
    public String readLine() throws IOException {
        lineCounter++;
        return super.readLine();
    }

    public int getCurrentLine() {
        return lineCounter;
    }
}
