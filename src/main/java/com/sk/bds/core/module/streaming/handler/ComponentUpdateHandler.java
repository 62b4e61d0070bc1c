/*
 * Handles an HTTP request to update one component. It checks that a componentId path parameter
 * exists, reads the JSON body and the client id and scope headers, and passes them to
 * StreamingService.updateComponent. The service replies asynchronously: on success the response
 * ends with 200 and the result JSON, and on failure it ends with the status and error body taken
 * from the ReplyException.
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
 * Update a component
 */
public class ComponentUpdateHandler implements Handler<RoutingContext> {
    private final StreamingService streamingService;

    public ComponentUpdateHandler(StreamingService streamingService) {
        this.streamingService = streamingService;
    }

    @Override
    public void handle(RoutingContext routingContext) {
        HttpServerResponse response = routingContext.response();
        response.putHeader("content-type", "application/json");
        JsonObject errorMsg = new JsonObject();
        HttpResponseSetter httpResponseSetter = new HttpResponseSetter();


        String componentId = routingContext.request().getParam("componentId");
        // A missing componentId ends the request with 400 before the body is read; a componentId
        // that is present but not numeric makes Integer.parseInt throw below instead.
        if (componentId == null) {
            errorMsg.put("statusCode", 400);
            errorMsg.put("message", "Invalid parameter : componentId");
            response.setStatusCode(400).end(errorMsg.encode());
            return;
        }
        JsonObject body = routingContext.getBodyAsJson();
        body.put("componentId", Integer.parseInt(componentId));

        String clientId = routingContext.request().getHeader("SKCC-Client-ID");
        // The scope header is converted to a JsonArray, while the client id header is forwarded
        // exactly as received.
        JsonArray scopes = FormatConverter.toScopeArray(routingContext.request().getHeader("SKCC-Client-Scope"));
        this.streamingService.updateComponent(
                clientId,
                scopes,
                Integer.parseInt(componentId),
                routingContext.getBodyAsJson(),
                ar -> {
                    if (ar.succeeded()) {
                        JsonObject resBody = ar.result();
                        response.setStatusCode(200).end(resBody.encode());
                    } else {
                        // The cast assumes that each failure from the service is a ReplyException;
                        // its failureCode becomes the HTTP status, so a failure code of 404 gives
                        // a 404 response.
                        ReplyException result = (ReplyException) ar.cause();
                        response.setStatusCode(result.failureCode()).end(httpResponseSetter.HttpResponseSet(result).encode());
                    }
                });
    }
}
