/*
 * End-to-end tests of the streaming module's workflow REST API against the server that start()
 * brings up once for the whole class. Workflows are built from the ui_meta_sample.json resource by
 * ConfConverter.toConfig, posted through create and read back through get, then listed, updated,
 * validated or deleted with call. The five-argument form of call adds a user name and a
 * comma-separated role list, which is how the access-rule tests act as someone other than the
 * owner. Each test creates its own workflows, so no test relies on another's data, but they all
 * share one database and its ids.
 */
package com.sk.bds.core.module.streaming;

import static com.sk.bds.core.module.streaming.StreamingTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.http.HttpResponse;

import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sk.bds.core.module.streaming.jpa.entity.Job;
import com.sk.bds.core.module.streaming.jpa.utility.HibernateUtil;
import com.sk.bds.core.module.streaming.util.ConfConverter;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

public class WorkflowTest {

	@BeforeClass
	public static void setUp() throws Exception {
		// Runs once for the class, so every test talks to the same server and the same database.
		start();
	}

	static JsonObject sampleMeta() throws Exception {
		// The resource is resolved through ConfConverter's class loader; if it is missing, is is
		// null and readAllBytes throws a NullPointerException.
		try (InputStream is = ConfConverter.class.getClassLoader().getResourceAsStream("ui_meta_sample.json")) {
			return new JsonObject(new String(is.readAllBytes(), "UTF-8"));
		}
	}

	/** the workflow that ConfConverter makes of ui_meta_sample.json */
	static JsonObject sampleConfig() throws Exception {
		// The file is re-read on every call, so each caller gets its own object and may change it
		// freely.
		return ConfConverter.toConfig(sampleMeta().encode());
	}

	static int create(JsonObject config) throws Exception {
		HttpResponse<String> res = call("POST", "/workflow", config.encode());
		// Passing the body as the assertion message puts the server's error text into the failure
		// report.
		assertEquals(res.body(), 200, res.statusCode());
		return new JsonObject(res.body()).getInteger("workflowId");
	}

	static JsonObject get(int workflowId) throws Exception {
		HttpResponse<String> res = call("GET", "/workflow/" + workflowId, null);
		assertEquals(res.body(), 200, res.statusCode());
		return new JsonObject(res.body());
	}

	@Test
	public void createdFromTheSampleListedAndReadBack() throws Exception {
		int first = create(sampleConfig());
		// A second workflow is needed so the port comparison and the listing checks below have two
		// flows to tell apart.
		int second = create(sampleConfig());

		JsonObject wf = get(first);
		assertEquals("sample", wf.getString("name"));
		JsonArray components = wf.getJsonArray("branches").getJsonObject(0).getJsonArray("components");
		assertEquals(3, components.size());
		assertEquals(new JsonArray().add("name").add("age:int"), components.getJsonObject(1).getJsonObject("properties").getJsonArray("columns"));
		assertEquals("people_meta", wf.getJsonArray("metaTables").getJsonObject(0).getString("metaTable"));
		// The later workflow must get a higher thriftServerPort than the earlier one, so it never
		// reuses a port that is already assigned.
		assertTrue("thrift port taken", get(second).getInteger("thriftServerPort") > wf.getInteger("thriftServerPort"));

		// The listing reports flowId as a JSON string, so the ids are matched in quoted form, for
		// example "flowId":"7".
		String own = call("GET", "/workflow", null).body();
		assertTrue(own.contains("\"flowId\":\"" + first + "\"") && own.contains("\"flowId\":\"" + second + "\""));
		// A different user holding only core:streaming does not see the owner's flow, while the
		// same user with core:admin added does.
		assertFalse(call("GET", "/workflow", "other", "core:streaming", null).body().contains("\"flowId\":\"" + first + "\""));
		assertTrue(call("GET", "/workflow", "other", "core:streaming,core:admin", null).body().contains("\"flowId\":\"" + first + "\""));
	}

	@Test
	public void updateReplacesBranchesAndMetaTablesAndComponentKeepsItsKeys() throws Exception {
		int id = create(sampleConfig());
		// The update renames the flow, empties metaTables and replaces the sample's branches with
		// one kafka-reader-to-console-writer branch.
		JsonObject update = new JsonObject().put("name", "renamed").put("metaTables", new JsonArray())
				.put("branches", new JsonArray().add(new JsonObject().put("components", new JsonArray()
						.add(new JsonObject().put("group", "READER").put("subType", "kafka").put("properties", new JsonObject().put("topic", "t")))
						.add(new JsonObject().put("group", "WRITER").put("subType", "console").put("properties", new JsonObject())))));
		assertEquals(200, call("PUT", "/workflow/" + id, update.encode()).statusCode());

		JsonObject wf = get(id);
		assertEquals("renamed", wf.getString("name"));
		assertEquals(0, wf.getJsonArray("metaTables").size());
		JsonArray components = wf.getJsonArray("branches").getJsonObject(0).getJsonArray("components");
		assertEquals(2, components.size());

		String reader = components.getJsonObject(0).getString("componentId");
		// The body adds a key named "added", but the check below expects only "topic" afterwards:
		// a component update changes existing property keys and drops new ones.
		assertEquals(200, call("PUT", "/component/" + reader, "{\"topic\":\"changed\",\"added\":\"x\"}").statusCode());
		assertEquals(new JsonObject().put("topic", "changed"),
				get(id).getJsonArray("branches").getJsonObject(0).getJsonArray("components").getJsonObject(0).getJsonObject("properties"));
		assertEquals(404, call("PUT", "/component/999999", "{}").statusCode());
	}

