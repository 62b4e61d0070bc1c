/*
 * The start with stand-ins: starts what stubs/ stands in for, on the hosts and ports of the
 * module config (-conf), then hands its arguments to io.vertx.core.Launcher.
 */
package stubs;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import io.vertx.core.Launcher;
import io.vertx.core.json.JsonObject;

public class Start {

	public static void standIns(JsonObject config) throws Exception {
		Hdfs.start(config);
		Livy.start(config);
	}

	public static void main(String[] args) throws Exception {
		String conf = args[Arrays.asList(args).indexOf("-conf") + 1];
		standIns(new JsonObject(new String(Files.readAllBytes(Paths.get(conf)), "UTF-8")));
		Launcher.main(args);
	}
}
