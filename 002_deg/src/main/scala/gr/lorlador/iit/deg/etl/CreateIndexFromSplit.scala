/*
 * Finds the input files that contain a matching extreme event and writes their names to two index
 * lists. It reads the split precipitation and max-temperature CSV files from HDFS and tags every
 * row with the file it came from. For each variable it keeps the grid points where the threshold
 * is exceeded three time steps running. It joins the two sides on identical time and location and
 * writes the distinct source files from each side to its own text output.
 */
package gr.lorlador.iit.deg.etl

import gr.lorlador.iit.deg.Globals.NAMENODE_URL
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{count, input_file_name}
import org.apache.spark.sql.types._

object CreateIndexFromSplit {
  def main(args: Array[String]) {
    val spark = SparkSession.builder
      .appName("Create join index from whole datasets")
      .getOrCreate()
    import spark.implicits._

    val sc = spark.sparkContext

    // Every entry in the directory listing becomes an input path for the reader, so the directory
    // should hold only CSV splits that match the schema.
    val pr_files = FileSystem.get(new java.net.URI(NAMENODE_URL), sc.hadoopConfiguration).listStatus(new Path("/netcdf-split-100000/prAdjust/"))
    val pr_schema = StructType(Array(
      StructField("time", IntegerType, false),
      StructField("lat", DoubleType, false),
      StructField("lon", DoubleType, false),
      StructField("prAdjust", FloatType, false)
    ))

    val pr_files_str = pr_files.map(fi => fi.getPath.toString)

    // The source file of each row is recorded here so that a later join match can be traced back
    // to the split file that holds it.
    val pr_df = spark.read.schema(pr_schema).csv(pr_files_str.toSeq: _*).withColumn("filename_left", input_file_name())

    val tas_schema = StructType(Array(
      StructField("time", IntegerType, false),
      StructField("lat", DoubleType, false),
      StructField("lon", DoubleType, false),
      StructField("tasmaxAdjust", FloatType, false)
    ))

    val tas_files = FileSystem.get(new java.net.URI(NAMENODE_URL), sc.hadoopConfiguration).listStatus(new Path("/netcdf-split-100000/tasmaxAdjust/"))
    val tas_files_str = tas_files.map(fi => fi.getPath.toString)
    val tas_df = spark.read.schema(tas_schema).csv(tas_files_str.toSeq: _*).withColumn("filename_right", input_file_name())

    // create TimeSeries
    val window = Window
                  .partitionBy($"lat", $"lon")
                  .orderBy($"time")
                  .rangeBetween(0, 2)

    // The filter runs before the window, so the count only sees rows that are above the threshold.
    // The range frame covers times t to t+2 at the same lat and lon. For example, if times 5, 6
    // and 7 all pass, the row at time 5 gets a count of 3 and is kept. The row at time 6 is kept
    // only if time 8 also passes.
    val pr_res = pr_df
                  .filter($"prAdjust" > 0.001f)
                  .withColumn("count", count(pr_df("time")).over(window))
                  .where($"count" === 3)

    val tas_res = tas_df
                    .filter($"tasmaxAdjust" > 310.0f)
                    .withColumn("count", count(tas_df("time")).over(window))
                    .where($"count" === 3)

    // An inner join on time, lat and lon. A pair survives only when both variables start a
    // three-step run at the same point, and each survivor yields a pair of source filenames.
    val join = pr_res
                .join(tas_res, Seq("time", "lat", "lon"))
                .select("filename_left", "filename_right")

    // Many matching rows come from the same file, so each side is deduplicated to list every file
    // once.
    val df_left = join
      .select("filename_left")
      .distinct

    val df_right = join
        .select("filename_right")
        .distinct

    val left_file = NAMENODE_URL + "/prAdjust_index_join_total"
    val right_file = NAMENODE_URL + "/tasmaxAdjust_index_join_total"

    // Save every filename
    df_left.rdd.map { row => row.getString(0) }.coalesce(1).saveAsTextFile(left_file)
    // coalesce(1) writes a single part file inside each output directory. saveAsTextFile fails if
    // the directory already exists.
    df_right.rdd.map { row => row.getString(0) }.coalesce(1).saveAsTextFile(right_file)

    spark.close()
  }
}
