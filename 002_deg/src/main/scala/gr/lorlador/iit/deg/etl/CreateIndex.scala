/*
 * Finds grid points where both prAdjust and tasmaxAdjust stay above a threshold for three
 * consecutive time values, and saves the pairs of source CSV file names for those points. Each
 * index file lists CSV paths, and every CSV is read with a fixed schema, tagged with its path and
 * unioned into one DataFrame per variable. Both sides are then filtered, windowed and joined on
 * time, lat and lon.
 */
package gr.lorlador.iit.deg.etl

import org.apache.log4j.Logger
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DoubleType, FloatType, IntegerType, StructField, StructType}
import gr.lorlador.iit.deg.Globals._
import org.apache.spark.sql.SparkSession

object CreateIndex {

  def main(args: Array[String]): Unit = {
    val logger = Logger.getLogger(CreateIndex.getClass.getName)

    val spark = SparkSession
      .builder()
      .appName("Create tasmaxAdjust index")
      .getOrCreate()

    import spark.implicits._

    val sc = spark.sparkContext

    val tas_schema = StructType(Array(
      StructField("time", IntegerType, nullable = false),
      StructField("lat", DoubleType, nullable = false),
      StructField("lon", DoubleType, nullable = false),
      StructField("tasmaxAdjust", FloatType, nullable = false)))

    val pr_schema = StructType(Array(
      StructField("time", IntegerType, nullable = false),
      StructField("lat", DoubleType, nullable = false),
      StructField("lon", DoubleType, nullable = false),
      StructField("prAdjust", FloatType, nullable = false)))

    // Collects the path list to the driver; the union below throws on an empty list, because
    // Array.reduce needs at least one element.
    val files = sc.textFile(NAMENODE_URL + "/prAdjust_index").collect()
    val map = files.map { filename =>
      val df = spark.read.schema(pr_schema).csv(filename)
      df.withColumn("filename_left", lit(filename))
    }
    val accumulator = map.reduce((x, y) => x.union(y))
    logger.info("finished prAdjust")
    // This count runs a full job over every CSV just to log the size.
    logger.info("accumulator prAdjust= " + accumulator.count())

    val tas_files = sc.textFile(NAMENODE_URL + "/tasmaxAdjust_index").collect()
    val tas_accumulator = tas_files.map { filename =>
      val df = spark.read.schema(tas_schema).csv(filename)
      df.withColumn("filename_right", lit(filename))
    }.reduce((x, y) => x.union(y))
    logger.info("accumulator tasmax= " + tas_accumulator.count())

    // per grid point, a time value and the two following ones
    val window = Window.partitionBy($"lat", $"lon").orderBy($"time").rangeBetween(0, 2)

    // keep rows whose threshold is exceeded on three consecutive time steps
    val res1 = accumulator.filter(col("prAdjust") > 0.001f)
      .withColumn("count", count(accumulator("time"))
        .over(window)).where($"count" === 3)
    // With tasmaxAdjust above 310 at times 4, 5 and 6 for one lat/lon, the row at time 4 counts 3
    // and is kept, while the rows at 5 and 6 count 2 and 1 and are dropped.
    val res2 = tas_accumulator.filter(col("tasmaxAdjust") > 310.0f)
      .withColumn("count", count(tas_accumulator("time"))
        .over(window)).where($"count" === 3)

    val res = res1.join(res2, Seq("time", "lat", "lon"))
      .select("filename_left", "filename_right")

    logger.info("total results = " + res.count())
    res.show()

    res
      .rdd
      .saveAsTextFile(NAMENODE_URL + "/joined_index")

    spark.stop()
  }
}
