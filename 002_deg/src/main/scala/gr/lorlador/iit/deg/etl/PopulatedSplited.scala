/*
 * Copies each CSV split of two climate variables from the 100000-split HDFS directory into the
 * large-csv directory, together with ten copies whose "time" column is shifted and whose file
 * number is offset. main first lists both directories for each variable and keeps only source
 * files whose base name is not yet in the target, then closes that session. Each remaining file is
 * then read with a fixed schema in its own session and written out eleven times. Every write uses
 * SaveMode.Ignore, so an output directory that already exists is left untouched.
 */
package gr.lorlador.iit.deg.etl

import java.net.URI

import gr.lorlador.iit.deg.Globals
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.{DataFrame, SaveMode, SparkSession}
import org.apache.spark.sql.types._

object PopulateSplited {

  // Writes a copy of df with "time" moved forward by 3653 * i, under file number 100000 * i + original number
  def shift_and_write(spark: SparkSession, df: DataFrame,
                      variable: String, filename: String, i: Int) : Unit = {
    import spark.implicits._
    // A name such as "x42" becomes 42, and with i = 3 the copy is written as "x300042" with time
    // raised by 10959. A name whose rest is not an integer throws NumberFormatException.
    val file_number = filename.replace("x","").toInt
    val new_number = 100000 * i + file_number
    val to_shift = 3653 * i

    val shifted = df
      .withColumn("time", $"time" + to_shift)
    shifted.write.mode(SaveMode.Ignore).csv(Globals.NAMENODE_URL + "/netcdf-split-large-csv/" + variable + "/" + "x" + new_number)
  }

  def files_to_import(original_files : Array[String], imported_files : Array[String]) : Array[String] = {
    // Only base names after the last "/" are compared, so the same name under different
    // directories counts as imported. diff removes matches one occurrence at a time.
    val filenames = original_files.map(file => file.substring(file.lastIndexOf("/") + 1 ))
    val imported_filenames = imported_files.map(file => file.substring(file.lastIndexOf("/") + 1 ))
    filenames diff imported_filenames
  }

  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder.appName("Read hadoop file list").getOrCreate()
    val sc = spark.sparkContext

    def filesToImport(variable: String) : Array[String] = {
      val original_files =
        FileSystem.get( new URI(Globals.NAMENODE_URL), sc.hadoopConfiguration )
          .listStatus(new Path(s"/netcdf-split-100000/$variable/"))
          .map(_.getPath.toString)

      val inserted_filenames =
        FileSystem.get( new URI(Globals.NAMENODE_URL), sc.hadoopConfiguration )
          .listStatus(new Path(s"/netcdf-split-large-csv/$variable/"))
          .map(_.getPath.toString)
          .map(file => file.substring(file.lastIndexOf("/") + 1 ))

      // The target names are broadcast once, so the filter tasks read them from the broadcast
      // rather than from the closure.
      val inserted_broadcast = sc.broadcast(inserted_filenames)
      val files_rdd = sc.parallelize(original_files)
      val to_import = files_rdd.filter( file => {
        val filename = file.substring(file.lastIndexOf("/") + 1 )
        !inserted_broadcast.value.contains(filename)
      }).collect()
      inserted_broadcast.destroy()
      println(s"will import ${to_import.size} $variable files")
      to_import
    }

    val pr_files = filesToImport("prAdjust")
    val tas_files = filesToImport("tasmaxAdjust")

    // Each file below gets its own session from getOrCreate and closes it after its writes.
    spark.close()

    val start = 1
    val end = 10

    val pr_schema = new StructType(Array(
      StructField("time", IntegerType, false),
      StructField("lat", DoubleType, false),
      StructField("lon", DoubleType, false),
      StructField("prAdjust", FloatType, false)))

    for (file <- pr_files) {
      val spark = SparkSession.builder.appName("Populate Splited").getOrCreate()
      val filename = file.substring(file.lastIndexOf("/") + 1 )
      // coalesce(1) makes each output directory hold a single part file.
      val df = spark
        .read.schema(pr_schema).csv(file)
        .coalesce(1)

      // The ten shifted writes for i = 1 to 10 run concurrently and share this df and session. The
      // foreach returns only after all of them finish, so the unshifted copy and close follow
      // them.
      val variable = "prAdjust"

      (start to end).par.foreach(i => shift_and_write(spark, df, variable, filename, i))
      df
        .write.mode(SaveMode.Ignore)
        .csv(Globals.NAMENODE_URL + "/netcdf-split-large-csv/" + variable + "/" + filename)
      spark.close()
    }

    val tas_schema = new StructType(Array(
      StructField("time", IntegerType, false),
      StructField("lat", DoubleType, false),
      StructField("lon", DoubleType, false),
      StructField("tasmaxAdjust", FloatType, false)))

    // This loop repeats the prAdjust steps for tasmaxAdjust, with that column in the schema.
    for (file <- tas_files) {
      val spark = SparkSession.builder.appName("Populate Splited").getOrCreate()
      val filename = file.substring(file.lastIndexOf("/") + 1 )
      val df = spark
        .read.schema(tas_schema).csv(file)
        .coalesce(1)

      val variable = "tasmaxAdjust"

      (start to end).par.foreach(i => shift_and_write(spark, df, variable, filename, i))
      df
        .write.mode(SaveMode.Ignore)
        .csv(Globals.NAMENODE_URL + "/netcdf-split-large-csv/" + variable + "/" + filename)
      spark.close()
    }

  }

}