	@Test
	public void aForkFollowedByAnotherBranchIsConverted() throws Exception {
		JsonObject meta = sampleMeta();
		JsonArray nodes = meta.getJsonArray("nodes");
		// The sample's second node now links to a new clone fork that feeds writer-1 and a copy
		// named writer-2, and a separate reader-2 to writer-3 chain is appended.
		nodes.getJsonObject(1).put("link", new JsonArray().add("fork-1"));
		nodes.add(new JsonObject().put("uuid", "fork-1").put("type", "clone").put("group", "FORK")
				.put("link", new JsonArray().add("writer-1").add("writer-2")).put("props", new JsonObject()));
		nodes.add(nodes.getJsonObject(2).copy().put("uuid", "writer-2"));
		nodes.add(nodes.getJsonObject(0).copy().put("uuid", "reader-2").put("link", new JsonArray().add("writer-3")));
		nodes.add(nodes.getJsonObject(2).copy().put("uuid", "writer-3"));

		JsonArray branches = ConfConverter.toConfig(meta.encode()).getJsonArray("branches");
		// The fork splits the first chain, and reader-2 starts a chain of its own, so four
		// branches come out. The fork is the third component of the first branch, and its
		// targetBranches must be exactly 2 and 3.
		assertEquals(4, branches.size());
		assertEquals(new JsonArray().add(2).add(3), branches.getJsonObject(0).getJsonArray("components").getJsonObject(2)
				.getJsonObject("properties").getJsonArray("targetBranches"));
	}

	@Test
	public void validationFindsAMissingParserAndAMissingEndPoint() throws Exception {
		// The workflow is read back from the server so it carries the branchId and componentId
		// values that the error messages quote.
		JsonObject sample = get(create(sampleConfig()));
		JsonObject res = new JsonObject(call("POST", "/validate/workflow", sample.encode()).body());
		assertEquals(200, (int) res.getInteger("statusCode"));
		assertEquals(new JsonArray(), res.getJsonArray("errors"));

		JsonArray components = sample.getJsonArray("branches").getJsonObject(0).getJsonArray("components");
		String branch = sample.getJsonArray("branches").getJsonObject(0).getString("branchId");
		String writer = components.getJsonObject(2).getString("componentId");
		// Removing index 1 drops the parser, which moves the writer to index 1. The error then
		// names the branch, the writer's id and its WRITER group.
		components.remove(1);
		res = new JsonObject(call("POST", "/validate/workflow", sample.encode()).body());
		assertEquals(new JsonArray().add("[" + branch + "][" + writer + "][WRITER]: parser is not exist."), res.getJsonArray("errors"));

		// The second removal drops the writer as well. The expected text keeps the double space
		// after the colon, so it must match the server's message character for character.
		components.remove(1);
		res = new JsonObject(call("POST", "/validate/workflow", sample.encode()).body());
		assertEquals(new JsonArray().add("[" + branch + "]:  end-point is not defined."), res.getJsonArray("errors"));
	}

	@Test
	public void othersAreRefusedAndUnknownIsNotFound() throws Exception {
		int id = create(sampleConfig());
		// A non-owner with only core:streaming is refused all three methods, while core:admin may
		// read and update.
		assertEquals(403, call("GET", "/workflow/" + id, "other", "core:streaming", null).statusCode());
		assertEquals(403, call("PUT", "/workflow/" + id, "other", "core:streaming", "{}").statusCode());
		assertEquals(403, call("DELETE", "/workflow/" + id, "other", "core:streaming", null).statusCode());
		assertEquals(200, call("GET", "/workflow/" + id, "other", "core:admin", null).statusCode());
		assertEquals(200, call("PUT", "/workflow/" + id, "other", "core:admin", "{\"name\":\"by admin\"}").statusCode());
		// After the admin's update the owner still gets 200, so the update has not moved ownership
		// to the admin.
		assertEquals("an admin's update keeps the owner", 200, call("GET", "/workflow/" + id, null).statusCode());
		assertEquals(404, call("GET", "/workflow/999999", null).statusCode());
		assertEquals(404, call("DELETE", "/workflow/999999", null).statusCode());
	}

	@Test
	public void deleteIsRefusedWhileAJobRunsAndTakesTheEndedJobAlong() throws Exception {
		int id = create(sampleConfig());
		// A job row in state running is attached to the workflow, and its id is kept for the
		// lookups below.
		int jobId = job(id, "running");

		HttpResponse<String> res = call("DELETE", "/workflow/" + id, null);
		assertEquals(res.body(), 400, res.statusCode());
		assertEquals("Cannot delete streaming workflow. Job is still running.", new JsonObject(res.body()).getString("message"));

		// The state is changed directly in the database and committed, so the server's next delete
		// sees the job as ended.
		try (Session session = HibernateUtil.getSessionFactory().openSession()) {
			session.getTransaction().begin();
			session.find(Job.class, jobId).setState("dead");
			session.getTransaction().commit();
		}
		assertEquals(200, call("DELETE", "/workflow/" + id, null).statusCode());
		assertEquals(404, call("GET", "/workflow/" + id, null).statusCode());
		try (Session session = HibernateUtil.getSessionFactory().openSession()) {
			// The job row is gone: deleting the workflow also removed its ended job.
			assertNull(session.find(Job.class, jobId));
		}
	}
}
