/*
 * Builds the Vert.x HTTP routing table for the streaming module. Every route shares the one
 * StreamingService passed to the constructor, and each handler gets its own new instance bound to
 * that service. One catch-all body handler is registered first, and method-plus-path routes follow
 * for workflows, components, jobs, SQL, event rules and validation. Path segments written as :name
 * reach the handlers as path parameters.
 */
package com.sk.bds.core.module.streaming.router;

import com.sk.bds.core.module.streaming.handler.ComponentUpdateHandler;
import com.sk.bds.core.module.streaming.handler.EventGetHandler;
import com.sk.bds.core.module.streaming.handler.EventUpdateHandler;
import com.sk.bds.core.module.streaming.handler.JobKillHandler;
import com.sk.bds.core.module.streaming.handler.JobListHandler;
import com.sk.bds.core.module.streaming.handler.JobLogHandler;
import com.sk.bds.core.module.streaming.handler.JobMonitorHandler;
import com.sk.bds.core.module.streaming.handler.JobStateHandler;
import com.sk.bds.core.module.streaming.handler.JobSubmitHandler;
import com.sk.bds.core.module.streaming.handler.SqlExecuteHandler;
import com.sk.bds.core.module.streaming.handler.SqlSchemaHandler;
import com.sk.bds.core.module.streaming.handler.ValidateEventHandler;
import com.sk.bds.core.module.streaming.handler.ValidateFlowHandler;
import com.sk.bds.core.module.streaming.handler.WorkflowCreateHandler;
import com.sk.bds.core.module.streaming.handler.WorkflowDeleteHandler;
import com.sk.bds.core.module.streaming.handler.WorkflowGetHandler;
import com.sk.bds.core.module.streaming.handler.WorkflowGetListHandler;
import com.sk.bds.core.module.streaming.handler.WorkflowUpdateHandler;
import com.sk.bds.core.module.streaming.service.StreamingService;

import io.vertx.core.Vertx;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.handler.BodyHandler;

public class StreamingRouter {
	private final Vertx vertx;
	private final StreamingService service;

	public StreamingRouter(Vertx vertx, StreamingService service) {
		this.vertx = vertx;
		this.service = service;
	}

	/**
	 * Each call creates a new, independent Router with fresh handler instances, while all of them
	 * still share the same service object.
	 */
	public Router getRouter() {
		Router router = Router.router(vertx);

		// This is registered first on every path and method so the request body is read and
		// buffered before any handler below runs. Without it, the POST and PUT handlers would see
		// no body.
		router.route().handler(BodyHandler.create());

		// The same path is split by HTTP method: GET /workflow lists workflows, while POST
		// /workflow creates one.
		router.get("/workflow").handler(new WorkflowGetListHandler(service));
		router.get("/workflow/:workflowId").handler(new WorkflowGetHandler(service));

		router.post("/workflow").handler(new WorkflowCreateHandler(service));

		router.put("/workflow/:workflowId").handler(new WorkflowUpdateHandler(service));
		router.delete("/workflow/:workflowId").handler(new WorkflowDeleteHandler(service));

		router.put("/component/:componentId").handler(new ComponentUpdateHandler(service));

		router.get("/job").handler(new JobListHandler(service));

		// The log and monitor routes add a fixed trailing segment after :jobId, so they match only
		// those exact paths.
		router.get("/job/:jobId/log").handler(new JobLogHandler(service));
		router.get("/job/:jobId/mon").handler(new JobMonitorHandler(service));
		router.get("/job/:jobId").handler(new JobStateHandler(service));
		router.post("/job").handler(new JobSubmitHandler(service));

		router.delete("/job/:jobId").handler(new JobKillHandler(service));

		router.get("/sql/schema").handler(new SqlSchemaHandler(service));
		router.get("/sql/execute").handler(new SqlExecuteHandler(service));

		// GET and PUT share the /event path, and neither carries an id in the path itself.
		router.get("/event").handler(new EventGetHandler(service));
		router.put("/event").handler(new EventUpdateHandler(service));

		router.post("/validate/event").handler(new ValidateEventHandler(service));
		router.post("/validate/workflow").handler(new ValidateFlowHandler(service));

		return router;
	}
}
