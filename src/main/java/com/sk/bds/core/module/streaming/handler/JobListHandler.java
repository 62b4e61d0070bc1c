/*
 * Lists jobs. It copies every request parameter into a JsonObject and passes that object
 * unchanged, together with the client id and scopes, to StreamingService.getJobList. The service
 * replies with a JsonArray, which is sent with 200; a failure is sent with the ReplyException's
 * failure code and error body.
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

public class JobListHandler implements Handler<RoutingContext> {
    private final StreamingService streamingService;

    public JobListHandler(StreamingService streamingService) {
        this.streamingService = streamingService;
    }

    @Override
    public void handle(RoutingContext routingContext) {

        HttpServerResponse response = routingContext.response();
        response.putHeader("content-type", "application/json");

        JsonObject params = new JsonObject();
        HttpResponseSetter httpResponseSetter = new HttpResponseSetter();


        // params() holds both path and query parameters as strings. When a name repeats, each put
        // overwrites the previous value, so only the last one reaches the service: for example,
        // ?state=a&state=b gives state b.
        routingContext.request().params().forEach(param -> {
            params.put(param.getKey(), param.getValue());
        });

        String clientId = routingContext.request().getHeader("SKCC-Client-ID");
        JsonArray scopes = FormatConverter.toScopeArray(routingContext.request().getHeader("SKCC-Client-Scope"));

        streamingService.getJobList(
                        clientId,
                        scopes,
                        params,
                        ar -> {
                            if (ar.succeeded()) {
                                JsonArray resBody = ar.result();
                                response.setStatusCode(200).end(resBody.encode());
                            } else {
                                // The ReplyException's failure code becomes the status, and its
                                // error body is built from the same exception.
                                ReplyException result = (ReplyException) ar.cause();
                                response.setStatusCode(result.failureCode()).end(httpResponseSetter.HttpResponseSet(result).encode());
                            }
                        }
                );
    }
}
