package ly.img.android.processor.parser;

/**
 * Takes a precision statement: {@code precision <qualifier> <type>;}
 */
public class ParserPrecisionConfig extends AbstractParser {
    public ParserPrecisionConfig() {
        super("precision\\s+\\w+\\s+\\w+\\s*;");
    }
}
