/*
 * Runs the module's startup in a fixed order. A blocking task first forces the shared Hibernate
 * session factory to be built. Only when that succeeds does the result handler register the
 * service proxy on its event-bus address and open the HTTP server, whose router wraps the same
 * service instance. startFuture fails with the cause of the first step that fails, and completes
 * only once the port is bound.
 */
package com.sk.bds.core.module.streaming;

import com.sk.bds.core.module.streaming.jpa.utility.HibernateUtil;
import com.sk.bds.core.module.streaming.router.StreamingRouter;
import com.sk.bds.core.module.streaming.service.StreamingService;
import com.sk.bds.core.module.streaming.service.StreamingServiceVertxProxyHandler;
import com.sk.bds.core.module.streaming.service.impl.StreamingServiceImpl;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;

/**
 * Starts the Streaming Management module: the service on the event bus and the HTTP API
 */
public class StreamingVerticle extends AbstractVerticle {

	@Override
	public void start(Future<Void> startFuture) {
		// the session factory is built once, off the event loop
		vertx.executeBlocking(future -> {
			HibernateUtil.getSessionFactory();
			future.complete();
		}, built -> {
			// A failed factory build returns here, so the event-bus handler and the HTTP server
			// are never registered without a database.
			if (built.failed()) {
				startFuture.fail(built.cause());
				return;
			}
			StreamingService service = new StreamingServiceImpl(vertx);
			new StreamingServiceVertxProxyHandler(vertx, service).registerHandler(StreamingService.SERVICE_ADDRESS);

			vertx.createHttpServer()
					.requestHandler(new StreamingRouter(vertx, service).getRouter()::accept)
					.listen(Integer.parseInt(config().getString("http.port", "8080")), "127.0.0.1", listened -> {
						if (listened.succeeded()) {
							startFuture.complete();
						} else {
							startFuture.fail(listened.cause());
						}
					});
		});
	}
}
