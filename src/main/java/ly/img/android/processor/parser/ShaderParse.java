/*
 * Splits GLSL shader source into statements and regroups them by kind. addToMap strips comments,
 * then repeatedly asks each parser, in COMMAND_PARSERS order, whether it matches the remaining
 * text. It stores the produced command in that parser's sorted set and continues with the text
 * getAboveCode returns. getCode emits the groups in the same parser order, one statement per line,
 * with equal statements in a group kept once.
 */
package ly.img.android.processor.parser;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

public class ShaderParse {

    private static final String TARGET_PLACEHOLDER = "#INPUT_TYPE";

    private static final String precision = "precision highp float;";

    /**
     * One sorted set per parser, shared across addToMap calls so several sources merge; a parser
     * that never matched has no entry.
     */
    private final HashMap<AbstractParser, CommandSet> commandsMap = new HashMap<AbstractParser, CommandSet>();

    public static final ParserPrecisionConfig PRECISION_CONFIG = new ParserPrecisionConfig();
    public static final ParserParamAttribute PARAM_ATTRIBUTE = new ParserParamAttribute();
    public static final ParserParamVarying PARSER_PARAM_VARYING = new ParserParamVarying();
    public static final ParserParamUniform PARAM_UNIFORM = new ParserParamUniform();
    public static final ParserParamConst PARAM_CONST = new ParserParamConst();
    public static final ParserMainFunction MAIN_FUNCTION = new ParserMainFunction();
    public static final ParserFunctions FUNCTIONS = new ParserFunctions();


    // Parsers are tried and their output is emitted in this order
    private static final AbstractParser[] COMMAND_PARSERS = new AbstractParser[]{
            PRECISION_CONFIG, // 0
            PARAM_ATTRIBUTE, // 1
            PARAM_UNIFORM, // 2
            PARSER_PARAM_VARYING, // 3
            PARAM_CONST, // 4
            MAIN_FUNCTION,
            FUNCTIONS,
    };


    public Collection<Command> getCommandSetByParser(AbstractParser abstractParser) {
        CommandSet commandSet = commandsMap.get(abstractParser);
        if (commandSet != null) {
            return commandSet.values();
        }

        // Empty fallback for parsers that matched nothing; it is not stored in the map.
        return new HashSet<>();
    }

    private static class CommandSet extends TreeMap<Command, Command> {
        public void add(Command command) {
            // Equal text maps to one entry: put keeps the first key but replaces the value with
            // the new command, which is then handed the old one.
            Command alreadyIn = put(command, command);
            if (alreadyIn != null) {
                command.concat(alreadyIn);
            }
        }
    }


    public void addToMap(String code) {
        // Strip block and line comments
        code = code.replaceAll("(/\\*([^*]|(\\*+[^*/]))*\\*+/)|(//.*)", "");

        code = code.trim();

        while (code.length() > 0) {
            boolean matched = false;
            // The first matching parser wins, so the array order decides which parser claims text
            // that several could accept.
            for (AbstractParser commandParser : COMMAND_PARSERS) {
                if (commandParser.match(code)) {
                    Command command = commandParser.getCommand(code);
                    CommandSet commandSet = commandsMap.get(commandParser);

                    if (commandSet == null) {
                        commandSet = new CommandSet();
                        commandsMap.put(commandParser, commandSet);
                    }
                    commandSet.add(command);

                    code = commandParser.getAboveCode(code);
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                // Commands stored before this point stay in the map.
                throw new RuntimeException("No parser found for the rest of code '" + code + "'");
            }
            // Trim again so trailing whitespace ends the loop instead of reaching the parsers.
            code = code.trim();
        }
    }

    public String getCode() {
        StringBuilder stringBuilder = new StringBuilder();

        // Walks the fixed parser array rather than the hash map so sections come out in a stable
        // order, each sorted by statement text.
        for (AbstractParser parser : COMMAND_PARSERS) {
            CommandSet commandSet = commandsMap.get(parser);
            if (commandSet == null) {
                continue;
            }
            for (Command command : commandSet.values()) {
                stringBuilder.append(command.commandCode);
                stringBuilder.append("\n");
            }
        }

        return stringBuilder.toString();
    }
}
