/*
 * Converts the tasmaxAdjust and prAdjust CSV datasets into Parquet within one Spark session. Each
 * gets a four-column schema where time is read as a 64-bit long and the coordinates as doubles.
 */
package gr.lorlador.iit.deg.etl

import gr.lorlador.iit.deg.Globals.NAMENODE_URL
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types.{DoubleType, FloatType, LongType, StructField, StructType}

object TransformToParquet {

  def main(args: Array[String]): Unit = {
    val spark = SparkSession
      .builder()
      .appName("Netcdf to Parquet")
      .getOrCreate()

    // tasmaxAdjust
    val tas_schema = StructType(Array(
      StructField("time", LongType, nullable = false),
      StructField("lat", DoubleType, nullable = false),
      StructField("lon", DoubleType, nullable = false),
      StructField("tasmaxAdjust", FloatType, nullable = false)))
    // Fields map to the schema by position, and with the header option off by default every line,
    // the first included, becomes a row.
    val tas_df = spark.read.schema(tas_schema).csv(s"${NAMENODE_URL}//netcdf-csv/tasmaxAdjust.csv")
    // The default save mode fails when the target Parquet path already exists.
    tas_df.write.parquet(s"$NAMENODE_URL/netcdf-parquet/tasmaxAdjust.parquet")

    // prAdjust
    val pr_schema = StructType(Array(
      StructField("time", LongType, nullable = false),
      StructField("lat", DoubleType, nullable = false),
      StructField("lon", DoubleType, nullable = false),
      StructField("prAdjust", FloatType, nullable = false)))
    val pr_df = spark.read.schema(pr_schema).csv(s"${NAMENODE_URL}//netcdf-csv/prAdjust.csv")
    pr_df.write.parquet(s"$NAMENODE_URL/netcdf-parquet/prAdjust.parquet")

    // Stops the session only after both writes have finished, since each write runs eagerly.
    spark.close()
  }
}
