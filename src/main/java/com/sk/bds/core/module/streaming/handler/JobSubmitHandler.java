/*
 * Submits a new job. It parses the request body as JSON, forwards it with the client id and scopes
 * to StreamingService.submitJob, and answers 201 with the result on success; on failure it answers
 * with the ReplyException's failure code and error body.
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

public class JobSubmitHandler implements Handler<RoutingContext> {
    private final StreamingService streamingService;

    public JobSubmitHandler(StreamingService streamingService) {
        this.streamingService = streamingService;
    }

    @Override
    public void handle(RoutingContext routingContext) {

        HttpServerResponse response = routingContext.response();
        response.putHeader("content-type", "application/json");

        HttpResponseSetter httpResponseSetter = new HttpResponseSetter();
        JsonObject reqBody;

        // If the body cannot be parsed, for example because the JSON is malformed, the exception
        // is caught and the request ends with 400 and a fixed message before the service is
        // called.
        try {
            reqBody = routingContext.getBodyAsJson();
        } catch (Exception e) {
            JsonObject errorMsg = new JsonObject().put("message", "Request Body is invalid.");
            response.setStatusCode(400).end(errorMsg.encode());
            return;
        }

        String clientId = routingContext.request().getHeader("SKCC-Client-ID");
        JsonArray scopes = FormatConverter.toScopeArray(routingContext.request().getHeader("SKCC-Client-Scope"));
        this.streamingService.submitJob(
                clientId,
                scopes,
                reqBody,
                ar -> {
                    if (ar.succeeded()) {
                        JsonObject resBody = ar.result();
                        // The status is 201, not 200, because a submit creates a job.
                        response.setStatusCode(201).end(resBody.encode());
                    } else {
                        // The failure code of the ReplyException becomes the HTTP status, and its
                        // error body is built from the same exception.
                        ReplyException result = (ReplyException) ar.cause();
                        response.setStatusCode(result.failureCode()).end(httpResponseSetter.HttpResponseSet(result).encode());
                    }
                }
        );
    }
}
