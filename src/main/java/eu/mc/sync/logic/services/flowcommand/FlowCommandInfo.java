/*
 * Normalises a command's name, help text and argument list, then derives the /help usage line and
 * the required-argument count from them. The name is trimmed and lower-cased. Blank help falls
 * back to a generated text, and the argument list is copied into an unmodifiable list. Equality
 * and hashing cover all three values after normalisation, as does Arg's equality.
 */
package eu.mc.sync.logic.services.flowcommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Minecraft view of a remote-registered FLOW command: the bare name, the
 * /help description and the argument schema.
 */
public final class FlowCommandInfo {

    /** One schema argument with its own /help description. */
    public static final class Arg {

        private final String name;
        private final String type;
        private final String help;
        private final boolean required;

        public Arg(String name, String type, String help, boolean required) {
            // Nulls become empty strings so that equals and hashCode never dereference null.
            this.name = name == null ? "" : name;
            // A missing or empty type defaults to "text".
            this.type = (type == null || type.isEmpty()) ? "text" : type;
            this.help = help == null ? "" : help;
            this.required = required;
        }

        public String getName() {
            return name;
        }
        public String getType() {
            return type;
        }
        public String getHelp() {
            return help;
        }
        public boolean isRequired() {
            return required;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Arg)) {
                return false;
            }
            Arg arg = (Arg) other;
            return required == arg.required && name.equals(arg.name) && type.equals(arg.type) && help.equals(arg.help);
        }

        @Override
        public int hashCode() {
            // Combines all four fields with multiplier 31, matching the fields compared in equals.
            return (((name.hashCode() * 31 + type.hashCode()) * 31 + help.hashCode()) * 31) + (required ? 1 : 0);
        }
    }

    private final String name;
    private final String help;
    private final List<Arg> args;

    public FlowCommandInfo(String name, String help, List<Arg> args) {
        // Example: " Weather " becomes "weather"; Locale.ROOT keeps the case mapping independent
        // of the server's default locale.
        this.name = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        // Uses the already normalised name, so a null or blank help for " Weather " gives
        // "MC-Sync: weather".
        this.help = help == null || help.trim().isEmpty() ? "MC-Sync: " + this.name : help.trim();
        // Copies first, so later changes to the caller's list do not reach this command.
        this.args = args == null ? Collections.<Arg>emptyList() : Collections.unmodifiableList(new ArrayList<Arg>(args));
    }

    /** A bare name without help or schema. */
    public static FlowCommandInfo plain(String name) {
        return new FlowCommandInfo(name, null, null);
    }

    public String getName() {
        return name;
    }
    public String getHelp() {
        return help;
    }
    public List<Arg> getArgs() {
        return args;
    }

    /** The /help usage line, e.g. {@code /weather <city> [unit]}. */
    public String usage() {
        StringBuilder sb = new StringBuilder("/" + name);
        for (int i = 0; i < args.size(); i++) {
            Arg arg = args.get(i);
            // Required args get angle brackets and optional ones square brackets: city required
            // plus unit optional give "/weather <city> [unit]".
            sb.append(arg.isRequired() ? " <" : " [").append(arg.getName()).append(arg.isRequired() ? '>' : ']');
        }
        return sb.toString();
    }

    /** Number of required args. */
    public int requiredCount() {
        int n = 0;
        for (int i = 0; i < args.size(); i++) {
            if (args.get(i).isRequired()) {
                n++;
            }
        }
        return n;
    }

    /**
     * Keeps the input order; a null list or a null entry throws a NullPointerException.
     */
    public static List<String> names(List<FlowCommandInfo> commands) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < commands.size(); i++) {
            out.add(commands.get(i).getName());
        }
        return Collections.unmodifiableList(out);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof FlowCommandInfo)) {
            return false;
        }
        FlowCommandInfo command = (FlowCommandInfo) other;
        // Compares normalised values, so commands built from " Weather " and "weather" with the
        // same help and args are equal.
        return name.equals(command.name) && help.equals(command.help) && args.equals(command.args);
    }

    @Override
    public int hashCode() {
        return (name.hashCode() * 31 + help.hashCode()) * 31 + args.hashCode();
    }

    @Override
    public String toString() {
        return usage();
    }
}
