/*
 * Fetches one workflow by the workflowId request parameter for the calling client. It reads the
 * client ID and scope headers first, then checks that the ID is 1 to 9 digits, and answers 400
 * with a JSON error when it is not. A valid ID is converted to an int and passed to
 * StreamingService.getWorkflow. The resulting JSON object is written with status 200, or the
 * ReplyException's failure code is used on failure.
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

public class WorkflowGetHandler implements Handler<RoutingContext> {
    private final StreamingService streamingService;

    public WorkflowGetHandler(StreamingService streamingService) {
        this.streamingService = streamingService;
    }

    @Override
    public void handle(RoutingContext routingContext) {
        HttpServerResponse response = routingContext.response();
        response.putHeader("content-type", "application/json");
        HttpResponseSetter responseSetter = new HttpResponseSetter();

        String clientId = routingContext.request().getHeader("SKCC-Client-ID");
        JsonArray scopes = FormatConverter.toScopeArray(routingContext.request().getHeader("SKCC-Client-Scope"));

        String workflowId = routingContext.request().getParam("workflowId");

        // The whole string must match, so "42" passes but "42a" and "" fail. The limit of nine
        // digits keeps the value within int range for parseInt.
        if (!workflowId.matches("\\d{1,9}")) {
            // The error object is created only on this branch, because the success path never uses
            // it.
            JsonObject errorMsg = new JsonObject();
            errorMsg.put("statusCode", 400);
            errorMsg.put("message", "Invalid parameter : workflowId");
            response.setStatusCode(400).end(errorMsg.encode());
            return;
        }

        streamingService.getWorkflow(clientId, scopes, Integer.parseInt(workflowId), ar -> {
            if (ar.succeeded()) {
                JsonObject resBody = ar.result();

                response.setStatusCode(200).end(resBody.encode());
            } else {
                ReplyException result = (ReplyException) ar.cause();
                // The status comes from the failure code of the reply, and the body comes from
                // HttpResponseSetter.
                response.setStatusCode(result.failureCode()).end(responseSetter.HttpResponseSet(result).encode());
            }
        });
    }
}
