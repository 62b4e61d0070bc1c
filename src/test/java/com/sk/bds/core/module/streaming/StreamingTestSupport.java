/*
 * Shared fixture for the test classes. start() reads config.json and starts the local services,
 * then blocks until a clustered Vert.x instance and the StreamingVerticle deployment are ready.
 * The static vertx field makes every later call return at once. The helpers reuse that config and
 * instance: call sends HTTP with the client headers, send uses the event bus, and job inserts a
 * Job row straight through Hibernate.
 */
package com.sk.bds.core.module.streaming;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.hibernate.Session;

import com.sk.bds.core.module.streaming.jpa.entity.Job;
import com.sk.bds.core.module.streaming.jpa.entity.Workflow;
import com.sk.bds.core.module.streaming.jpa.utility.HibernateUtil;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonObject;

/**
 * Starts the stand-ins and the module once per test run as the start command does: clustered, with config.json
 */
public class StreamingTestSupport {
	/**
	 * Time-based, so each run gets a client id unlikely to match rows left in the database by
	 * earlier runs.
	 */
	public static final String CLIENT = "client-" + System.currentTimeMillis();
	public static JsonObject config;
	public static Vertx vertx;

	/**
	 * Pinned to HTTP/1.1 so the JDK client does not try an HTTP/2 upgrade against the module's
	 * server.
	 */
	private static final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	/**
	 * synchronized together with the vertx null check means only the first caller starts anything,
	 * even when test classes start in parallel.
	 */
	public static synchronized void start() throws Exception {
		if (vertx != null) {
			return;
		}
		config = new JsonObject(new String(Files.readAllBytes(Paths.get("config.json")), "UTF-8"));
		stubs.Start.standIns(config);

		CompletableFuture<Vertx> clustered = new CompletableFuture<>();
		// Bridges the async callback into a CompletableFuture so the test thread can block for up
		// to two minutes; a timeout throws out of start.
		Vertx.clusteredVertx(new VertxOptions().setClusterHost("127.0.0.1"), ar -> {
			if (ar.succeeded()) clustered.complete(ar.result()); else clustered.completeExceptionally(ar.cause());
		});
		vertx = clustered.get(2, TimeUnit.MINUTES);

		CompletableFuture<String> deployed = new CompletableFuture<>();
		// The verticle receives the whole config.json as its config, which is where it reads
		// http.port.
		vertx.deployVerticle(StreamingVerticle.class.getName(), new DeploymentOptions().setConfig(config), ar -> {
			if (ar.succeeded()) deployed.complete(ar.result()); else deployed.completeExceptionally(ar.cause());
		});
		deployed.get(2, TimeUnit.MINUTES);
	}

	/** HTTP call to the module as the given client; scope may be null */
	public static HttpResponse<String> call(String method, String path, String client, String scope, String body) throws Exception {
		// http.port is read with getString, as the verticle reads it, so config.json is expected
		// to hold it as a string.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + config.getString("http.port") + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
				.timeout(java.time.Duration.ofSeconds(60));
		// Passing a null client or scope leaves the header out, which is how calls without an
		// identity are made.
		if (client != null) request.header("SKCC-Client-ID", client);
		if (scope != null) request.header("SKCC-Client-Scope", scope);
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	public static HttpResponse<String> call(String method, String path, String body) throws Exception {
		// Default identity: this run's CLIENT with the core:streaming scope.
		return call(method, path, CLIENT, "core:streaming", body);
	}

	/** a job row of the workflow in the given state, as Livy's state would leave it */
	public static int job(int workflowId, String state) {
		// Uses its own session and transaction, so the row is committed before the module reads
		// it. persist runs the IDENTITY insert at once, so getJobId returns the new id.
		try (Session session = HibernateUtil.getSessionFactory().openSession()) {
			session.getTransaction().begin();
			Job job = new Job();
			job.setClientId(CLIENT);
			job.setState(state);
			job.setStartDt(new java.util.Date());
			job.setWorkflow(session.find(Workflow.class, workflowId));
			session.persist(job);
			session.getTransaction().commit();
			return job.getJobId();
		}
	}

	/** Event-bus call of the service: header action = method name, body = parameters */
	public static Object send(String action, JsonObject params) throws Exception {
		CompletableFuture<Object> reply = new CompletableFuture<>();
		// The action header names the service method to run. The reply body is returned as it
		// arrives, for example a JsonArray or a String.
		vertx.eventBus().send("service.streaming", params, new DeliveryOptions().addHeader("action", action), ar -> {
			if (ar.succeeded()) reply.complete(ar.result().body()); else reply.completeExceptionally(ar.cause());
		});
		// Waits up to one minute. A failed reply surfaces as an ExecutionException from get.
		return reply.get(1, TimeUnit.MINUTES);
	}
}
