package com.sk.bds.core.module.streaming;

import static com.sk.bds.core.module.streaming.StreamingTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

public class JobTest {
	static int workflowId;
	static int jobId;

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		workflowId = WorkflowTest.create(WorkflowTest.sampleConfig());
		jobId = submitAndWaitRunning(workflowId);
	}

	/** POST /job, then GET /job/:jobId until Livy runs it */
	static int submitAndWaitRunning(int workflowId) throws Exception {
		HttpResponse<String> res = call("POST", "/job", new JsonObject().put("workflowId", workflowId).encode());
		assertEquals(res.body(), 201, res.statusCode());
		JsonObject job = new JsonObject(res.body());
		assertEquals("starting", job.getString("state"));
		int id = job.getInteger("jobId");
		for (int i = 0; i < 60 && !state(id).getString("state").equals("running"); i++) {
			Thread.sleep(500);
		}
		assertEquals("127.0.0.1", state(id).getString("driverHost"));
		return id;
	}

	static JsonObject state(int id) throws Exception {
		return new JsonObject(call("GET", "/job/" + id, null).body());
	}

	static String log(int id) throws Exception {
		HttpResponse<String> res = call("GET", "/job/" + id + "/log?type=stderr&start=-4096", null);
		assertEquals(res.body(), 200, res.statusCode());
		return res.body();
	}

	@Test
	public void runningJobIsListedLoggedAndKilledOnce() throws Exception {
		assertEquals("running", state(jobId).getString("state"));
		JsonArray listed = new JsonArray(call("GET", "/job?workflowId=" + workflowId + "&state=running", null).body());
		assertEquals(1, listed.size());
		assertEquals(jobId, (int) listed.getJsonObject(0).getInteger("jobId"));

		String expected = "flow " + workflowId + ", interval 5000 ms";
		for (int i = 0; i < 60 && !log(jobId).contains("PARSER/csv"); i++) {
			Thread.sleep(500);
		}
		assertTrue(log(jobId), log(jobId).contains(expected));

		HttpResponse<String> killed = call("DELETE", "/job/" + jobId, null);
		assertEquals(200, killed.statusCode());
		assertEquals("killed", new JsonObject(killed.body()).getString("state"));
		for (int i = 0; i < 2; i++) {
			HttpResponse<String> again = call("DELETE", "/job/" + jobId, null);
			assertEquals(400, again.statusCode());
			assertEquals("Job already killed JobId :. " + jobId, new JsonObject(again.body()).getString("message"));
		}
		assertEquals("killed", state(jobId).getString("state"));
		assertTrue("log through the JobHistory", log(jobId).contains(expected));
		assertEquals(new JsonArray(), new JsonArray(call("GET", "/job?workflowId=" + workflowId + "&state=running", null).body()));
	}

	@Test
	public void othersAreRefusedAndUnknownIsNotFound() throws Exception {
		assertEquals(403, call("GET", "/job/" + jobId, "other", "core:streaming", null).statusCode());
		assertEquals(403, call("DELETE", "/job/" + jobId, "other", "core:streaming", null).statusCode());
		assertEquals(200, call("GET", "/job/" + jobId, "other", "core:admin", null).statusCode());
		assertEquals(404, call("GET", "/job/999999", null).statusCode());
		assertEquals(404, call("POST", "/job", "{\"workflowId\":999999}").statusCode());
	}
}
