package stubs;

import java.util.Base64;

import io.vertx.core.json.JsonObject;

/**
 * Stand-in for the streaming application that Livy runs (Spark's, not served here): decodes its
 * argument (^ and the Base64 of the workflow config, as createSubmitConfig makes it), logs to stderr
 * what it runs, then runs until it is killed.
 */
public class StreamingApp {

	public static void main(String[] args) throws Exception {
		JsonObject flow = new JsonObject(new String(Base64.getDecoder().decode(args[0].substring(1)), "UTF-8"));
		System.err.println("flow " + flow.getString("flowId") + ", interval " + flow.getInteger("interval") + " ms");
		flow.getJsonArray("branches").forEach(b -> {
			JsonObject branch = (JsonObject) b;
			System.err.println("branch " + branch.getString("branchId"));
			branch.getJsonArray("components").forEach(c -> {
				JsonObject component = (JsonObject) c;
				System.err.println("component " + component.getString("componentId") + " " + component.getString("group")
						+ "/" + component.getString("subType") + " " + component.getJsonObject("properties").encode());
			});
		});
		Thread.currentThread().join();
	}
}
