/*
 * Reads the prAdjust and tasmaxAdjust index files, each listing CSV paths, and keeps the paths
 * whose base name is not yet a directory under /netcdf-split-indexed-csv. For each kept file it
 * writes ten renumbered, time-shifted copies and then the original under that directory.
 * shift_and_write does the renumbering and shifting. files_to_import gives the same base-name
 * difference on plain arrays.
 */
package gr.lorlador.iit.deg.etl

import gr.lorlador.iit.deg.Globals
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql._
import org.apache.spark.sql.types._

import java.net.URI

object PopulateIndexedSeparateDir {

  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder.appName("Read index").getOrCreate()
    val sc = spark.sparkContext
    val pr_index_files = spark.sparkContext.textFile(Globals.NAMENODE_URL + "/prAdjust_index")

    // Only the last path segment is kept, so matching against index entries ignores directories
    // and scheme.
    val pr_hadoop_files = FileSystem.get(
      new URI(Globals.NAMENODE_URL), sc.hadoopConfiguration
    ).listStatus(
      new Path("/netcdf-split-indexed-csv/prAdjust/")
    ).map(_.getPath.toString).map(file => file.substring(file.lastIndexOf("/") + 1))

    val pr_broadcast = sc.broadcast(pr_hadoop_files)
    // The filter runs on executors, so the name list is broadcast rather than captured in the
    // closure; collect brings the survivors to the driver for the loops below.
    val pr_files = pr_index_files.filter(
      file => !pr_broadcast.value.contains(file.substring(file.lastIndexOf("/") + 1))).collect()

    pr_broadcast.destroy()
    println("will import " + pr_files.length + " prAdjust files")

    val tas_index_files = spark.sparkContext.textFile(Globals.NAMENODE_URL + "/tasmaxAdjust_index")

    val tas_hadoop_files = FileSystem.get(
      new URI(Globals.NAMENODE_URL), sc.hadoopConfiguration
    ).listStatus(
      new Path("/netcdf-split-indexed-csv/tasmaxAdjust/"))
      .map(_.getPath.toString).map(file => file.substring(file.lastIndexOf("/") + 1))

    val tas_broadcast = sc.broadcast(tas_hadoop_files)
    val tas_files = tas_index_files
      .filter(file => !tas_broadcast.value.contains(file.substring(file.lastIndexOf("/") + 1)))
      .collect()
    tas_broadcast.destroy()
    println("will import " + tas_files.length + " tasmaxAdjust files")
    // Each loop iteration below calls getOrCreate for a session and closes it at the end.
    spark.close()

    // The range is inclusive, giving ten shifted copies per file (i = 1 to 10).
    val start = 1
    val end = 10

    val tas_schema = StructType(
      Array(StructField("time", IntegerType, nullable = false),
        StructField("lat", DoubleType, nullable = false),
        StructField("lon", DoubleType, nullable = false),
        StructField("tasmaxAdjust", FloatType, nullable = false))
    )

    for (file <- tas_files) {
      val spark = SparkSession.builder.appName("Populate Splited").getOrCreate()
      val filename = file.substring(file.lastIndexOf("/") + 1)
      // Coalescing to one partition makes each output directory hold a single CSV part.
      val df = spark.read.schema(tas_schema).csv(file).coalesce(1)
      val variable = "tasmaxAdjust"

      (start to end).foreach(i => shift_and_write(spark, df, variable, filename, i))
      // SaveMode.Ignore leaves an existing target untouched, so a rerun does not overwrite earlier
      // output.
      df.write.mode(SaveMode.Ignore).csv(Globals.NAMENODE_URL + s"/netcdf-split-indexed-csv/$variable/$filename")
      spark.close()
    }

    val pr_schema = StructType(
      Array(StructField("time", IntegerType, nullable = false),
        StructField("lat", DoubleType, nullable = false),
        StructField("lon", DoubleType, nullable = false),
        StructField("prAdjust", FloatType, nullable = false))
    )

    for (file <- pr_files) {
      val spark = SparkSession.builder.appName("Populate Splited").getOrCreate()
      val filename = file.substring(file.lastIndexOf("/") + 1)
      val df = spark.read.schema(pr_schema).csv(file).coalesce(1)

      val variable = "prAdjust"

      (start to end).foreach(i => shift_and_write(spark, df, variable, filename, i))
      df.write.mode(SaveMode.Ignore).csv(Globals.NAMENODE_URL + s"/netcdf-split-indexed-csv/$variable/$filename")
      spark.close()
    }

  }

  /**
   * Writes a copy of df with "time" shifted by 3653 * i, under a new file number derived from filename and i
   */
  def shift_and_write(spark: SparkSession, df: DataFrame, variable: String, filename: String, i: Int): Unit = {
    import spark.implicits._
    // For "x42" and i = 3, this gives x300042 with time shifted by 10959. Any character other than
    // "x" and digits makes toInt throw NumberFormatException.
    val file_number = filename.replace("x", "").toInt
    val new_number = (100000 * i) + file_number
    val to_shift: Int = 3653 * i
    val shifted = df.withColumn("time", $"time" + to_shift)
    shifted.write.mode(SaveMode.Ignore).csv(Globals.NAMENODE_URL + s"/netcdf-split-indexed-csv/$variable/x$new_number")
  }

  /** *
   * Compare original_files with imported_files and returns files needs importing
   *
   * @param original_files original dataset files
   * @param imported_files files in the indexed format
   * @return files to import
   */
  def files_to_import(original_files: Array[String], imported_files: Array[String]): Array[String] = {
    val filenames = original_files.map(file => file.substring(file.lastIndexOf("/") + 1))
    val imported_filenames = imported_files.map(file => file.substring(file.lastIndexOf("/") + 1))
    // diff removes one match per occurrence and keeps the original order, so repeated names in
    // original_files can survive.
    filenames.diff(imported_filenames)
  }
}
