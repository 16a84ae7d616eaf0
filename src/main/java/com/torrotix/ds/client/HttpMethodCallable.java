/*
 * Wraps one run of a prepared request on a given client as a Callable that returns the HTTP status
 * code. The body of a 2xx answer is streamed to out; for any other status the status line and then
 * the body go to err. The response is closed when call ends, including when writing the body
 * throws.
 */
package com.torrotix.ds.client;

import java.io.PrintStream;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Executes a request, printing the body of a 2xx answer to out and any other answer's
 * status line and body to err; gives the status code.
 */
public class HttpMethodCallable implements Callable<Integer> {

    private final CloseableHttpClient client;

    private final HttpRequestBase method;

    private final PrintStream out;

    private final PrintStream err;

    private HttpMethodCallable(CloseableHttpClient client, HttpRequestBase method, PrintStream out,
            PrintStream err) {
        this.client = client;
        this.method = method;
        this.out = out;
        this.err = err;
    }

    public static HttpMethodCallable create(CloseableHttpClient client, HttpRequestBase method,
            PrintStream out, PrintStream err) {
        return new HttpMethodCallable(client, method, out, err);
    }

    @Override
    public Integer call() throws Exception {
        try (CloseableHttpResponse response = client.execute(method)) {
            int status = response.getStatusLine().getStatusCode();
            // For example, 201 writes only the body to out, while 404 writes "HTTP/1.1 404 Not
            // Found" and then the body to err.
            PrintStream target = out;
            if (status < 200 || status >= 300) {
                target = err;
                err.println(response.getStatusLine());
            }
            HttpEntity entity = response.getEntity();
            // A response without a body, such as a 204, prints nothing, and its target is still
            // flushed.
            if (entity != null) {
                entity.writeTo(target);
            }
            // Flushing makes the output visible while the streams stay open for the caller.
            target.flush();
            return status;
        }
    }
}
