package stubs;

import java.nio.file.Files;
import java.nio.file.Paths;

import io.vertx.core.Launcher;
import io.vertx.core.json.JsonObject;

/**
 * The start with stand-ins: starts what stubs/ stands in for, on the hosts and ports of the
 * module config, then hands its arguments to io.vertx.core.Launcher.
 */
public class Start {

	public static void standIns(JsonObject config) throws Exception {
		Hdfs.start(config);
		Livy.start(config);
	}

	public static void main(String[] args) throws Exception {
		standIns(new JsonObject(new String(Files.readAllBytes(Paths.get("config.json")), "UTF-8")));
		Launcher.main(args);
	}
}
