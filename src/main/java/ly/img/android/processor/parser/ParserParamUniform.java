package ly.img.android.processor.parser;

/**
 * Takes a uniform declaration.
 */
public class ParserParamUniform extends AbstractParser {
    public ParserParamUniform() {
        super("uniform\\b[^;]*;");
    }
}
