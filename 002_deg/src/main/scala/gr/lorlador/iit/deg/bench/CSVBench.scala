/*
 * Reads the prAdjust CSV from HDFS with a fixed schema and writes every value above 4.2596e-06 as
 * one text line.
 */
package gr.lorlador.iit.deg.bench

import gr.lorlador.iit.deg.Globals._
import org.apache.spark.sql._
import org.apache.spark.sql.types._

object CSVBench {
  def main(args: Array[String]) {
    // Set before getOrCreate so the new session's configuration picks it up.
    System.setProperty("spark.executor.memory", executor_memory)
    val spark =
      SparkSession
        .builder()
        .appName("Netcdf Bencmark")
        .getOrCreate()
    import spark.implicits._

    val schema = new StructType(Array(
      StructField("time", IntegerType, false),
        StructField("lat", DoubleType, false),
        StructField("lon", DoubleType, false),
        StructField("prAdjust", FloatType, false)))
    val df = spark.read.schema(schema).csv(s"${NAMENODE_URL}/netcdf-csv/prAdjust.csv")

    // saveAsTextFile writes a directory and fails if over.txt already exists.
    df.select("prAdjust").where($"prAdjust" > 4.2596e-06).rdd.map(_.getFloat(0).toString).saveAsTextFile(s"${NAMENODE_URL}/netcdf-csv/over.txt")

    spark.close()
  }
}
