/*
 * Unchecked parse error whose message is prefixed with the reader's current line, as line N, a
 * colon and a newline.
 */
package nt.dal;

@SuppressWarnings("serial")
public class DALParseException extends RuntimeException {
    
    private static String msg(DALReader r, String msg) {
        return "line " + r.getCurrentLine() + ":\n" + msg;
    }
    
    DALParseException(DALReader reader, String message) {
        super(msg(reader, message));
    }
}
