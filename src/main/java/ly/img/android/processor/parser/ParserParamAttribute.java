/*
 * Matches from the word attribute to the first semicolon; \b rejects longer words.
 */
package ly.img.android.processor.parser;

/**
 * Takes an attribute declaration.
 */
public class ParserParamAttribute extends AbstractParser {
    public ParserParamAttribute() {
        super("attribute\\b[^;]*;");
    }
}
