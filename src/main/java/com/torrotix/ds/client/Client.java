/*
 * Entry point of the command-line client. It parses the arguments, loads the command table from
 * ClientConfiguration and resolves the named command, or the one named after help. It then checks
 * the option names and the web URL and hands the parsed line and the input source to
 * ClientCommand.execute. The HTTP status that execute returns becomes the exit code, and any
 * exception prints its message to err and gives 1.
 */
package com.torrotix.ds.client;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;

/**
 * The command-line client: runs one command against the deploy server.
 */
public final class Client {

    private Client() {
    }

    public static void main(String[] args) {
        System.exit(run(args, System.in, System.out, System.err));
    }

    /**
     * Runs the command the arguments name.
     * @return the exit code: 0 on a 2xx answer, else 1
     */
    public static int run(String[] args, InputStream in, PrintStream out, PrintStream err) {
        try {
            ClientConfiguration config = new ClientConfiguration();
            ParsedCommandLine line = new ParsedCommandLine(args);
            List<String> arguments = line.getArguments();
            // Only the first bare word after the command is used, either as the help target or as
            // the input file.
            String argument = arguments.isEmpty() ? null : arguments.get(0);
            boolean help = "help".equals(line.getCommand());
            // For "help upload" the word "upload" is looked up instead of "help"; a null name
            // finds no command and prints the usage.
            ClientCommand command = config.getCommand(help ? argument : line.getCommand());
            if (command == null) {
                printUsage(config, err);
                return 1;
            }
            if (help) {
                printHelp(command, out);
                return 0;
            }
            // A name is accepted if the command defines it or it is one of the four global
            // options; anything else stops the run before a request is sent.
            for (String name : line.getOptionNames()) {
                if (command.getOptionByName(name) == null && config.getGlobalOptions().stream()
                        .noneMatch(option -> option.getName().equals(name))) {
                    throw new IllegalArgumentException("Unknown option: --" + name);
                }
            }
            // This runs after the help branch, so help works without --weburl.
            if (line.getOptionValue(config.getWebUrlOption()) == null) {
                throw new IllegalArgumentException("Missing option: --" + config.getWebUrlOption().getName());
            }
            // "-" selects stdin, any other argument is a file path, and no argument passes both as
            // null; "upload --weburl u data.json" gives file data.json and no stream.
            boolean stdin = "-".equals(argument);
            File file = argument == null || stdin ? null : new File(argument);
            int status = command.execute(line, out, err, stdin ? in : null, file);
            // For example, 204 gives 0, while 404 or 500 gives 1.
            return status >= 200 && status < 300 ? 0 : 1;
        }
        catch (Exception e) {
            // Only the message is printed, with no stack trace; an exception without a message
            // prints "null".
            err.println(e.getMessage());
            return 1;
        }
    }

    private static void printUsage(ClientConfiguration config, PrintStream err) {
        err.println("Usage: COMMAND --weburl URL (--authtoken TOKEN | --username USER --password PASSWORD)"
                + " [--OPTION VALUE ...] [INPUTFILE | -]");
        err.println("       help COMMAND");
        err.println("Commands:");
        for (ClientCommand command : config.getCommands()) {
            String aliases = command.getAliases().length == 0 ? ""
                    : " (" + String.join(", ", command.getAliases()) + ")";
            err.println("  " + command.getName() + aliases + ": " + command.getSummary());
        }
    }

    private static void printHelp(ClientCommand command, PrintStream out) {
        out.println(command.getName() + ": " + command.getDescription());
        for (ClientCommandOption option : command.getOptions()) {
            out.println("  --" + option.getName() + ": " + option.getDescription());
        }
        if (command.getInputFileDescription() != null) {
            out.println("Input file " + command.getInputFilename() + ": " + command.getInputFileDescription());
        }
        if (command.getTemplate() != null) {
            out.println("Template:");
            out.println(command.getTemplate());
        }
    }
}
