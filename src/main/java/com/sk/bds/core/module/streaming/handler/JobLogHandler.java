/*
 * Returns a job's log as plain text. All request parameters are copied into a JsonObject, the
 * jobId among them is parsed to an int, and both are passed with the client id and scopes to
 * StreamingService.getJobLog. Success writes the string result with 200; failure switches the
 * content type to JSON and writes the error body with the ReplyException's failure code.
 */
package com.sk.bds.core.module.streaming.handler;

import com.sk.bds.core.module.streaming.service.StreamingService;
import com.sk.bds.core.module.streaming.util.FormatConverter;
import com.sk.bds.core.module.streaming.util.HttpResponseSetter;

import io.vertx.core.Handler;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

public class JobLogHandler implements Handler<RoutingContext> {
    private final StreamingService streamingService;

    public JobLogHandler(StreamingService streamingService) {
        this.streamingService = streamingService;
    }

    @Override
    public void handle(RoutingContext routingContext) {
        HttpServerResponse response = routingContext.response();
        response.putHeader("content-type", "text/plain");


        HttpResponseSetter httpResponseSetter = new HttpResponseSetter();

        JsonObject params = new JsonObject();
        routingContext.request().params().forEach(param -> {
            params.put(param.getKey(), param.getValue());
        });

        // jobId is read from the copied parameters as a string; a missing or non-numeric value
        // makes parseInt throw, so the request never reaches the service.
        int jobId = Integer.parseInt(params.getString("jobId"));

        String clientId = routingContext.request().getHeader("SKCC-Client-ID");
        JsonArray scopes = FormatConverter.toScopeArray(routingContext.request().getHeader("SKCC-Client-Scope"));
            streamingService.getJobLog(
                    clientId,
                    scopes,
                    jobId,
                    params,
                    ar -> {
                        if (ar.succeeded()) {
                            response.putHeader("content-type", "text/plain");
                            response.setStatusCode(200).end(ar.result());
                        } else {
                            ReplyException result = (ReplyException) ar.cause();
                            // Set before end(), replacing the text/plain header, because the error
                            // body is JSON.
                            response.putHeader("content-type", "application/json");
                            response.setStatusCode(result.failureCode()).end(httpResponseSetter.HttpResponseSet(result).encode());
                        }
                    }
            );
    }
}
