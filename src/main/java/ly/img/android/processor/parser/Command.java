/*
 * Base type for one parsed shader statement, keeping its text and parser; commands compare, and so
 * deduplicate, by that text.
 */
package ly.img.android.processor.parser;

import org.jetbrains.annotations.NotNull;

abstract public class Command implements Comparable<Command> {



    protected String commandCode;

    protected AbstractParser parser;



    public Command(AbstractParser parser, String commandCode) {
        this.parser = parser;
        this.commandCode = commandCode;
    }

    /**
     * Given the equal-text command this one displaced in a set; does nothing here.
     */
    void concat(Command command) {

    }

    @Override
    public int compareTo(@NotNull Command o) {
        return commandCode.compareTo(o.commandCode);
    }

    public String getCommandCode() {
        return commandCode;
    }
}
