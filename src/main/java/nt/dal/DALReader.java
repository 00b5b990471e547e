package nt.dal;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * {@link DALReader} permite leer tokens de un lector de caracteres (un archivo).
 */
public final class DALReader {

    private final Routines routines;
    private final BufferedReader br;
    private final char[] buf;
    /**
     * Zero-based count of consumed newlines. getCurrentLine adds one when reporting.
     */
    private int currentLine;
    /**
     * A newline bumps the line count on the next token, not the current one, so END_OF_LINE and
     * errors raised while returning it still report the line it ended.
     */
    private boolean changeLine;
    /**
     * Set when a character was already read into buf but belongs to the next token. The next call
     * reuses buf[0] instead of reading.
     */
    private boolean last;
    private boolean end;
    /**
     * The operator split off the end of a word token. It is returned alone by the next call,
     * before any more input is read.
     */
    private String lastOp;
    
    /**
     * Crea un nuevo {@link DALReader} que lee tokens del lector de caracteres.
     * 
     * @param routines el Routines que se usará para nombrar a las rutinas, operadores y prefijos.
     * @param reader el lector de caracteres.
     */
    public DALReader(Routines routines, Reader reader) {
        this.routines = Objects.requireNonNull(routines);
        br = new BufferedReader(Objects.requireNonNull(reader));
        currentLine = 0;
        // The one-char buffer is shared by nextToken, parseString and parseBlock. The pushback
        // through last only works because nothing else overwrites buf between calls.
        buf = new char[1];
        end = false;
        last = false;
        changeLine = false;
    }
    
    /**
     * Crea un nuevo {@link DALReader} que lee tokens del tubo de bytes.
     * 
     * @param routines el Routines que se usará para nombrar a las rutinas, operadores y prefijos.
     * @param in el tubo de bytes.
     */
    public DALReader(Routines routines, InputStream in) {
        this(routines, new InputStreamReader(Objects.requireNonNull(in)));
    }
    
    /**
     * Crea un nuevo {@link DALReader} que lee tokens del archivo fuente almacenado en la cadena.
     * 
     * @param routines el Routines que se usará para nombrar a las rutinas, operadores y prefijos.
     * @param code el código fuente.
     */
    public DALReader(Routines routines, String code) {
        this(routines, new StringReader(code));
    }
    
    /**
     * Retorna el número de la línea actual.
     * 
     * @return el número de la línea actual.
     */
    public final int getCurrentLine() {
        return currentLine + 1;
    }
    
    /**
     * La versión de {@link #nextToken()} que ignora los tokens que marcan el fin 
     * de línea, hasta leer uno que no lo sea. El método devuelve ese token como
     * resultado.
     * 
     * @return el siguiente token.
     * @throws DALParseException si ocurre un error al leer el token.
     * @throws IOException si ocurre un error al leer el token.
     */
    public final Token nextTokenIgnoreEOL() throws DALParseException, IOException {
        Token token;
        // END_OF_LINE is a single shared instance, so identity comparison is enough to skip blank
        // lines.
        while ((token = nextToken()) == END_OF_LINE ) {}
        return token;
    }
    
