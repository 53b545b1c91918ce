/*
 * Times a benchmark over CSV data that is found through two HDFS index files, each listing one CSV
 * path per line. The paths are collected on the driver and read with a fixed four-column schema.
 * Both frames go to Bench.query3, and the result and elapsed milliseconds are printed after the
 * session closes.
 */
package gr.lorlador.iit.deg.bench

import gr.lorlador.iit.deg.Globals
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types.{DoubleType, FloatType, IntegerType, StructField, StructType}

/**
  * Index pr-tasmax benchmark
  */
object IndexBench {

  def main(args: Array[String]) {

    System.setProperty("spark.executor.memory", Globals.executor_memory)

    val spark = SparkSession.builder
      .appName("Index pr-tasmax Benchmark (join)")
      .getOrCreate()

    val index_file = spark.sparkContext.textFile(Globals.NAMENODE_URL + "/prAdjust_index")
    val schema = new StructType(Array(
      StructField("time", IntegerType, false),
      StructField("lat", DoubleType, false),
      StructField("lon", DoubleType, false),
      StructField("prAdjust", FloatType, false)
    ))
    // Each collected line is passed to the reader as a separate CSV path.
    val index_list = index_file.collect()
    val df1 = spark.read.schema(schema).csv(index_list:_*)

    // The clock starts after df1 is defined, so reading the second index, building df2 and the
    // query are timed, but the first index is not.
    val start = System.nanoTime

    val index_file2 = spark.sparkContext.textFile(Globals.NAMENODE_URL + "/tasmaxAdjust_index")
    val schema2 = new StructType(Array(
      StructField("time", IntegerType, false),
      StructField("lat", DoubleType, false),
      StructField("lon", DoubleType, false),
      StructField("tasmaxAdjust", FloatType, false)
    ))
    val index_list2 = index_file2.collect()
    val df2 = spark.read.schema(schema2).csv(index_list2:_*)
    val query_result = Bench.query3(spark, df1, df2)
    // Dividing nanoseconds by 1e6 gives fractional milliseconds, e.g. 2,500,000,000 ns prints as
    // 2500.0ms.
    val elapsed = "time: " + (System.nanoTime - start) / 1e6 + "ms"
    spark.close()

    println("query_result = " + query_result)
    println("elapsed = " + elapsed)
  }
}
