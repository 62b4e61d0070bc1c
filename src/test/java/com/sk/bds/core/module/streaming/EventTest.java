/*
 * Integration tests for a workflow's event rule. The workflow has one branch of four components
 * (READER kafka, PARSER csv, FUNCTION event, WRITER console), and the module keeps its rule as a
 * file on HDFS. The tests drive the module through HTTP and the event bus using
 * StreamingTestSupport. They check the file directly with a Hadoop FileSystem at the
 * streaming.hdfs.internal address from config.json.
 */
package com.sk.bds.core.module.streaming;

import static com.sk.bds.core.module.streaming.StreamingTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpResponse;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.BeforeClass;
import org.junit.Test;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

public class EventTest {

	@BeforeClass
	public static void setUp() throws Exception {
		start();
	}

	/**
	 * The event component sits third, at index 2, which is where the first test reads it back. The
	 * parser names the table people, which the generated rule is expected to mention.
	 */
	static JsonObject eventWorkflow(JsonObject eventProperties) {
		return new JsonObject().put("name", "event").put("thriftServerPort", 23000)
				.put("branches", new JsonArray().add(new JsonObject().put("components", new JsonArray()
						.add(new JsonObject().put("group", "READER").put("subType", "kafka").put("properties", new JsonObject().put("topic", "t")))
						.add(new JsonObject().put("group", "PARSER").put("subType", "csv").put("properties", new JsonObject().put("columns", new JsonArray().add("name")).put("tableName", "people")))
						.add(new JsonObject().put("group", "FUNCTION").put("subType", "event").put("properties", eventProperties))
						.add(new JsonObject().put("group", "WRITER").put("subType", "console").put("properties", new JsonObject())))));
	}

	/**
	 * newInstance gives an unshared FileSystem, so closing it in try-with-resources does not close
	 * a cached instance used elsewhere.
	 */
	static boolean onHdfs(String file) throws Exception {
		try (FileSystem fs = FileSystem.newInstance(new URI("hdfs://" + config.getString("streaming.hdfs.internal")), new Configuration())) {
			return fs.exists(new Path(file));
		}
	}

	@Test
	public void ruleFileIsWrittenReadReplacedAndRemovedWithTheWorkflow() throws Exception {
		// With entryPoints and no ruleScript, the module is expected to write a rule at
		// /tmp/event_<id>.drl; for example, workflow 7 gives /tmp/event_7.drl.
		int id = WorkflowTest.create(eventWorkflow(new JsonObject().put("entryPoints", new JsonArray().add("alarm"))));
		String file = "/tmp/event_" + id + ".drl";
		JsonObject event = WorkflowTest.get(id).getJsonArray("branches").getJsonObject(0).getJsonArray("components").getJsonObject(2);
		assertEquals("hdfs://" + config.getString("streaming.hdfs.internal") + file, event.getJsonObject("properties").getString("ruleFilePath"));

		HttpResponse<String> rule = call("GET", "/event?workflowId=" + id, null);
		assertEquals(200, rule.statusCode());
		assertTrue(rule.body(), rule.body().contains("rule \"event on people\""));
		// The generated rule must pass the module's own validator with an empty errors array.
		JsonObject validated = new JsonObject(call("POST", "/validate/event", rule.body()).body());
		assertEquals(new JsonArray(), validated.getJsonArray("errors"));

		String replaced = "rule \"replaced\"\nwhen\nthen\nend\n";
		// PUT replaces the file content verbatim, so the following GET must return exactly the
		// same text.
		assertEquals(200, call("PUT", "/event?workflowId=" + id, replaced).statusCode());
		assertEquals(replaced, call("GET", "/event?workflowId=" + id, null).body());

		assertTrue(onHdfs(file));
		// Deleting the workflow must also remove its rule file from HDFS.
		assertEquals(200, call("DELETE", "/workflow/" + id, null).statusCode());
		assertFalse(onHdfs(file));
	}

	@Test
	public void givenRuleScriptIsWrittenAndReadOverTheEventBus() throws Exception {
		String script = "rule \"given\"\nwhen\nthen\nend\n";
		// An inline ruleScript is expected back unchanged from the getEventRule action, which
		// takes clientId, scope and workflowId in its body.
		int id = WorkflowTest.create(eventWorkflow(new JsonObject().put("ruleScript", script)));
		Object reply = send("getEventRule", new JsonObject().put("clientId", CLIENT)
				.put("scope", new JsonArray().add("core:streaming")).put("workflowId", id));
		assertEquals(script, reply);

		String updated = "rule \"updated\"\nwhen\nthen\nend\n";
		// Updating the workflow with a new ruleScript must replace the stored rule.
		assertEquals(200, call("PUT", "/workflow/" + id, eventWorkflow(new JsonObject().put("ruleScript", updated)).encode()).statusCode());
		assertEquals(updated, call("GET", "/event?workflowId=" + id, null).body());
	}

	@Test
	public void emptyBrokenAndMissingRules() throws Exception {
		// Whitespace-only text counts as empty and yields sub-error 04005.
		JsonObject empty = new JsonObject(call("POST", "/validate/event", "  ").body());
		assertEquals("04005", empty.getString("subErrorCode"));
		assertEquals("Rule is empty!", empty.getString("message"));

		// An unfinished rule yields an errors array whose first entry starts with [Syntax] Error:.
		JsonArray errors = new JsonObject(call("POST", "/validate/event", "rule \"x\" when").body()).getJsonArray("errors");
		assertTrue(errors.encode(), errors.getString(0).startsWith("[Syntax] Error:"));

		// A workflow built from sampleConfig is expected to have no rule, so the GET answers 500
		// with sub-error 04003.
		int id = WorkflowTest.create(WorkflowTest.sampleConfig());
		HttpResponse<String> missing = call("GET", "/event?workflowId=" + id, null);
		assertEquals(500, missing.statusCode());
		assertEquals("04003", new JsonObject(missing.body()).getString("subErrorCode"));
	}
}
