/*
 * Returns monitoring data for a job in two steps. It first runs a fixed query for the job through
 * StreamingService.executeQuery. When a componentId parameter is given, it then passes that query
 * result to getMonitoringInfo to narrow it to that component; without componentId the raw query
 * result is returned. The second call starts only after the first succeeds, and a failure at
 * either step is mapped from its ReplyException to the HTTP status and error body.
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

public class JobMonitorHandler implements Handler<RoutingContext> {
    private final StreamingService streamingService;

    public JobMonitorHandler(StreamingService streamingService) {
        this.streamingService = streamingService;
    }

    @Override
    public void handle(RoutingContext routingContext) {
        HttpServerResponse response = routingContext.response();
        response.putHeader("content-type", "application/json");
        // Used only for the componentId validation error below.
        JsonObject resBody = new JsonObject();

        HttpResponseSetter httpResponseSetter = new HttpResponseSetter();

        JsonObject params = new JsonObject();
        routingContext.request().params().forEach(param -> {
            params.put(param.getKey(), param.getValue());
        });
        // jobId is not validated, so a missing or non-numeric value throws from parseInt before
        // any query runs.
        int jobId = Integer.parseInt(params.getString("jobId"));

        String clientId = routingContext.request().getHeader("SKCC-Client-ID");
        JsonArray scopes = FormatConverter.toScopeArray(routingContext.request().getHeader("SKCC-Client-Scope"));
        String componentId = params.getString("componentId");
        // The pattern allows 1 to 9 digits, so the later parseInt cannot overflow, because
        // 999999999 is below 2147483647. A 10-digit value such as 1234567890 is rejected here with
        // 400 even though it would fit in an int, and values such as -5 or 12a are rejected as
        // well.
        if (componentId != null && !componentId.matches("\\d{1,9}")) {
            resBody.put("statusCode", 400);
            resBody.put("message", "Invalid parameter : componentId");
            response.setStatusCode(400).end(resBody.encode());
            return;
        }

            // The query text is fixed and carries no request input; the job id is passed alongside
            // it.
            String sql = "select * from monitoring";
            this.streamingService.executeQuery(
                    clientId,
                    scopes,
                    jobId,
                    sql,
                    ar -> {
                        if (ar.succeeded()) {
                            // Only a null check is needed here, because any componentId that is
                            // present was already validated above.
                            if (componentId == null) {
                                response.setStatusCode(200).end(ar.result().encode());
                            } else {
                                // Runs only after the query has succeeded, taking its result as
                                // input; exactly one branch ends the response.
                                this.streamingService.getMonitoringInfo(
                                        Integer.parseInt(componentId),
                                        ar.result(),
                                        ar2 -> {
                                            if (ar2.succeeded()) {
                                                response.setStatusCode(200).end(ar2.result().encode());
                                            } else {
                                                // A failure in the second step is reported the same
                                                // way as a query failure, using the failure code of
                                                // its own ReplyException.
                                                ReplyException result = (ReplyException) ar2.cause();
                                                response.setStatusCode(result.failureCode()).end(httpResponseSetter.HttpResponseSet(result).encode());
                                            }
                                        }
                                );
                            }
                        } else {
                            ReplyException result = (ReplyException) ar.cause();
                            response.setStatusCode(result.failureCode()).end(httpResponseSetter.HttpResponseSet(result).encode());
                        }
                    }
            );

    }
}
