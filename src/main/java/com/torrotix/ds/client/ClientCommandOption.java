package com.torrotix.ds.client;

/**
 * An option of the command-line client.
 */
public class ClientCommandOption {

    /** How a command's option reaches the URL */
    public enum ParamType {
        /** Fills {name} in the command's URL */
        PATH,
        /** Added as a query parameter, repeatable */
        QUERY
    }

    private final String name;

    private final String description;

    private final ParamType paramType;

    public ClientCommandOption(String name, String description, ParamType paramType) {
        this.name = name;
        this.description = description;
        this.paramType = paramType;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** @return the param type, null for the global options */
    public ParamType getParamType() {
        return paramType;
    }
}
