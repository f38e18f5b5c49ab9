package ly.img.android.processor.parser;

/**
 * Takes the main function with its body.
 */
public class ParserMainFunction extends AbstractParser {
    public ParserMainFunction() {
        super("void\\s+main\\s*\\([^)]*\\)\\s*\\{");
    }
}
