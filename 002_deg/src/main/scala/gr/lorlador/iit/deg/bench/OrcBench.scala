/*
 * Loads the prAdjust and tasmaxAdjust ORC datasets from the namenode, runs Bench.query3 on them
 * and prints the query result with the elapsed milliseconds.
 */
package gr.lorlador.iit.deg.bench

import org.apache.spark.sql.SparkSession
import gr.lorlador.iit.deg.Globals._

object OrcBench {

  def main(args: Array[String]): Unit = {
    System.setProperty("spark.executor.memory", executor_memory)

    val spark = SparkSession.builder
      .appName(f"Netcdf Orc tas-pr Benchmark")
      .getOrCreate()

    import spark.implicits._

    val df = spark.read.orc(f"${NAMENODE_URL}/netcdf-orc/prAdjust.orc")
    // The clock starts after the prAdjust read, so the measured span covers only the tasmaxAdjust
    // read and query3.
    val start = System.nanoTime()
    val df2 = spark.read
      .orc(f"${NAMENODE_URL}/netcdf-orc/tasmaxAdjust.orc")

    val query_result = Bench.query3(spark, df, df2)
    val elapsed = "time: " + (System.nanoTime - start) / 1000000.0 + "ms"
    spark.close()

    println(s"query_result = ${query_result}")
    println(s"elapsed = ${elapsed}")
  }

}
