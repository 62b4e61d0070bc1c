/*
 * Stand-in for the platform's HDFS: the real HDFS as a MiniDFSCluster (one NameNode, one DataNode)
 * on 127.0.0.1, its NameNode on the port of streaming.hdfs.internal, its data under target/hdfs.
 */
package stubs;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;

import io.vertx.core.json.JsonObject;

public class Hdfs {

	public static MiniDFSCluster start(JsonObject config) throws Exception {
		String nameNode = config.getString("streaming.hdfs.internal");
		File base = new File("target/hdfs");

		Configuration conf = new Configuration();
		conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, base.getAbsolutePath());
		return new MiniDFSCluster.Builder(conf)
				.nameNodePort(Integer.parseInt(nameNode.substring(nameNode.lastIndexOf(':') + 1)))
				.numDataNodes(1)
				.format(!new File(base, "name1").exists())
				.build();
	}
}
