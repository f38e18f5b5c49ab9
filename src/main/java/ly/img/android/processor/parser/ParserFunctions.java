package ly.img.android.processor.parser;

/**
 * Takes any other function definition with its body: {@code <type> <name>(<params>) { ... }}
 */
public class ParserFunctions extends AbstractParser {
    public ParserFunctions() {
        super("\\w+(\\s+\\w+)+\\s*\\([^)]*\\)\\s*\\{");
    }
}
