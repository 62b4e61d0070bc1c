/*
 * Serves the event rule of one workflow. It checks the workflowId path parameter, forwards it with
 * the caller's client id and scopes to StreamingService.getEventRule, and writes the asynchronous
 * reply. The rule comes back as a string and is sent as plain text, while errors are sent as JSON.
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

/**
 * Get the event rule of a workflow
 */
public class EventGetHandler implements Handler<RoutingContext> {
    private final StreamingService streamingService;

    public EventGetHandler(StreamingService streamingService) {
        this.streamingService = streamingService;
    }

    @Override
    public void handle(RoutingContext routingContext) {
        HttpServerResponse response = routingContext.response();
        response.putHeader("content-type", "application/json");
        JsonObject errorMsg = new JsonObject();
        HttpResponseSetter httpResponseSetter = new HttpResponseSetter();


        String workflowId = routingContext.request().getParam("workflowId");
        // A missing workflowId ends the request with 400; the error body here uses the key code,
        // not statusCode.
        if (workflowId == null) {
            errorMsg.put("code", 400);
            errorMsg.put("message", "Invalid parameter : workflowId");
            response.setStatusCode(400).end(errorMsg.encode());
            return;
        }
        String clientId = routingContext.request().getHeader("SKCC-Client-ID");
        JsonArray scopes = FormatConverter.toScopeArray(routingContext.request().getHeader("SKCC-Client-Scope"));
        this.streamingService.getEventRule(
                clientId,
                scopes,
                Integer.parseInt(workflowId),
                ar -> {
                    if (ar.succeeded()) {
                        // Replaces the application/json header set at the start, because the
                        // result is a raw string; the header has to change before end() sends the
                        // headers.
                        response.putHeader("content-type", "text/plain");
                        response.setStatusCode(200).end(ar.result());

                    } else {
                        // On failure the JSON content type stays in place, and the status is the
                        // ReplyException's failure code.
                        ReplyException result = (ReplyException) ar.cause();
                        response.setStatusCode(result.failureCode()).end(httpResponseSetter.HttpResponseSet(result).encode());
                    }
                });
    }
}