    /**
     * Lee el siguiente token como una unidad entre dos espacios, o que sea una cadena, 
     * un arreglo o un bloque.
     * 
     * @return el siguiente token.
     * @throws DALParseException si ocurre un error al leer el token.
     * @throws EOFException si no se pudo leer ningún token porque el lector ha alcanzado su final.
     * @throws IOException si ocurre un error al leer el token.
     */
    public final Token nextToken() throws DALParseException, EOFException, IOException {
        if (end) {
            throw new EOFException();
        }
        final StringBuilder sb = new StringBuilder();
        // Operator lookup only ever inspects the last oplen characters. With oplen 2 and input
        // "a+=", the suffix "+=" is checked, not "a+=".
        final int oplen = routines.getMaxOperatorNameLength();
        if (changeLine) {
            changeLine = false;
            currentLine++;
        }
        while (true) {
            if (lastOp != null) {
                final String str = lastOp;
                lastOp = null;
                return new Token(str, false, false);
            }
            if (last) {
                last = false;
            } else if (br.read(buf) <= 0) {
                end = true;
                // Text pending at end of input is still returned once, and the following call
                // throws EOFException because end is set.
                if (sb.length() > 0) {
                    return new Token(sb.toString(), false, false);
                }
                throw new EOFException();
            }
            final char c = buf[0];
            // Whitespace only ends a token. Leading whitespace is skipped because sb is still
            // empty.
            if (c == ' ' || c == '\t' || c == '\r') {
                if (sb.length() > 0) {
                    return new Token(sb.toString(), false, false);
                }
            } else if (c == '\n') {
                if (sb.length() > 0) {
                    // The newline is pushed back so the next call emits END_OF_LINE after this
                    // word. This keeps end-of-line detection for the statement.
                    last = true;
                    return new Token(sb.toString(), false, false);
                }
                changeLine = true;
                return END_OF_LINE;
            } else if (c == '[') {
                if (sb.length() > 0) {
                    last = true;
                    return new Token(sb.toString(), false, false);
                }
                return parseArray();
            } else if (c == '"') {
                if (sb.length() > 0) {
                    last = true;
                    final String str = sb.toString();
                    // A word directly before a quote is marked as prefix only if Routines knows it
                    // as one, e.g. p"x" gives the prefix p and then the string x.
                    return new Token(str, routines.hasPrefix(str), false);
                }
                parseString(sb);
                // A quoted string is returned without quotes and flagged as neither prefix nor
                // block. An empty string "" yields an empty token that decodes to EMPTY_STRING.
                return new Token(sb.toString(), false, false);
            } else if (c == ']') {
                if (sb.length() > 0) {
                    last = true;
                    return new Token(sb.toString(), false, false);
                }
                // A lone "]" token marks the end of an array for parseArray. Outside an array it
                // is just an ordinary word.
                return new Token("]", false, false);
            } else if (c == '{') {
                if (sb.length() > 0) {
                    last = true;
                    final String str = sb.toString();
                    return new Token(str, routines.hasPrefix(str), false);
                }
                parseBlock(sb);
                // The block token carries the raw inner text without its outer braces. It is
                // parsed later, when the block runs.
                return new Token(sb.toString(), false, true);
            } else {
                sb.append(c);
                // The prefix check runs on every appended character, so the shortest matching
                // prefix wins and ends the token right away.
                if (routines.hasPrefix(sb.toString())) {
                    return new Token(sb.toString(), true, false);
                }
                if (checkIsOperator(sb, oplen)) {
                    final int len = sb.length();
                    if (len <= oplen) {
                        return new Token(sb.toString(), false, false);
                    }
                    // The word is split at the operator. For example, with oplen 1 and "x+", the
                    // token "x" is returned now and "+" on the next call. Only exactly oplen
                    // trailing characters are split off, so a shorter operator at the end of a
                    // longer word is split at the oplen boundary.
                    lastOp = sb.substring(len - oplen);
                    return new Token(sb.substring(0, len - oplen), false, false);
                }
            }
        }
    }
    
    /**
     * Reconoce una cadena.
     * @param sb usado para leer la cadena.
     * @throws DALParseException si ocurre un error al leer la cadena.
     */
    private void parseString(StringBuilder sb) throws IOException, DALParseException {
        // A backslash escape is only recognized inside strings. An unknown escape keeps the
        // escaped character as is, e.g. \q gives q.
        while (br.read(buf) > 0) {
            switch (buf[0]) {
            case '\n':
            case '\r':
                // Strings cannot span lines, and a raw carriage return is rejected too, so CRLF
                // text cannot continue a string.
                throw new DALParseException(this, "Invalid end of line in string declaration");
            case '"':
                return;
            case '\\':
                if (br.read(buf) > 0) {
                    switch (buf[0]) {
                    case '0':
                        sb.append((char) 0);
                        break;
                    case 'n':
                        sb.append('\n');
                        break;
                    case 'r':
                        sb.append('\r');
                        break;
                    case 't':
                        sb.append('\t');
                        break;
                    case '\\':
                        sb.append('\\');
                        break;
                    case '"':
                        sb.append('"');
                        break;
                    default:
                        sb.append(buf[0]);
                    }
                } else break;
                break;
            default:
                sb.append(buf[0]);
            }
        }
        throw new DALParseException(this, "Invalid end of file in string declaration");
    }
    
