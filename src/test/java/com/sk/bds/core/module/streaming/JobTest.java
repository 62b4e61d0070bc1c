/*
 * Integration tests for job submission, state polling, logs, kill and access rules. setUp submits
 * one sampleConfig workflow and waits until its job runs, and the tests share that job through
 * static fields. runningJobIsListedLoggedAndKilledOnce leaves the job killed.
 * logOfAnUnreachableNodeManagerIsAnError instead builds its own job row directly through
 * Hibernate.
 */
package com.sk.bds.core.module.streaming;

import static com.sk.bds.core.module.streaming.StreamingTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sk.bds.core.module.streaming.jpa.entity.Job;
import com.sk.bds.core.module.streaming.jpa.utility.HibernateUtil;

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
		// A new job must answer 201 and start in the starting state.
		HttpResponse<String> res = call("POST", "/job", new JsonObject().put("workflowId", workflowId).encode());
		assertEquals(res.body(), 201, res.statusCode());
		JsonObject job = new JsonObject(res.body());
		assertEquals("starting", job.getString("state"));
		int id = job.getInteger("jobId");
		// Polls at most 60 times, 500 ms apart, so about 30 seconds. If time runs out the loop
		// simply ends, and the driverHost check below runs anyway.
		for (int i = 0; i < 60 && !state(id).getString("state").equals("running"); i++) {
			Thread.sleep(500);
		}
		// The running job's driver is expected on the loopback address.
		assertEquals("127.0.0.1", state(id).getString("driverHost"));
		return id;
	}

	static JsonObject state(int id) throws Exception {
		return new JsonObject(call("GET", "/job/" + id, null).body());
	}

	static String log(int id) throws Exception {
		// A negative start asks for the last 4096 bytes of the stderr log rather than the whole
		// file.
		HttpResponse<String> res = call("GET", "/job/" + id + "/log?type=stderr&start=-4096", null);
		assertEquals(res.body(), 200, res.statusCode());
		return res.body();
	}

	@Test
	public void runningJobIsListedLoggedAndKilledOnce() throws Exception {
		// Counts established Livy connections before ten state polls. At most one new connection
		// is allowed, so the polls must share a connection instead of opening one each.
		long connections = livyConnections();
		for (int i = 0; i < 10; i++) {
			assertEquals("running", state(jobId).getString("state"));
		}
		assertTrue("state polls reuse the Livy connection", livyConnections() <= connections + 1);
		JsonArray listed = new JsonArray(call("GET", "/job?workflowId=" + workflowId + "&state=running", null).body());
		assertEquals(1, listed.size());
		assertEquals(jobId, (int) listed.getJsonObject(0).getInteger("jobId"));

		// The job's log is expected to name the workflow id and a 5000 ms interval.
		String expected = "flow " + workflowId + ", interval 5000 ms";
		// Waits up to about 30 seconds for the PARSER/csv line to appear before checking the
		// expected text.
		for (int i = 0; i < 60 && !log(jobId).contains("PARSER/csv"); i++) {
			Thread.sleep(500);
		}
		assertTrue(log(jobId), log(jobId).contains(expected));

		HttpResponse<String> killed = call("DELETE", "/job/" + jobId, null);
		assertEquals(200, killed.statusCode());
		assertEquals("killed", new JsonObject(killed.body()).getString("state"));
		// Both repeat kills must answer 400 with this exact message, and the state stays killed.
		for (int i = 0; i < 2; i++) {
			HttpResponse<String> again = call("DELETE", "/job/" + jobId, null);
			assertEquals(400, again.statusCode());
			assertEquals("Job already killed JobId :. " + jobId, new JsonObject(again.body()).getString("message"));
		}
		assertEquals("killed", state(jobId).getString("state"));
		assertTrue("log through the JobHistory", log(jobId).contains(expected));
		assertEquals(new JsonArray(), new JsonArray(call("GET", "/job?workflowId=" + workflowId + "&state=running", null).body()));
	}

	/** open connections to Livy, counted at their client end */
	static long livyConnections() throws Exception {
		// /proc/net/tcp prints ports as four uppercase hex digits after a colon; for example, port
		// 8080 becomes :1F90.
		String port = String.format(":%04X", Integer.parseInt(config.getString("streaming.livy.port")));
		long count = 0;
		for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
			for (String line : Files.readAllLines(Paths.get(table))) {
				String[] fields = line.trim().split("\\s+");
				// Field 2 is the remote address and port, and field 3 is the state, where 01 means
				// ESTABLISHED. The header line's fields match neither, so it is never counted.
				if (fields[2].endsWith(port) && fields[3].equals("01")) count++;
			}
		}
		return count;
	}

	@Test
	public void logOfAnUnreachableNodeManagerIsAnError() throws Exception {
		// Inserts a running job row directly, then points its driver host and container at values
		// no node manager answers for. The log call must then fail with 500 and sub-error 04999.
		int id = job(WorkflowTest.create(WorkflowTest.sampleConfig()), "running");
		try (Session session = HibernateUtil.getSessionFactory().openSession()) {
			session.getTransaction().begin();
			Job job = session.find(Job.class, id);
			job.setDriverHost("127.0.0.2");
			job.setContainerId("container_none");
			session.getTransaction().commit();
		}
		HttpResponse<String> res = call("GET", "/job/" + id + "/log", null);
		assertEquals(res.body(), 500, res.statusCode());
		assertEquals("04999", new JsonObject(res.body()).getString("subErrorCode"));
	}

	@Test
	public void othersAreRefusedAndUnknownIsNotFound() throws Exception {
		// Another client with only the core:streaming scope is refused with 403, while the
		// core:admin scope may read the job. An unknown id gives 404 both for reading and for
		// submitting.
		assertEquals(403, call("GET", "/job/" + jobId, "other", "core:streaming", null).statusCode());
		assertEquals(403, call("DELETE", "/job/" + jobId, "other", "core:streaming", null).statusCode());
		assertEquals(200, call("GET", "/job/" + jobId, "other", "core:admin", null).statusCode());
		assertEquals(404, call("GET", "/job/999999", null).statusCode());
		assertEquals(404, call("POST", "/job", "{\"workflowId\":999999}").statusCode());
	}
}
