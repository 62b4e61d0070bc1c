/*
 * Stand-in for the streaming application that Livy runs (Spark's, not served here): decodes its
 * argument (^ and the Base64 of the workflow config, as createSubmitConfig makes it), logs to stderr
 * what it runs, opens its Thrift JDBC server (HiveThriftServer) on 127.0.0.1 and the flow's thriftServerPort
 * over an in-memory H2 database that holds a table monitoring (a row per component) and, for each component
 * with a tableName, that table with the columns of its branch's parser; then runs until it is killed.
 */
package stubs;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import io.vertx.core.json.JsonObject;

public class StreamingApp {

	public static void main(String[] args) throws Exception {
		JsonObject flow = new JsonObject(new String(Base64.getDecoder().decode(args[0].substring(1)), "UTF-8"));
		System.err.println("flow " + flow.getString("flowId") + ", interval " + flow.getInteger("interval") + " ms");
		Connection h2 = DriverManager.getConnection("jdbc:h2:mem:flow;DATABASE_TO_LOWER=TRUE");
		h2.createStatement().execute("CREATE TABLE monitoring (component_id VARCHAR, \"group\" VARCHAR, subtype VARCHAR)");
		PreparedStatement monitoring = h2.prepareStatement("INSERT INTO monitoring VALUES (?, ?, ?)");
		for (Object b : flow.getJsonArray("branches")) {
			JsonObject branch = (JsonObject) b;
			System.err.println("branch " + branch.getString("branchId"));
			List<String> columns = new ArrayList<>();
			for (Object c : branch.getJsonArray("components")) {
				JsonObject component = (JsonObject) c;
				JsonObject properties = component.getJsonObject("properties");
				System.err.println("component " + component.getString("componentId") + " " + component.getString("group")
						+ "/" + component.getString("subType") + " " + properties.encode());
				monitoring.setString(1, component.getString("componentId"));
				monitoring.setString(2, component.getString("group"));
				monitoring.setString(3, component.getString("subType"));
				monitoring.execute();

				if (component.getString("group").equalsIgnoreCase("PARSER") && properties.containsKey("columns")) {
					for (Object column : properties.getJsonArray("columns")) {
						String[] nameType = column.toString().split(":");
						String type = nameType.length == 1 || nameType[1].equalsIgnoreCase("string") ? "VARCHAR"
								: nameType[1].equalsIgnoreCase("long") ? "BIGINT" : nameType[1];
						columns.add(nameType[0] + " " + type);
					}
				}
				if (properties.containsKey("tableName")) {
					h2.createStatement().execute("CREATE TABLE IF NOT EXISTS " + properties.getString("tableName")
							+ " (" + String.join(", ", columns) + ")");
				}
			}
		}
		HiveThriftServer.start(flow.getInteger("thriftServerPort"), h2);
		System.err.println("thrift server on 127.0.0.1:" + flow.getInteger("thriftServerPort"));
		// The stub processes no stream: it only blocks, so its batch stays running until the batch
		// is deleted.
		Thread.currentThread().join();
	}
}
