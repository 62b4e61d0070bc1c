/*
 * Stand-in for Apache Livy and YARN, which command a cluster. Livy's batch API on streaming.livy.port
 * runs each batch's className with its args as a child JVM on this class path, its stdout and stderr
 * in target/yarn/<containerId>/. The NodeManager's container-log pages (nodemanager.web.port) and the
 * JobHistory log pages (jobhistory.server) serve those files. All on 127.0.0.1.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import io.vertx.core.json.JsonObject;

public class Livy {
	private static final File LOGS = new File("target/yarn");
	private static final String CLUSTER = "" + System.currentTimeMillis();
	private static final Map<Integer, Batch> batches = new ConcurrentHashMap<>();
	private static final AtomicInteger ids = new AtomicInteger();
	private static int nmWebPort;

	private static class Batch {
		int id;
		String appId;
		String containerId;
		Process process;
	}

	public static void start(JsonObject config) throws IOException {
		nmWebPort = Integer.parseInt(config.getString("nodemanager.web.port"));
		String jobHistory = config.getString("jobhistory.server");
		serve(Integer.parseInt(config.getString("streaming.livy.port")), "/batches", Livy::batches);
		serve(nmWebPort, "/node/containerlogs/", Livy::log);
		serve(Integer.parseInt(jobHistory.substring(jobHistory.lastIndexOf(':') + 1)), "/jobhistory/logs/", Livy::log);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> batches.values().forEach(b -> b.process.destroyForcibly())));
	}

	private static void serve(int port, String path, HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(path, exchange -> {
			try {
				handler.handle(exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	private static void batches(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		String method = exchange.getRequestMethod();
		if (method.equals("POST") && path.length == 2) {
			JsonObject body = new JsonObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			Batch batch = new Batch();
			batch.id = ids.getAndIncrement();
			batch.appId = String.format("application_%s_%04d", CLUSTER, batch.id + 1);
			batch.containerId = String.format("container_%s_%04d_01_000001", CLUSTER, batch.id + 1);
			File dir = new File(LOGS, batch.containerId);
			dir.mkdirs();

			List<String> command = new ArrayList<>();
			command.add(System.getProperty("java.home") + "/bin/java");
			command.add("-cp");
			command.add(System.getProperty("java.class.path"));
			command.add(body.getString("className"));
			body.getJsonArray("args").forEach(arg -> command.add(arg.toString()));
			batch.process = new ProcessBuilder(command)
					.redirectOutput(new File(dir, "stdout")).redirectError(new File(dir, "stderr")).start();
			batches.put(batch.id, batch);
			reply(exchange, 201, new JsonObject().put("id", batch.id).put("state", "starting").encode());
			return;
		}

		// A GET on /batches itself has only two path segments and ends in 404 here, whereas Livy
		// answers it with the list of batches.
		Batch batch = path.length == 3 ? batches.get(Integer.parseInt(path[2])) : null;
		if (batch == null) {
			reply(exchange, 404, "{\"msg\":\"Session not found\"}");
		} else if (method.equals("DELETE")) {
			batches.remove(batch.id);
			batch.process.destroy();
			reply(exchange, 200, "{\"msg\":\"deleted\"}");
		} else {
			String driverLogUrl = "http://127.0.0.1:" + nmWebPort + "/node/containerlogs/" + batch.containerId + "/" + System.getProperty("user.name");
			// Only running or dead is reported after the batch starts; Livy also reports states
			// such as success, killed or error.
			reply(exchange, 200, new JsonObject().put("id", batch.id).put("state", batch.process.isAlive() ? "running" : "dead")
					.put("appId", batch.appId).put("appInfo", new JsonObject().put("driverLogUrl", driverLogUrl)).encode());
		}
	}

	/** .../<containerId>/.../<type>?start=N: the log from byte N, or its last -N bytes when N is negative */
	private static void log(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		String containerId = null;
		for (String segment : path) {
			if (segment.startsWith("container_")) {
				containerId = segment;
			}
		}
		File file = new File(new File(LOGS, String.valueOf(containerId)), path[path.length - 1]);
		if (containerId == null || !file.isFile()) {
			reply(exchange, 404, "<html><body>No logs available for container " + containerId + "</body></html>");
			return;
		}
		String query = exchange.getRequestURI().getQuery();
		long start = query != null && query.startsWith("start=") ? Long.parseLong(query.substring(6)) : 0;
		try (RandomAccessFile log = new RandomAccessFile(file, "r")) {
			long from = start < 0 ? Math.max(0, log.length() + start) : Math.min(start, log.length());
			byte[] bytes = new byte[(int) (log.length() - from)];
			log.seek(from);
			log.readFully(bytes);
			String text = new String(bytes, "UTF-8").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			reply(exchange, 200, "<html><body><pre>" + text + "</pre></body></html>");
		}
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
