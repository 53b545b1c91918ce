/*
 * Runs the same timed query3 comparison as the CSV variant, but each index line names a Parquet
 * path. The reader therefore takes its schema from the files instead of a declared one. Timing
 * covers reading the second index, building df2 and the query.
 */
package gr.lorlador.iit.deg.bench

import gr.lorlador.iit.deg.Globals
import org.apache.spark.sql.SparkSession

/**
  * Index pr-tasmax benchmark
  */
object IndexBenchParquet {

  def main(args: Array[String]) {

    System.setProperty("spark.executor.memory", Globals.executor_memory)

    val spark = SparkSession.builder
      .appName("Index pr-tasmax Benchmark (join) with parquet files")
      .getOrCreate()

    val index_file = spark.sparkContext.textFile(Globals.NAMENODE_URL + "/prAdjust_index_parquet")

    val index_list = index_file.collect()
    // The first index is collected and df1 defined before the clock starts.
    val df1 = spark.read.parquet(index_list:_*)

    val start = System.nanoTime

    val index_file2 = spark.sparkContext.textFile(Globals.NAMENODE_URL + "/tasmaxAdjust_index_parquet")
    val index_list2 = index_file2.collect()
    val df2 = spark.read.parquet(index_list2:_*)

    val query_result = Bench.query3(spark, df1, df2)
    val elapsed = "time: " + (System.nanoTime - start) / 1e6 + "ms"
    spark.close()

    println("query_result = " + query_result)
    println("elapsed = " + elapsed)
  }
}
