/*
 * Integration tests for SQL run against a running job's Thrift server, and for the job's
 * monitoring rows. setUp submits a sampleConfig workflow, waits for its job to run, then waits for
 * the workflow's thriftServerPort to accept connections. tearDown kills that job. The tests read
 * component ids from the stored workflow JSON and compare them with query results.
 */
package com.sk.bds.core.module.streaming;

import static com.sk.bds.core.module.streaming.StreamingTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

public class SqlTest {
	static JsonObject workflow;
	static int jobId;

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		int workflowId = WorkflowTest.create(WorkflowTest.sampleConfig());
		workflow = WorkflowTest.get(workflowId);
		jobId = JobTest.submitAndWaitRunning(workflowId);
		// Tries up to 120 connects, 500 ms apart, about one minute in all. The first successful
		// connect returns at once; running out of tries ends setUp without failing.
		for (int i = 0; i < 120; i++) {
			try (Socket thrift = new Socket("127.0.0.1", workflow.getInteger("thriftServerPort"))) {
				return;
			} catch (Exception notYet) {
				Thread.sleep(500);
			}
		}
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// The response is not checked, so a job that has already ended does not fail the teardown.
		call("DELETE", "/job/" + jobId, null);
	}

	static HttpResponse<String> sql(int job, String sql) throws Exception {
		// URL-encodes the statement so its quotes and spaces survive in the query string.
		return call("GET", "/sql/execute?jobId=" + job + "&sql=" + URLEncoder.encode(sql, "UTF-8"), null);
	}

	static String componentId(int index) {
		// Reads the componentId string of the component at the given index in the first branch.
		return workflow.getJsonArray("branches").getJsonObject(0).getJsonArray("components").getJsonObject(index).getString("componentId");
	}

	@Test
	public void statementAndSchemaRunOnTheJobsThriftServer() throws Exception {
		// Exactly one PARSER row is expected, carrying component 1's id. group is double-quoted
		// because GROUP is an SQL keyword.
		HttpResponse<String> res = sql(jobId, "select component_id, subtype from monitoring where \"group\" = 'PARSER'");
		assertEquals(res.body(), 200, res.statusCode());
		assertEquals(new JsonArray().add(new JsonObject().put("component_id", componentId(1)).put("subtype", "csv")), new JsonArray(res.body()));

		// The people table is expected to have two columns: name, then age as integer.
		res = call("GET", "/sql/schema?jobId=" + jobId + "&table=people", null);
		assertEquals(res.body(), 200, res.statusCode());
		JsonArray columns = new JsonArray(res.body());
		assertEquals(2, columns.size());
		assertEquals("name", columns.getJsonObject(0).getString("col_name"));
		assertEquals("age", columns.getJsonObject(1).getString("col_name"));
		assertEquals("integer", columns.getJsonObject(1).getString("data_type"));
	}

	@Test
	public void monitoringRowsOfTheJobAndOfOneComponent() throws Exception {
		// The job has three monitoring rows in all. Filtering by component 2 returns a single
		// object, the WRITER row, and an unknown component id gives 404.
		assertEquals(3, new JsonArray(call("GET", "/job/" + jobId + "/mon", null).body()).size());
		HttpResponse<String> one = call("GET", "/job/" + jobId + "/mon?componentId=" + componentId(2), null);
		assertEquals(one.body(), 200, one.statusCode());
		assertEquals("WRITER", new JsonObject(one.body()).getString("group"));
		assertEquals(404, call("GET", "/job/" + jobId + "/mon?componentId=999999", null).statusCode());
	}

	@Test
	public void badStatementMissingParameterAndJobNotRunning() throws Exception {
		// A failing statement comes back as sub-error 04999, with an exceptionMessage that names
		// the missing table.
		JsonObject bad = new JsonObject(sql(jobId, "select * from nosuch").body());
		assertEquals("04999", bad.getString("subErrorCode"));
		assertTrue(bad.encode(), bad.getString("exceptionMessage").contains("nosuch"));

		// A missing sql or table parameter is answered with 400.
		assertEquals(400, call("GET", "/sql/execute?jobId=" + jobId, null).statusCode());
		assertEquals(400, call("GET", "/sql/schema?jobId=" + jobId, null).statusCode());

		int workflowId = Integer.parseInt(workflow.getString("flowId"));
		// A dead job row inserted directly must be refused with 400 and a message carrying its id.
		int ended = job(workflowId, "dead");
		HttpResponse<String> notRunning = sql(ended, "select 1");
		assertEquals(400, notRunning.statusCode());
		assertEquals("Job not running JobId :. " + ended, new JsonObject(notRunning.body()).getString("message"));

		// at the same time, each answer names its own job
		int[] jobs = {ended, job(workflowId, "dead"), job(workflowId, "dead")};
		ExecutorService callers = Executors.newFixedThreadPool(20);
		List<Future<String>> answers = new ArrayList<>();
		// 300 calls over 20 threads rotate through three dead jobs; for example, call 4 uses
		// jobs[1]. Each answer is tagged with the job it was sent for, so a message carrying
		// another job's id shows replies crossing between concurrent requests.
		for (int i = 0; i < 300; i++) {
			int job = jobs[i % jobs.length];
			answers.add(callers.submit(() -> job + " " + new JsonObject(sql(job, "select 1").body()).getString("message")));
		}
		for (Future<String> answer : answers) {
			// A limit of 2 keeps the whole message, spaces included, after the first space.
			String[] jobAndMessage = answer.get().split(" ", 2);
			assertEquals("Job not running JobId :. " + jobAndMessage[0], jobAndMessage[1]);
		}
		callers.shutdown();
	}
}
