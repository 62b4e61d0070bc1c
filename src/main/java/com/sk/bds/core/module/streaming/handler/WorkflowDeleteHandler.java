/*
 * Deletes one workflow named by the workflowId request parameter. The ID must be a short string of
 * digits, otherwise a 400 JSON error is sent and the service is never called. A valid ID is
 * converted to an int and passed, with the client ID and scope headers, to
 * StreamingService.deleteWorkflow. The service's JSON object result is written with status 200,
 * and a failure uses the ReplyException's failure code.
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

public class WorkflowDeleteHandler implements Handler<RoutingContext> {
    private final StreamingService streamingService;

    public WorkflowDeleteHandler(StreamingService streamingService) {
        this.streamingService = streamingService;
    }

    @Override
    public void handle(RoutingContext routingContext) {
        HttpServerResponse response = routingContext.response();
        HttpResponseSetter responseSetter = new HttpResponseSetter();
        response.putHeader("content-type", "application/json");
        JsonObject errorMsg = new JsonObject();

        String workflowId = routingContext.request().getParam("workflowId");

        // matches requires the whole string to be 1 to 9 digits 0-9. The largest accepted value,
        // 999999999, is below Integer.MAX_VALUE (2147483647), so the later parseInt cannot
        // overflow. For example, "7" passes, while "", "-1" and "1234567890" each get 400.
        if (workflowId == null || !workflowId.matches("\\d{1,9}")) {
            errorMsg.put("statusCode", 400);
            errorMsg.put("message", "Invalid parameter : workflowId");
            response.setStatusCode(400).end(errorMsg.encode());
            return;
        }

        // Identity headers are read only after the ID has passed the check, because the 400 path
        // returns early.
        String clientId = routingContext.request().getHeader("SKCC-Client-ID");
        JsonArray scopes = FormatConverter.toScopeArray(routingContext.request().getHeader("SKCC-Client-Scope"));

        streamingService.deleteWorkflow(clientId, scopes, Integer.parseInt(workflowId), ar -> {
            if (ar.succeeded()) {
                JsonObject resBody = ar.result();

                response.setStatusCode(200).end(resBody.encode());
            } else {
                ReplyException result = (ReplyException) ar.cause();
                // The reply's failure code becomes the HTTP status, and HttpResponseSetter builds
                // the body.
                response.setStatusCode(result.failureCode()).end(responseSetter.HttpResponseSet(result).encode());
            }
        });
    }
}
