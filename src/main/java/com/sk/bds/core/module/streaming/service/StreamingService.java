/*
 * An asynchronous service contract for streaming workflows, jobs, SQL queries and event rules,
 * exposed over the Vert.x event bus. Every method returns nothing and reports its outcome through
 * a final Handler of AsyncResult. Most methods take a client id and a JSON scope array first. The
 * constants name the bus address and the worker pool that callers and registration code share.
 */
package com.sk.bds.core.module.streaming.service;

import io.vertx.codegen.annotations.ProxyGen;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

/**
 * ProxyGen has Vert.x codegen generate the event-bus proxy and proxy-handler types for this
 * interface, so every parameter and result type must be one the bus can carry.
 */
@ProxyGen
public interface StreamingService {
	/**
	 * Interface constants are implicitly public static final, and SERVICE_ADDRESS is the event-bus
	 * address the proxy handler is registered under.
	 */
	final String SERVICE_NAME = "streaming-service";
	final String SERVICE_ADDRESS = "service.streaming";

	final String WORKER_THREAD_POOL_NAME = "streaming-worker-pool";
	/**
	 * The pool size is held as a String, so any code that uses it has to parse it into a number,
	 * here 20.
	 */
	final String WORKER_THREAD_POOL_SIZE = "20";

	void getWorkflowList(String clientId, JsonArray scope, Handler<AsyncResult<JsonArray>> resultHandler);

	void getWorkflow(String clientId, JsonArray scope, int workflowId, Handler<AsyncResult<JsonObject>> resultHandler);

	void createWorkflow(String clientId, JsonArray scope, JsonObject reqBody,
			Handler<AsyncResult<JsonObject>> resultHandler);

	void updateWorkflow(String clientId, JsonArray scope, JsonObject reqBody,
			Handler<AsyncResult<JsonObject>> resultHandler);

	void deleteWorkflow(String clientId, JsonArray scope, int workflowId, Handler<AsyncResult<JsonObject>> resultHandler);

	void updateComponent(String clientId, JsonArray scope, int componentId, JsonObject reqBody,
			Handler<AsyncResult<JsonObject>> resultHandler);

	void getJobList(String clientId, JsonArray scope, JsonObject conditions, Handler<AsyncResult<JsonArray>> resultHandler);

	void getJobState(String clientId, JsonArray scope, int jobId, Handler<AsyncResult<JsonObject>> resultHandler);

	void getJobLog(String clientId, JsonArray scope, int jobId, JsonObject params,
			Handler<AsyncResult<String>> resultHandler);

	void submitJob(String clientId, JsonArray scope, JsonObject reqBody, Handler<AsyncResult<JsonObject>> resultHandler);

	void killJob(String clientId, JsonArray scope, int jobId, Handler<AsyncResult<JsonObject>> resultHandler);

	/**
	 * Unlike most methods here, this one and the two validate methods take no clientId or scope.
	 */
	void getMonitoringInfo(int componentId, JsonArray monInfo, Handler<AsyncResult<JsonObject>> resultHandler);

	void executeQuery(String clientId, JsonArray scope, int jobId, String sql,
			Handler<AsyncResult<JsonArray>> resultHandler);

	void getEventRule(String clientId, JsonArray scope, int workflowId, Handler<AsyncResult<String>> resultHandler);

	void updateEventRule(String clientId, JsonArray scope, int workflowId, String ruleScript,
			Handler<AsyncResult<JsonObject>> resultHandler);

	void validateEventRule(String ruleScript, Handler<AsyncResult<JsonObject>> resultHandler);

	void validateWorkflow(JsonObject workflowInfo, Handler<AsyncResult<JsonObject>> resultHandler);

}