    /**
     * Reconoce un arreglo.
     * @throws IOException si ocurre un error I/O.
     * @throws DALParseException si ocurre un error al leer el arreglo.
     */
    private Token parseArray() throws IOException, DALParseException {
        // Array elements are recursive tokens, so nested arrays, strings and blocks are allowed.
        // An unclosed array at end of input is accepted silently.
        final StringBuilder sb = new StringBuilder();
        final LinkedList<Token> parts = new LinkedList<>();
        try {
            while (true) {
                final Token token = nextToken();
                // Only a plain "]" closes the array. A quoted "]" also matches, because string
                // tokens carry no flag that sets them apart.
                if (token.string.equals("]") && !token.prefix && !token.block) {
                    break;
                }
                parts.add(token);
                // Each part is preceded by a space and a trailing space is added after the last
                // one. For example, parts a and b give the text "[ a b ]".
                sb.append(" ").append(token.string);
            }
        } catch (EOFException e) {}
        if (sb.length() > 0) {
            sb.append(" ");
        }
        return new ArrayToken(sb.toString(), parts);
    }
    
    /**
     * Reconoce un bloque.
     * 
     * @param sb usado para leer el bloque.
     * @throws DALParseException si ocurre un error al reconocer el bloque.
     */
    private void parseBlock(StringBuilder sb) throws IOException, DALParseException {
        // Braces are counted without regard to strings, so a "}" inside a quoted string in a block
        // still closes a level.
        int braces = 1;
        int lines = 0;
        while (br.read(buf) > 0) {
            final char c = buf[0];
            switch (c) {
            case '\n':
                lines++;
                sb.append(c);
                break;
            case '{':
                braces++;
                sb.append(c);
                break;
            case '}':
                if (--braces == 0) {
                    // The block's newlines count once it closes, so an unclosed block is reported
                    // on the line it opens.
                    currentLine += lines;
                    return;
                }
                sb.append(c);
                break;
            default:
                sb.append(c);    
                break;
            }
        }
        throw new DALParseException(this,
                "Invalid end of file in block declaration");
    }
    
    /**
     * Comprueba si el final del StringBuilder forma un operador.
     * 
     * @param sb el StringBuilder.
     * @param oplen el tamaño del operador más largo.
     * @return true si contiene un operador, false en otro caso.
     */
    private boolean checkIsOperator(StringBuilder sb, int oplen) {
        final int len = sb.length();
        if (len <= oplen) {
            return routines.hasOperator(sb.toString());
        } else {
            return routines.hasOperator(sb.substring(len - oplen));
        }
    }
    
    private static final Pattern NAMES = Pattern.compile("\\w+", Pattern.UNICODE_CHARACTER_CLASS);
    
    /**
     * Accepts only non-empty runs of Unicode word characters: letters, digits and the underscore.
     */
    static final boolean isValidName(String name) {
        return NAMES.matcher(name).matches();
    }
    
    // --------- clases internas ---------
    
    /**
     * El token leído como una unidad.
     */
    public static class Token {
        
        final boolean prefix;
        final boolean block;
        final String string;
        
        private Token(String string, boolean prefix, boolean block) {
            this.string = string;
            this.prefix = prefix;
            this.block = block;
        }

        final boolean isEndOfLine() {
            return this == END_OF_LINE;
        }
        
        boolean isArray() {
            return false;
        }

        List<Token> arrayParts() {
            throw new IllegalStateException();
        }
    }
    
    /**
     * The single end-of-line sentinel. isEndOfLine depends on its identity, not on its "\n" text.
     */
    private static final Token END_OF_LINE = new Token("\n", false, false);
    
    private static final class ArrayToken extends Token {

        private final List<Token> parts;

        private ArrayToken(String string, List<Token> parts) {
            // The stored text is the space-joined parts wrapped in brackets, for display only.
            // Evaluation uses parts.
            super('[' + string + ']', false, false);
            this.parts = parts;
        }

        @Override
        boolean isArray() {
            return true;
        }
        
        @Override
        final List<Token> arrayParts() {
            return parts;
        }
    }
}
