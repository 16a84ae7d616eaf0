/*
 * Represents one configurable command-line subcommand and runs it as a single HTTP request against
 * the server's CLI endpoint. The public execute turns an optional file or input stream into a
 * request entity. The private execute then builds the URL from the web URL option and this
 * command's URL template, picks the request class from the configured HTTP method, and sets auth
 * and content-type headers. It builds a fresh client through HttpClientBuilderFactory and returns
 * the status code from HttpMethodCallable. Options must be registered with addOption before
 * execute, because URL placeholders and query parameters are resolved only against that list.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.vfs.common.EncodingUtil;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.codehaus.jettison.json.JSONObject;

public class ClientCommand {
    
    private final ClientConfiguration config;
    
    private final String name;
    
    private final String[] aliases;
    
    private final String summary;
    
    private final String description;
    
    private final String httpMethod;
    
    private final String contentType;
    
    private final String url;
    
    /**
     * Insertion order matters: getOptionByName returns the first match, and query parameters are
     * appended in this order.
     */
    private final List<ClientCommandOption> options = new ArrayList<>();

    private final String template;

    private final String inputFilename;

    private final String inputFileDescription;
    
    public ClientCommand(ClientConfiguration config, String name, String[] aliases, String summary,
            String description, String httpMethod, String contentType, String url,
            JSONObject template) {
        // Objects.toString with a null default passes null through for a missing template and
        // otherwise stores the JSON text; this form has no input file name or description.
        this(config, name, aliases, summary, description, httpMethod, contentType, url,
                Objects.toString(template, null), null, null);
    }

    public ClientCommand(ClientConfiguration config, String name, String[] aliases, String summary,
            String description, String httpMethod, String contentType, String url, String template,
            String inputFilename, String inputFileDescription) {
        this.config = config;
        this.name = name;
        this.aliases = aliases;
        this.summary = summary;
        this.description = description;
        this.httpMethod = httpMethod;
        this.contentType = contentType;
        this.url = url;
        this.template = template;
        this.inputFilename = inputFilename;
        this.inputFileDescription = inputFileDescription;
    }

    public ClientConfiguration getConfig() {
        return this.config;
    }

    public String getName() {
        return this.name;
    }
    
    public String[] getAliases() {
        return this.aliases;
    }

    public String getSummary() {
        return this.summary;
    }

    public String getDescription() {
        return this.description;
    }

    public String getHttpMethod() {
        return this.httpMethod;
    }

    public String getContentType() {
        return this.contentType;
    }

    public String getURL() {
        return this.url;
    }

    public String getTemplate() {
        return template;
    }

    public String getInputFilename() {
        return this.inputFilename;
    }

    public String getInputFileDescription() {
        return this.inputFileDescription;
    }

    public void addOption(ClientCommandOption clientCommandOption) {
        this.options.add(clientCommandOption);
    }
    
    public ClientCommandOption getOptionByName(String name) {
        for (ClientCommandOption option : this.options) {
            if (name.equals(option.getName())) {
                return option;
            }
        }
        return null;
    }

    /**
     * Returns a new array on each call, so callers cannot change the registered options through
     * it.
     */
    public ClientCommandOption[] getOptions() {
        return this.options.toArray(new ClientCommandOption[this.options.size()]);
    }
    
    public int execute(ParsedCommandLine parsedCommandLine, PrintStream out, PrintStream err,
            InputStream input, File file) throws Exception {
        final HttpEntity entity;
        // A file wins over an input stream when both are given. Stream content is buffered fully
        // in memory with unknown length (-1), so the body can be re-read if the request is sent
        // again.
        if (file != null) {
            entity = new org.apache.http.entity.FileEntity(file);
        }
        else if (input != null) {
            entity = new BufferedHttpEntity(
                new InputStreamEntity(input, -1));
        }
        else {
            entity = null; // no entity
        }

        return execute(parsedCommandLine, out, err, entity);
    }

    private int execute(ParsedCommandLine parsedCommandLine, PrintStream out, PrintStream err,
            HttpEntity requestEntity) throws Exception {
        String baseURL = parsedCommandLine.getOptionValue(getConfig().getWebUrlOption());
        // add the /cli suffix
        baseURL = baseURL + (baseURL.endsWith("/") ? "cli" : "/cli");
        String url = getURL(baseURL, parsedCommandLine);

        // define the method according to the http method
        HttpRequestBase method = null;

        // define the HTTP status code to interpret the command's execution status
        int responseCode = -1;

        // Method names match case-insensitively. GET and DELETE requests never carry the entity
        // even if one was built, and any other method name fails before credentials are checked.
        if ("POST".equalsIgnoreCase(getHttpMethod())) {
            method = new HttpPost(url);
            if (requestEntity != null) {
                ((HttpPost) method).setEntity(requestEntity);
            }
        }
        else if ("GET".equalsIgnoreCase(getHttpMethod())) {
            method = new HttpGet(url);
        }
        else if ("PUT".equalsIgnoreCase(getHttpMethod())) {
            method = new HttpPut(url);
            if (requestEntity != null) {
                ((HttpPut) method).setEntity(requestEntity);
            }
        }
        else if ("DELETE".equalsIgnoreCase(getHttpMethod())) {
            method = new HttpDelete(url);
        }
        else {
            throw new RuntimeException("Unexpected method type: "
                    + getHttpMethod());
        }

        String authToken = parsedCommandLine.getOptionValue(getConfig().getAuthTokenOption());
        String username = parsedCommandLine.getOptionValue(getConfig().getUsernameOption());
        String password = parsedCommandLine.getOptionValue(getConfig().getPasswordOption());

        // Either an auth token, or both a username and a password, must be present; a username
        // without a password and no token is rejected.
        if (authToken == null && (username == null || password == null)) {
            throw new Exception("Invalid security options: Either "
                + getConfig().getAuthTokenOption().getName() + " or "
                + getConfig().getUsernameOption().getName() + " and "
                + getConfig().getPasswordOption().getName() + " must be defined.");
        }

        // The token header is only added when the username/password pair is incomplete, so with
        // both credentials present a supplied token is not sent by this code.
        if ((username == null || password == null) && authToken != null) {
            // use authToken
            method.setHeader("Authorization-Token", authToken);
        }

        if (!StringUtil.isEmpty(getContentType())) {
            method.setHeader("Content-type", getContentType());
        }

        // A new client is built per execution and closed in the finally block, so no connection
        // pool outlives the command.
        HttpClientBuilder2 hcb = HttpClientBuilderFactory.newBuilder(parsedCommandLine,getConfig());
        CloseableHttpClient client = hcb.buildClient();
        try {
            HttpMethodCallable caller =
                    HttpMethodCallable.create(client, method, out, err);
            responseCode = caller.call();
        } finally {
            // Runs even when the call throws, releasing the request's connection before the client
            // itself is closed.
            method.releaseConnection();
            client.close();
        }
        // return the status code to be returned from the executed command
        return responseCode;
    }

    /**
     * Joins the base URL and the expanded URL template, filling placeholders from parsed option
     * values and appending QUERY-type options as a query string.
     */
    protected String getURL(String baseURL, ParsedCommandLine parsedCommandLine)
            throws Exception {

        StringBuilder urlBuilder = new StringBuilder();
        // making sure always exactly one '/' is in between
        if (baseURL.endsWith("/") && this.getURL().startsWith("/") ) {
            urlBuilder.append(baseURL.substring(0, baseURL.length() - 1));
        }
        else {
            urlBuilder.append(baseURL);
        }
        
        boolean isProperty = false;
        // Splitting on braces makes every odd-indexed piece a placeholder name, since isProperty
        // flips after each piece. For example, "/apps/{app}/v" yields "/apps/", "app", "/v". A
        // template starting with "{" yields a leading empty literal, which keeps the alternation
        // aligned.
        for (String part : getURL().split("[{}]")) {
            if (isProperty) {
                // Support for default values on a property, eg {xyz:default} - pull out the name to look up
                int i = part.indexOf(':');
                if (i > 0) {
                    part = part.substring(0, i);
                }

                ClientCommandOption option = getOptionByName(part);
                if (option == null) {
                    throw new Exception("Configuration for command '" + getName()
                            + "' has a improperly formatted URL '" + getURL()
                            + "'. Property not found: " + part);
                }
                String value = parsedCommandLine.getOptionValue(option);
                // When the option has no value, nothing is appended, so the placeholder simply
                // disappears from the path.
                if (value != null) {
                    //escape the strings for the subcommands
                    EncodingUtil encodingUtil = new EncodingUtil();
                    String newvalue = encodingUtil.percentEncode(value);
                    urlBuilder.append(newvalue);
                }
            }
            else {
                urlBuilder.append(part);
            }
            isProperty = !isProperty;
        }
        
        
        //add query params to the URL
        boolean firstParam = true;
        for (ClientCommandOption clientCommandOption : options) {
            //only get options that using QUERY paramType
            if (ClientCommandOption.ParamType.QUERY.equals(clientCommandOption.getParamType())) {
                // Each value of a multi-valued option becomes its own name=value pair, so the same
                // name can repeat.
                Set<String> optionValues = parsedCommandLine.getOptionValues(clientCommandOption);
                if (optionValues != null) {
                    for (String value : optionValues) {
                        if (value != null) {
                            //escape the strings for the subcommands
                            String newvalue = URLEncoder.encode(value, "UTF-8");
                            //url encode the name of the commandOption to support unicode characters.
                            String nameOfOption = URLEncoder.encode(clientCommandOption.getName(), "UTF-8");

                            String queryParam = new StringBuilder()
                                    .append(nameOfOption).append("=").append(newvalue).toString();
                            // The first emitted pair gets "?" and all later ones get "&", e.g.
                            // "?tag=x&tag=y"; options without values emit nothing and do not
                            // consume the "?".
                            if (firstParam) {
                                queryParam = "?" + queryParam;
                            }
                            else {
                                queryParam = "&" + queryParam;
                            }
                            urlBuilder.append(queryParam);
                            firstParam = false;
                        }
                    }
                }
            }
        }
       
        return urlBuilder.toString();
    }

}
