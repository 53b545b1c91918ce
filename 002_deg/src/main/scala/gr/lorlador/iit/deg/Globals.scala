/*
 * Shared settings; an NAMENODE_URL environment variable overrides the default HDFS base.
 */
package gr.lorlador.iit.deg

object Globals {
  val executor_memory = "6G"
  val partitions = 600
  val NAMENODE_URL = sys.env.getOrElse("NAMENODE_URL", "hdfs://10.0.10.14:8020")
}
