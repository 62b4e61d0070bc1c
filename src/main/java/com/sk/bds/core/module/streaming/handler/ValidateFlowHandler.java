/*
 * Checks a workflow definition by parsing the request body as a JsonObject and passing it to
 * StreamingService.validateWorkflow. A successful result is written as JSON with status 200. A
 * failure is answered with the ReplyException's failure code and a body built by
 * HttpResponseSetter. Neither client ID nor scope headers are read.
 */
package com.sk.bds.core.module.streaming.handler;

import com.sk.bds.core.module.streaming.service.StreamingService;
import com.sk.bds.core.module.streaming.util.HttpResponseSetter;

import io.vertx.core.Handler;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

public class ValidateFlowHandler implements Handler<RoutingContext> {
    private final StreamingService streamingService;

    public ValidateFlowHandler(StreamingService streamingService) {
        this.streamingService = streamingService;
    }

    @Override
    public void handle(RoutingContext routingContext) {
        HttpServerResponse response = routingContext.response();
        response.putHeader("content-type", "application/json");
        JsonObject errorMsg = new JsonObject();
        HttpResponseSetter responseSetter = new HttpResponseSetter();

        // The body reaches the service already parsed into a JsonObject, not as the raw string.
        streamingService.validateWorkflow(routingContext.getBodyAsJson(), ar -> {
            if (ar.succeeded()) {

                JsonObject resBody = ar.result();

                response.setStatusCode(200).end(resBody.encode());
            } else {
                ReplyException result = (ReplyException) ar.cause();
                // The reply's failure code is used directly as the HTTP status.
                response.setStatusCode(result.failureCode()).end(responseSetter.HttpResponseSet(result).encode());
            }
        });
    }
}
