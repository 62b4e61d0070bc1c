/*
 * Reports the state of one job. The jobId path parameter and the client id and scope headers go to
 * StreamingService.getJobState; its JSON reply is sent with 200, or its ReplyException supplies
 * the status and error body.
 */
package com.sk.bds.core.module.streaming.handler;

import com.sk.bds.core.module.streaming.service.StreamingService;
import com.sk.bds.core.module.streaming.util.FormatConverter;
import com.sk.bds.core.module.streaming.util.HttpResponseSetter;

import io.vertx.core.Handler;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonArray;
import io.vertx.ext.web.RoutingContext;

public class JobStateHandler implements Handler<RoutingContext> {
    private final StreamingService streamingService;

    public JobStateHandler(StreamingService streamingService) {
        this.streamingService = streamingService;
    }

    @Override
    public void handle(RoutingContext routingContext) {
        HttpServerResponse response = routingContext.response();
        response.putHeader("content-type", "application/json");

        HttpResponseSetter httpResponseSetter = new HttpResponseSetter();

        String clientId = routingContext.request().getHeader("SKCC-Client-ID");
        JsonArray scopes = FormatConverter.toScopeArray(routingContext.request().getHeader("SKCC-Client-Scope"));


        // jobId is not checked for null, so a missing or non-numeric jobId makes parseInt throw
        // before the service is called.
        String jobId = routingContext.request().getParam("jobId");
        streamingService.getJobState(clientId, scopes, Integer.parseInt(jobId),
                ar -> {
                    if (ar.succeeded()) {
                        response.setStatusCode(200).end(ar.result().encode());
                    } else {
                        // The failure code carried by the ReplyException is used directly as the
                        // HTTP status.
                        ReplyException result = (ReplyException) ar.cause();
                        response.setStatusCode(result.failureCode()).end(httpResponseSetter.HttpResponseSet(result).encode());
                    }
                }
        );
    }
}
