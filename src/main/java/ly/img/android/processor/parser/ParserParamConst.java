package ly.img.android.processor.parser;

/**
 * Takes a const declaration.
 */
public class ParserParamConst extends AbstractParser {
    public ParserParamConst() {
        super("const\\b[^;]*;");
    }
}
