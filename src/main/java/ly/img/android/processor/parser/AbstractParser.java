package ly.img.android.processor.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes one kind of statement from the start of a shader code. A statement whose pattern ends with
 * an opening brace runs on to the brace that closes it, so function bodies may hold nested blocks.
 */
abstract public class AbstractParser {

    private final Pattern pattern;

    protected AbstractParser(String regex) {
        pattern = Pattern.compile(regex);
    }

    /**
     * The length of this parser's statement at the start of the code, or -1 where there is none.
     */
    private int statementLength(String code) {
        Matcher matcher = pattern.matcher(code);
        if (!matcher.lookingAt()) {
            return -1;
        }
        int end = matcher.end();
        if (code.charAt(end - 1) != '{') {
            return end;
        }
        for (int depth = 1; end < code.length(); end++) {
            char c = code.charAt(end);
            if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return end + 1;
            }
        }
        return -1;
    }

    public boolean match(String code) {
        return statementLength(code) > 0;
    }

    public Command getCommand(String code) {
        return new Command(this, code.substring(0, statementLength(code))) {};
    }

    public String getAboveCode(String code) {
        return code.substring(statementLength(code));
    }
}
