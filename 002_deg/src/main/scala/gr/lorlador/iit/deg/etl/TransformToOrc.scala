/*
 * Converts two CSV datasets on the cluster file system, tasmaxAdjust and prAdjust, into ORC. Each
 * is read with a fixed four-column schema of time, latitude, longitude and value, and both
 * conversions run in turn in one Spark session.
 */
package gr.lorlador.iit.deg.etl

import gr.lorlador.iit.deg.Globals.NAMENODE_URL
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types.{DoubleType, FloatType, IntegerType, StructField, StructType}

object TransformToOrc {

  def main(args: Array[String]): Unit = {
    val spark = SparkSession
      .builder()
      .appName("Netcdf to Orc")
      .getOrCreate()

    // tasmaxAdjust
    val schema = StructType(Array(
      StructField("time", IntegerType, nullable = false),
      StructField("lat", DoubleType, nullable = false),
      StructField("lon", DoubleType, nullable = false),
      StructField("tasmaxAdjust", FloatType, nullable = false)))
    // Columns bind to the schema by position, and with the header option off by default every line
    // is read as data.
    val df = spark.read.schema(schema).csv(s"$NAMENODE_URL/netcdf-csv/tasmaxAdjust.csv")
    // The default save mode fails if this path already exists, so a rerun needs the old output
    // removed.
    df.write.orc(s"$NAMENODE_URL/netcdf-orc/tasmaxAdjust.orc")

    // prAdjust
    val schema2 = StructType(Array(
      StructField("time", IntegerType, nullable = false),
      StructField("lat", DoubleType, nullable = false),
      StructField("lon", DoubleType, nullable = false),
      StructField("prAdjust", FloatType, nullable = false)))
    val df2 = spark.read.schema(schema2).csv(s"$NAMENODE_URL/netcdf-csv/prAdjust.csv")
    df2.write.orc(s"$NAMENODE_URL/netcdf-orc/prAdjust.orc")

    spark.close()
  }
}
