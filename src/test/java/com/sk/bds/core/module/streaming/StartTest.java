/*
 * Checks that the two entry points of the deployed module agree. A fresh client id built from
 * System.nanoTime owns no workflows, so both GET /workflow over HTTP and the getWorkflowList
 * event-bus action must return an empty array.
 */
package com.sk.bds.core.module.streaming;

import static com.sk.bds.core.module.streaming.StreamingTestSupport.*;
import static org.junit.Assert.assertEquals;

import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

public class StartTest {

	@BeforeClass
	public static void setUp() throws Exception {
		start();
	}

	@Test
	public void httpAndEventBusServeTheWorkflowList() throws Exception {
		String client = "nobody-" + System.nanoTime();
		HttpResponse<String> res = call("GET", "/workflow", client, "core:streaming", null);
		assertEquals(200, res.statusCode());
		assertEquals(new JsonArray(), new JsonArray(res.body()));

		Object reply = send("getWorkflowList", new JsonObject().put("clientId", client).put("scope", new JsonArray().add("core:streaming")));
		assertEquals(new JsonArray(), reply);
	}
}
