/*
 * Builds the client's command table from the classpath resource /commands.json, a JSON array with
 * one object per command, and holds the four global options that any command accepts. The
 * constructor reads and parses the whole file at once, so a missing resource or a malformed entry
 * makes construction fail, and with it every run of the client. Commands keep the file's order,
 * which is also the order of the usage listing and of the name lookup.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.util.IO;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * The global options and the commands of the client, read from the resource commands.json.
 */
public class ClientConfiguration {

    /**
     * The global options carry a null param type, which keeps them out of the command's URL.
     */
    private final ClientCommandOption webUrlOption =
            new ClientCommandOption("weburl", "The base URL of the deploy server.", null);

    private final ClientCommandOption authTokenOption =
            new ClientCommandOption("authtoken", "The authentication token.", null);

    private final ClientCommandOption usernameOption =
            new ClientCommandOption("username", "The user name, with --password.", null);

    private final ClientCommandOption passwordOption =
            new ClientCommandOption("password", "The password, with --username.", null);

    private final List<ClientCommand> commands = new ArrayList<>();

    public ClientConfiguration() throws Exception {
        String text;
        // A missing resource gives a null stream, so readAllBytes throws a NullPointerException;
        // try-with-resources closes the stream on success or failure.
        try (InputStream in = ClientConfiguration.class.getResourceAsStream("/commands.json")) {
            text = new String(in.readAllBytes(), IO.utf8());
        }
        JSONArray array = new JSONArray(text);
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            JSONArray aliases = json.optJSONArray("aliases");
            // A command without an aliases array gets an empty array, never null, so callers can
            // take its length.
            String[] aliasNames = new String[aliases == null ? 0 : aliases.length()];
            for (int j = 0; j < aliasNames.length; j++) {
                aliasNames[j] = aliases.getString(j);
            }
            // name, summary, description, method and url are required, and getString throws when
            // one is absent; contentType, inputFilename and inputFileDescription fall back to
            // null; template takes any JSON value in its string form, and a missing one gives
            // null.
            ClientCommand command = new ClientCommand(this, json.getString("name"), aliasNames,
                    json.getString("summary"), json.getString("description"),
                    json.getString("method"), json.optString("contentType", null),
                    json.getString("url"), Objects.toString(json.opt("template"), null),
                    json.optString("inputFilename", null),
                    json.optString("inputFileDescription", null));
            // The options array is required even when it is empty, and each paramType must be
            // exactly PATH or QUERY, or valueOf throws IllegalArgumentException.
            JSONArray options = json.getJSONArray("options");
            for (int j = 0; j < options.length(); j++) {
                JSONObject option = options.getJSONObject(j);
                command.addOption(new ClientCommandOption(option.getString("name"),
                        option.getString("description"),
                        ClientCommandOption.ParamType.valueOf(option.getString("paramType"))));
            }
            commands.add(command);
        }
    }

    public ClientCommandOption getWebUrlOption() {
        return webUrlOption;
    }

    public ClientCommandOption getAuthTokenOption() {
        return authTokenOption;
    }

    public ClientCommandOption getUsernameOption() {
        return usernameOption;
    }

    public ClientCommandOption getPasswordOption() {
        return passwordOption;
    }

    /** @return the four global options */
    public List<ClientCommandOption> getGlobalOptions() {
        // Each call builds a new immutable list in this fixed order.
        return List.of(webUrlOption, authTokenOption, usernameOption, passwordOption);
    }

    public List<ClientCommand> getCommands() {
        return commands;
    }

    /** @return the command with this name or alias, or null */
    public ClientCommand getCommand(String name) {
        for (ClientCommand command : commands) {
            // The first command whose name or alias equals the given name wins, so a duplicate
            // later in the file is never reached; null matches nothing.
            if (command.getName().equals(name) || Arrays.asList(command.getAliases()).contains(name)) {
                return command;
            }
        }
        return null;
    }
}
