package com.torrotix.ds.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The parsed arguments: `--name value` options, the command and its arguments.
 */
public class ParsedCommandLine {

    private final Map<String, Set<String>> options = new LinkedHashMap<>();

    private final List<String> arguments = new ArrayList<>();

    private String command;

    public ParsedCommandLine(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("--")) {
                if (i + 1 == args.length) {
                    throw new IllegalArgumentException("Missing value for option " + args[i]);
                }
                options.computeIfAbsent(args[i].substring(2), k -> new LinkedHashSet<>()).add(args[++i]);
            }
            else if (command == null) {
                command = args[i];
            }
            else {
                arguments.add(args[i]);
            }
        }
    }

    /** @return the first bare word, or null */
    public String getCommand() {
        return command;
    }

    /** @return the bare words after the command */
    public List<String> getArguments() {
        return arguments;
    }

    /** @return the names of the options given */
    public Set<String> getOptionNames() {
        return options.keySet();
    }

    /** @return the option's first value, or null */
    public String getOptionValue(ClientCommandOption option) {
        Set<String> values = getOptionValues(option);
        return values == null ? null : values.iterator().next();
    }

    /** @return the option's values in order, or null */
    public Set<String> getOptionValues(ClientCommandOption option) {
        return options.get(option.getName());
    }
}
