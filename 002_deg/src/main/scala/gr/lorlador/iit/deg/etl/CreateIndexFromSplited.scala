/*
 * Builds one index per threshold, each listing the split CSV files that contain at least one value
 * above that threshold. The prAdjust and tasmaxAdjust splits are read from HDFS with their source
 * filename attached. Each dataset is persisted and then passed to index once for every threshold
 * in a fixed list. Every call writes the distinct matching filenames to its own HDFS directory
 * named after the variable and the threshold.
 */
package gr.lorlador.iit.deg.etl

import gr.lorlador.iit.deg.Globals.NAMENODE_URL
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._

object CreateIndexFromSplited {
  def main(args: Array[String]) {
    val spark = SparkSession.builder.appName("Split Parquet").getOrCreate()

    val sc = spark.sparkContext

    // =================== pr ====================

    val pr_hadoop_files = FileSystem.get(new java.net.URI(NAMENODE_URL), sc.hadoopConfiguration).listStatus(new Path("/netcdf-split-100000/prAdjust/"))
    // These are the full HDFS paths of every entry in the directory, and all of them are read as
    // CSV.
    val pr_files = pr_hadoop_files.map(fi => fi.getPath.toString).seq

    val pr_schema = StructType(Array(
      StructField("time", IntegerType, false),
      StructField("lat", DoubleType, false),
      StructField("lon", DoubleType, false),
      StructField("prAdjust", FloatType, false)
    ))

    // The filename column is the only column that index writes out.
    val pr_df = spark.read.schema(pr_schema).csv(pr_files.toSeq: _*).withColumn("filename", input_file_name())

    // Persisting lets the eighteen index calls below reuse the loaded rows instead of rereading
    // all the CSV files for each threshold job.
    pr_df.persist()

    // Each call launches a separate Spark job. The comparison is strict, so a value equal to the
    // threshold does not count.
    index(spark, pr_df, "prAdjust", 0.0011f)
    index(spark, pr_df, "prAdjust", 0.0012f)
    index(spark, pr_df, "prAdjust", 0.0013f)
    index(spark, pr_df, "prAdjust", 0.0014f)
    index(spark, pr_df, "prAdjust", 0.0015f)
    index(spark, pr_df, "prAdjust", 0.0016f)
    index(spark, pr_df, "prAdjust", 0.0017f)
    index(spark, pr_df, "prAdjust", 0.0018f)
    index(spark, pr_df, "prAdjust", 0.0019f)
    index(spark, pr_df, "prAdjust", 0.0021f)
    index(spark, pr_df, "prAdjust", 0.0022f)
    index(spark, pr_df, "prAdjust", 0.0023f)
    index(spark, pr_df, "prAdjust", 0.0024f)
    index(spark, pr_df, "prAdjust", 0.0025f)
    index(spark, pr_df, "prAdjust", 0.0026f)
    index(spark, pr_df, "prAdjust", 0.0027f)
    index(spark, pr_df, "prAdjust", 0.0028f)
    index(spark, pr_df, "prAdjust", 0.0029f)

    // ================== tas ==================

    val tas_hadoop_files = FileSystem.get(new java.net.URI(NAMENODE_URL), sc.hadoopConfiguration).listStatus(new Path("/netcdf-split-100000/tasmaxAdjust/"))
    val tas_files = tas_hadoop_files.map(fi => fi.getPath.toString).seq

    val tas_schema = StructType(Array(
      StructField("time", IntegerType, false),
      StructField("lat", DoubleType, false),
      StructField("lon", DoubleType, false),
      StructField("tasmaxAdjust", FloatType, false)
    ))

    val tas_df = spark.read.schema(tas_schema).csv(tas_files.toSeq: _*).withColumn("filename", input_file_name())

    // This is cached for the same reason as pr_df, since tas_df is scanned once per threshold
    // below.
    tas_df.persist()

    index(spark, tas_df, "tasmaxAdjust", 315.1f)
    index(spark, tas_df, "tasmaxAdjust", 315.2f)
    index(spark, tas_df, "tasmaxAdjust", 315.3f)
    index(spark, tas_df, "tasmaxAdjust", 315.4f)
    index(spark, tas_df, "tasmaxAdjust", 315.5f)
    index(spark, tas_df, "tasmaxAdjust", 315.6f)
    index(spark, tas_df, "tasmaxAdjust", 315.7f)
    index(spark, tas_df, "tasmaxAdjust", 315.8f)
    index(spark, tas_df, "tasmaxAdjust", 315.9f)
    index(spark, tas_df, "tasmaxAdjust", 316.0f)
    index(spark, tas_df, "tasmaxAdjust", 316.1f)
    index(spark, tas_df, "tasmaxAdjust", 316.2f)
    index(spark, tas_df, "tasmaxAdjust", 316.3f)
    index(spark, tas_df, "tasmaxAdjust", 316.4f)
    index(spark, tas_df, "tasmaxAdjust", 316.5f)
    index(spark, tas_df, "tasmaxAdjust", 316.6f)
    index(spark, tas_df, "tasmaxAdjust", 316.7f)
    index(spark, tas_df, "tasmaxAdjust", 316.8f)
    index(spark, tas_df, "tasmaxAdjust", 316.9f)
    index(spark, tas_df, "tasmaxAdjust", 317.0f)
    index(spark, tas_df, "tasmaxAdjust", 317.5f)
    index(spark, tas_df, "tasmaxAdjust", 318.0f)
    index(spark, tas_df, "tasmaxAdjust", 318.5f)
    index(spark, tas_df, "tasmaxAdjust", 319.0f)
    index(spark, tas_df, "tasmaxAdjust", 319.5f)

    spark.close()
  }

  /**
   * Writes the distinct names of the files that hold any row where the variable is strictly
   * greater than value. The variable name must be a column of df, and df must carry a filename
   * column.
   */
  def index(spark: SparkSession, df: DataFrame, variable: String, value: Float): Unit = {
    val filter = df.filter(col(variable) > value).select("filename").distinct

    // coalesce(1) gathers the names into one partition, so each index directory holds a single
    // part file.
    val filenames = filter.rdd.map { row => row.getString(0)}.coalesce(1)

    // The path embeds the Float's string form. For example, prAdjust at 0.0011f gives
    // /index/prAdjust_0.0011_index. Rerunning fails because saveAsTextFile does not overwrite an
    // existing directory.
    filenames.saveAsTextFile(NAMENODE_URL + "/index/" + variable + "_" + value + "_index")
  }
}
