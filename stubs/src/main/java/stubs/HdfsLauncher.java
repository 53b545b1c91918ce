/*
 * Stand-in for the cluster's HDFS: Hadoop's own MiniDFSCluster, one namenode and one datanode on
 * this machine. Started on its own (port, default 8020) or in-process by the tests.
 */
package stubs;

import java.io.File;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;

public class HdfsLauncher {

    /** Starts an HDFS on localhost:port, with its data under baseDir. */
    public static MiniDFSCluster start(int port, String baseDir) throws IOException {
        Configuration conf = new Configuration();
        // its web server would look up this machine's own name, which a JVM given stubs/hosts can't
        conf.set("hadoop.http.authentication.kerberos.principal", "HTTP/localhost@LOCALHOST");
        MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf, new File(baseDir))
                .nameNodePort(port)
                .numDataNodes(1)
                .build();
        Runtime.getRuntime().addShutdownHook(new Thread(cluster::shutdown));
        return cluster;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8020;
        start(port, "target/minidfs-" + port);
        System.out.println("HDFS is up at hdfs://localhost:" + port + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }
}
