/*
 * Runs Bench.query3 over the Parquet copies of prAdjust and tasmaxAdjust, read from the namenode,
 * and prints the query result; unlike the ORC run it records no timing.
 */
package gr.lorlador.iit.deg.bench

import gr.lorlador.iit.deg.Globals._
import org.apache.spark.sql._

object ParquetBench {

  def main(args: Array[String]): Unit = {
    System.setProperty("spark.executor.memory", executor_memory)

    val spark = SparkSession.builder
      .appName(f"Netcdf Parquet tas-pr Benchmark")
      .getOrCreate()

    val df1 = spark.read
      .parquet(f"${NAMENODE_URL}/netcdf-parquet/prAdjust.parquet")

    val df2 = spark.read
      .parquet(f"${NAMENODE_URL}/netcdf-parquet/tasmaxAdjust.parquet")

    val query_result = Bench.query3(spark, df1, df2)

    spark.close()

    println(s"query result = ${query_result.toString}")
  }

}
