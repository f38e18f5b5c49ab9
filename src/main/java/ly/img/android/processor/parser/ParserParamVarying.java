package ly.img.android.processor.parser;

/**
 * Takes a varying declaration.
 */
public class ParserParamVarying extends AbstractParser {
    public ParserParamVarying() {
        super("varying\\b[^;]*;");
    }
}
