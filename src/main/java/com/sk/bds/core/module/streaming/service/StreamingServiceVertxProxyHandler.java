/*
 * Receives event-bus messages for the streaming service and turns each into one StreamingService
 * call. The message's "action" header picks the method, and the JSON body supplies the arguments
 * by name. Results and failures are sent back as replies through createHandler. Optionally, a
 * periodic timer closes the consumer after a stretch with no access, tracked through lastAccessed.
 */
package com.sk.bds.core.module.streaming.service;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.serviceproxy.ProxyHandler;
import io.vertx.serviceproxy.ServiceException;
import io.vertx.serviceproxy.ServiceExceptionMessageCodec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StreamingServiceVertxProxyHandler extends ProxyHandler {

	/**
	 * This is in seconds: 5 * 60 = 300.
	 */
	public final static long DEFAULT_CONNECTION_TIMEOUT = 5 * 60; // 5 minutes

	private final Vertx vertx;
	private final StreamingService service;
	private final long timerID;
	private long lastAccessed;
	private final long timeoutSeconds;

	public StreamingServiceVertxProxyHandler(Vertx vertx, StreamingService service) {
		this(vertx, service, DEFAULT_CONNECTION_TIMEOUT);
	}

	/**
	 * Both public constructors pass topLevel as true, so neither of them starts the idle timer.
	 */
	public StreamingServiceVertxProxyHandler(Vertx vertx, StreamingService service, long timeoutInSecond) {
		this(vertx, service, true, timeoutInSecond);
	}

	public StreamingServiceVertxProxyHandler(Vertx vertx, StreamingService service, boolean topLevel,
			long timeoutSeconds) {
		this.vertx = vertx;
		this.service = service;
		this.timeoutSeconds = timeoutSeconds;
		try {
			// Vert.x allows only one default codec per class and throws IllegalStateException on a
			// second registration. Swallowing it lets several handlers share one Vertx instance.
			this.vertx.eventBus().registerDefaultCodec(ServiceException.class, new ServiceExceptionMessageCodec());
		} catch (IllegalStateException ex) {
		}
		// The idle timer runs only when a timeout is set (not -1) and the handler is not top
		// level.
		if (timeoutSeconds != -1 && !topLevel) {
			// The timer checks at half the timeout, capped at 10 seconds. A 10 s timeout gives
			// 5000 ms, and the 300 s default gives 150000 ms, which is cut to 10000.
			long period = timeoutSeconds * 1000 / 2;
			if (period > 10000) {
				period = 10000;
			}
			this.timerID = vertx.setPeriodic(period, this::checkTimedOut);
		} else {
			timerID = -1;
		}
		accessed();
	}

	/**
	 * The consumer is stored through setConsumer so that the inherited close can release it.
	 */
	public MessageConsumer<JsonObject> registerHandler(String address) {
		MessageConsumer<JsonObject> consumer = vertx.eventBus().<JsonObject>consumer(address).handler(this);
		this.setConsumer(consumer);
		return consumer;
	}

	private void checkTimedOut(long id) {
		long now = System.nanoTime();
		// The idle time is measured in nanoseconds against the timeout in seconds. With 300 s, the
		// consumer closes once more than 300,000,000,000 ns have passed since the last accessed().
		if (now - lastAccessed > timeoutSeconds * 1000000000) {
			close();
		}
	}

	@Override
	public void close() {
		// A timerID of -1 means no timer was started, so there is nothing to cancel.
		if (timerID != -1) {
			vertx.cancelTimer(timerID);
		}
		super.close();
	}

	private void accessed() {
		this.lastAccessed = System.nanoTime();
	}

	@Override
	public void handle(Message<JsonObject> msg) {
		try {
			JsonObject json = msg.body();
			// Every request must name its target method in the "action" header, and a missing
			// header goes straight to the error reply below.
			String action = msg.headers().get("action");
			if (action == null) {
				throw new IllegalStateException("action not specified");
			}
			// Only messages that carry an action refresh the idle clock.
			accessed();
			switch (action) {
			case "getWorkflowList": {
				service.getWorkflowList((String) json.getValue("clientId"), (JsonArray) json.getValue("scope"),
						createHandler(msg));
				break;
			}
			case "getWorkflow": {
				// Ids arrive as JSON numbers, which are read as Long and narrowed to int, so 42L
				// is passed as 42.
				service.getWorkflow((String) json.getValue("clientId"), (JsonArray) json.getValue("scope"),
						json.getValue("workflowId") == null ? null
								: (int) json.getLong("workflowId").intValue(),
						createHandler(msg));
				break;
			}
			case "createWorkflow": {
				service.createWorkflow((String) json.getValue("clientId"), (JsonArray) json.getValue("scope"),
						(JsonObject) json.getValue("reqBody"), createHandler(msg));
				break;
			}
			case "updateWorkflow": {
				service.updateWorkflow((String) json.getValue("clientId"), (JsonArray) json.getValue("scope"),
						(JsonObject) json.getValue("reqBody"), createHandler(msg));
				break;
			}
			case "deleteWorkflow": {
				service.deleteWorkflow((String) json.getValue("clientId"), (JsonArray) json.getValue("scope"),
						json.getValue("workflowId") == null ? null
								: (int) json.getLong("workflowId").intValue(),
						createHandler(msg));
				break;
			}
			case "updateComponent": {
				service.updateComponent((String) json.getValue("clientId"), (JsonArray) json.getValue("scope"),
						json.getValue("componentId") == null ? null
								: (int) json.getLong("componentId").intValue(),
						(JsonObject) json.getValue("reqBody"), createHandler(msg));
				break;
			}
			case "getJobList": {
				service.getJobList((String) json.getValue("clientId"), (JsonArray) json.getValue("scope"),
						(JsonObject) json.getValue("conditions"), createHandler(msg));
				break;
			}
			case "getJobState": {
				service.getJobState((String) json.getValue("clientId"), (JsonArray) json.getValue("scope"),
						json.getValue("jobId") == null ? null
								: (int) json.getLong("jobId").intValue(),
						createHandler(msg));
				break;
			}
			case "getJobLog": {
				service.getJobLog((String) json.getValue("clientId"), (JsonArray) json.getValue("scope"),
						json.getValue("jobId") == null ? null
								: (int) json.getLong("jobId").intValue(),
						(JsonObject) json.getValue("params"), createHandler(msg));
				break;
			}
			case "submitJob": {
				service.submitJob((String) json.getValue("clientId"), (JsonArray) json.getValue("scope"),
						(JsonObject) json.getValue("reqBody"), createHandler(msg));
				break;
			}
			case "killJob": {
				service.killJob((String) json.getValue("clientId"), (JsonArray) json.getValue("scope"),
						json.getValue("jobId") == null ? null
								: (int) json.getLong("jobId").intValue(),
						createHandler(msg));
				break;
			}
			case "getMonitoringInfo": {
				service.getMonitoringInfo(
						json.getValue("componentId") == null ? null
								: (int) json.getLong("componentId").intValue(),
						(JsonArray) json.getValue("monInfo"), createHandler(msg));
				break;
			}
			case "executeQuery": {
				service.executeQuery((String) json.getValue("clientId"), (JsonArray) json.getValue("scope"),
						json.getValue("jobId") == null ? null
								: (int) json.getLong("jobId").intValue(),
						(String) json.getValue("sql"), createHandler(msg));
				break;
			}
			case "getEventRule": {
				service.getEventRule((String) json.getValue("clientId"), (JsonArray) json.getValue("scope"),
						json.getValue("workflowId") == null ? null
								: (int) json.getLong("workflowId").intValue(),
						createHandler(msg));
				break;
			}
			case "updateEventRule": {
				service.updateEventRule((String) json.getValue("clientId"), (JsonArray) json.getValue("scope"),
						json.getValue("workflowId") == null ? null
								: (int) json.getLong("workflowId").intValue(),
						(String) json.getValue("ruleScript"), createHandler(msg));
				break;
			}
			case "validateEventRule": {
				// The validation actions read only their payload field, and they carry no client
				// id or scope.
				service.validateEventRule((String) json.getValue("ruleScript"), createHandler(msg));
				break;
			}
			case "validateWorkflow": {
				service.validateWorkflow((JsonObject) json.getValue("workflowInfo"), createHandler(msg));
				break;
			}
			default: {
				// An unknown action name is turned into the same 500 error reply as any other
				// exception thrown here.
				throw new IllegalStateException("Invalid action: " + action);
			}
			}
		} catch (Throwable t) {
			// The sender first gets a ServiceException with code 500 and the exception's message.
			// The exception is then rethrown so it still leaves handle.
			msg.reply(new ServiceException(500, t.getMessage()));
			throw t;
		}
	}

	/**
	 * Builds the reply callback that each action passes to the service. A failure that is already
	 * a ServiceException is replied as is, and any other failure is wrapped with code -1. An enum
	 * result is sent as its name, so a constant RUNNING is sent as "RUNNING", and any other result
	 * is sent unchanged.
	 */
	private <T> Handler<AsyncResult<T>> createHandler(Message msg) {
		return res -> {
			if (res.failed()) {
				if (res.cause() instanceof ServiceException) {
					msg.reply(res.cause());
				} else {
					msg.reply(new ServiceException(-1, res.cause().getMessage()));
				}
			} else {
				if (res.result() != null && res.result().getClass().isEnum()) {
					msg.reply(((Enum) res.result()).name());
				} else {
					msg.reply(res.result());
				}
			}
		};
	}

	/**
	 * Replies to a List result by wrapping it in a JsonArray, and handles failures the same way as
	 * createHandler.
	 */
	private <T> Handler<AsyncResult<List<T>>> createListHandler(Message msg) {
		return res -> {
			if (res.failed()) {
				if (res.cause() instanceof ServiceException) {
					msg.reply(res.cause());
				} else {
					msg.reply(new ServiceException(-1, res.cause().getMessage()));
				}
			} else {
				msg.reply(new JsonArray(res.result()));
			}
		};
	}

	private <T> Handler<AsyncResult<Set<T>>> createSetHandler(Message msg) {
		return res -> {
			if (res.failed()) {
				if (res.cause() instanceof ServiceException) {
					msg.reply(res.cause());
				} else {
					msg.reply(new ServiceException(-1, res.cause().getMessage()));
				}
			} else {
				// A Set result is first copied into an ArrayList because JsonArray is built from a
				// List, and the copy's order follows the set's iteration order.
				msg.reply(new JsonArray(new ArrayList((Collection) res.result())));
			}
		};
	}

	private Handler<AsyncResult<List<Character>>> createListCharHandler(Message msg) {
		return res -> {
			if (res.failed()) {
				if (res.cause() instanceof ServiceException) {
					msg.reply(res.cause());
				} else {
					msg.reply(new ServiceException(-1, res.cause().getMessage()));
				}
			} else {
				JsonArray arr = new JsonArray();
				// Characters are sent as their integer code, so 'A' becomes 65.
				res.result().forEach(chr -> arr.add(Integer.valueOf((int) chr.charValue())));
				msg.reply(arr);
			}
		};
	}

	private Handler<AsyncResult<Set<Character>>> createSetCharHandler(Message msg) {
		return res -> {
			if (res.failed()) {
				if (res.cause() instanceof ServiceException) {
					msg.reply(res.cause());
				} else {
					msg.reply(new ServiceException(-1, res.cause().getMessage()));
				}
			} else {
				JsonArray arr = new JsonArray();
				res.result().forEach(chr -> arr.add(Integer.valueOf((int) chr.charValue())));
				msg.reply(arr);
			}
		};
	}

	private <T> Map<String, T> convertMap(Map map) {
		return map;
	}

	private <T> List<T> convertList(List list) {
		return list;
	}

	/**
	 * Copies the list into a HashSet, which drops duplicates and does not keep the list's order.
	 */
	private <T> Set<T> convertSet(List list) {
		return new HashSet<T>(list);
	}
}
