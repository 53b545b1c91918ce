/*
 * Builds a list of the prAdjust CSV files that hold at least one value above 0.001 and saves their
 * paths as a text dataset. Each file in the directory is read with a fixed four-column schema and
 * probed on its own from the driver.
 */
package gr.lorlador.iit.deg.etl

import java.net.URI
import scala.util.Try

import gr.lorlador.iit.deg.Globals

import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types.{DoubleType, FloatType, IntegerType, StructField,
                                   StructType}

object ReCreateIndex {

  def main(args: Array[String]): Unit = {

    val spark = SparkSession.builder().appName("Create prAdjust index").getOrCreate()
    import spark.implicits._
    val sc = spark.sparkContext

    val pr_files = FileSystem.get(new URI(Globals.NAMENODE_URL), sc.hadoopConfiguration).listStatus(new Path("/netcdf-split-100000/prAdjust/"))
    val pr_schema = StructType(Array(
          StructField("time", IntegerType, false),
          StructField("lat", DoubleType, false),
          StructField("lon", DoubleType, false),
          StructField("prAdjust", FloatType, false)
        ))
    // keep only the files that contain at least one row with a significant value
    val pr_files_with_value = pr_files.filter( f =>
        Try(spark.read.schema(pr_schema).csv(f.getPath.toString).where($"prAdjust" > 0.001f ).first()).isSuccess)

    val pr_file_paths = pr_files_with_value.map(f => f.getPath.toString)

    // A single partition puts all the paths in one part file.
    val pr_files_rdd = sc.parallelize(pr_file_paths, 1)
    pr_files_rdd.saveAsTextFile(Globals.NAMENODE_URL + "/prAdjust_index")

    spark.stop()

  }

}
