/*
 * Copies per-grid-cell climate CSV files in HDFS for two variables, tasmaxAdjust and prAdjust, ten
 * extra times each, with the time column moved forward on each copy. main reads an index of source
 * paths for each variable and drops entries whose base name already exists in the output
 * directory. It collects the remaining paths and closes the session. Then, for each file, it opens
 * a session and reads the file with a fixed schema. shift_and_write writes the shifted copies, the
 * unshifted original is saved under its own name, and the session is closed.
 */
package gr.lorlador.iit.deg.etl

import java.net.URI

import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.{DataFrame, SaveMode, SparkSession}
import org.apache.spark.sql.types.{DoubleType, FloatType, IntegerType, StructField, StructType}
import gr.lorlador.iit.deg.Globals._

object PopulateIndexed {

  /**
   * Compares base names only, and Scala's diff is a multiset difference: ["a/x1","a/x1"] minus
   * ["b/x1"] leaves one "x1".
   */
  def files_to_import(original_files: Array[String], imported_files: Array[String]) : Array[String] = {
      val filenames = original_files.map(file => file.substring(file.lastIndexOf("/") + 1) )
      val imported_filenames = imported_files.map(file => file.substring(file.lastIndexOf("/") + 1))
      filenames diff imported_filenames
  }

  def shift_and_write(spark : SparkSession, df: DataFrame, variable: String, filename: String, i: Int) = {
    // new number has the format "x100357"
    import spark.implicits._
    // Throws NumberFormatException unless the name is "x" followed by digits; "x00357" parses to
    // 357.
    val file_number:Int = filename.replace("x", "").toInt
    // For i=1 and file 357 this gives 100357, and for i=10 it gives 1000357, so copies from
    // different i stay apart while file numbers are below 100000.
    val new_number:Int  = i * 100000 + file_number
    // Copy i is moved forward by 3653·i time units, so copy 3 adds 10959.
    val to_shift :Int = 3653 * i
    val shifted  = df.withColumn("time", $"time" + to_shift)
    // SaveMode.Ignore skips a target directory that already exists, so rerunning does not
    // overwrite earlier copies.
    shifted.write.mode(SaveMode.Ignore).csv(s"$NAMENODE_URL/netcdf-split-large-csv/$variable/x${new_number}")
  }

  def main (args: Array[String]) {
    val spark = SparkSession.builder
      .appName("Read index")
      .getOrCreate()
    val sc = spark.sparkContext

    val pr_index_files = spark.sparkContext.textFile(s"$NAMENODE_URL/prAdjust_index")
    val pr_hadoop_files = FileSystem.get( new URI(NAMENODE_URL), sc.hadoopConfiguration )
      .listStatus(new Path("/netcdf-split-large-csv/prAdjust/"))
      .map(file => file.getPath.toString())
      .map(file => file.substring(file.lastIndexOf("/") + 1))
    val pr_broadcast = sc.broadcast(pr_hadoop_files)
    // Broadcasting the listing ships it to executors once; the filter keeps only index entries
    // whose base name is not yet present.
    val pr_files = pr_index_files.filter(file => !pr_broadcast.value.contains(file.substring(file.lastIndexOf("/") + 1)) ).collect()
    pr_broadcast.destroy()

    println(s"will import ${pr_files.length} prAdjust files")

    val tas_index_files = spark.sparkContext.textFile(s"$NAMENODE_URL/tasmaxAdjust_index")
    val tas_hadoop_files = FileSystem.get( new URI(NAMENODE_URL), sc.hadoopConfiguration )
      .listStatus(new Path("/netcdf-split-large-csv/tasmaxAdjust/"))
      .map(file => file.getPath.toString())
      .map(file => file.substring(file.lastIndexOf("/") + 1))
    val tas_broadcast = sc.broadcast(tas_hadoop_files)
    val tas_files = tas_index_files.filter(file => !tas_broadcast.value.contains(file.substring(file.lastIndexOf("/") + 1)) ).collect()
    tas_broadcast.destroy()

    println(s"will import ${tas_files.length} tasmaxAdjust files")

    // Closing here stops the context; each loop iteration below builds a fresh session through
    // getOrCreate.
    spark.close()

    val start = 1
    val end = 10

    val tas_schema = StructType(Array(
      StructField(name="time", dataType=IntegerType, nullable=false),
      StructField(name="lat", dataType=DoubleType, nullable=false),
      StructField(name="lon", dataType=DoubleType, nullable=false),
      StructField(name="tasmaxAdjust", dataType=FloatType, nullable=false)))

    tas_files.foreach(file => {
      val spark = SparkSession.builder
        .appName("Populate Splited")
        .getOrCreate()
      val filename = file.substring(file.lastIndexOf("/") + 1)
      // coalesce(1) makes every output directory hold a single part file.
      val df = spark.read.schema(tas_schema).csv(file).coalesce(1)
      val variable = "tasmaxAdjust"
      ( start to end ).foreach(i => shift_and_write(spark, df, variable, filename, i))
      // also store the initial
      df.write.mode(SaveMode.Ignore).csv(s"$NAMENODE_URL/netcdf-split-large-csv/$variable/$filename")
      spark.close()
    })

      val pr_schema = StructType(Array(
      StructField(name="time", dataType=IntegerType, nullable=false),
      StructField(name="lat", dataType=DoubleType, nullable=false),
      StructField(name="lon", dataType=DoubleType, nullable=false),
      StructField(name="prAdjust", dataType=FloatType, nullable=false)))

    pr_files.foreach( file => {
      val spark = SparkSession.builder
        .appName("Populate Splited")
        .getOrCreate()
      val filename = file.substring(file.lastIndexOf("/")+1)
      val df = spark.read.schema(pr_schema).csv(file).coalesce(1)
      val variable = "prAdjust"
      ( start to end ).foreach(i => shift_and_write(spark, df, variable, filename, i))
      // The original goes under its unchanged name, apart from the numbered shifted copies.
      df.write.mode(SaveMode.Ignore).csv(s"$NAMENODE_URL/netcdf-split-large-csv/$variable/$filename")
      spark.close()
    })

  }
}
