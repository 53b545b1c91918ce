/*
 * Variant of the join index with thresholds fixed at 0.001 for precipitation and 310 for max
 * temperature. Both CSV sets are filtered, and only rows where a three-step run starts are kept.
 * The source files of rows matching on time, lat and lon are then written to guess_index. One
 * window spec serves both frames, since it names only columns they share.
 */
package gr.lorlador.iit.deg.etl

import gr.lorlador.iit.deg.Globals.NAMENODE_URL
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.types._
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions.{count, input_file_name}

object CreateIndexWithFilesGuess {

  def main(args: Array[String]): Unit = {
    val spark = SparkSession
      .builder()
      .appName("Create index with origin guess")
      .getOrCreate()
    import spark.implicits._

    val sc = spark.sparkContext

    val tas_schema = StructType(Array(
      StructField("time",IntegerType,false),
      StructField("lat",DoubleType,false),
      StructField("lon",DoubleType,false),
      StructField("tasmaxAdjust",FloatType,false)
    ))

    val pr_schema = StructType(Array(
      StructField("time",IntegerType,false),
      StructField("lat",DoubleType,false),
      StructField("lon",DoubleType,false),
      StructField("prAdjust",FloatType,false)
    ))
    val pr_files = sc.textFile(NAMENODE_URL + "/prAdjust_index").collect
    val tas_files = sc.textFile(NAMENODE_URL + "/tasmaxAdjust_index").collect
    val pr_df = spark.read.schema(pr_schema).csv(pr_files :_*).withColumn("filename_left",input_file_name)
    val tas_df = spark.read.schema(tas_schema).csv(tas_files:_*).withColumn("filename_right",input_file_name)

    // The range frame spans time values t to t+2 in the same cell. Filtering comes first, so count
    // 3 needs t, t+1 and t+2 all to pass, given one row per time. For passing times 5, 6 and 7,
    // only the row at 5 gets count 3.
    val window = Window
      .partitionBy($"lat",$"lon")
      .orderBy($"time")
      .rangeBetween(0,2)

    val pr_res = pr_df.filter($"prAdjust" > 0.001f)
      .withColumn("count",count(pr_df("time")).over(window))
      .where($"count" === 3)

    val tas_res = tas_df.filter($"tasmaxAdjust" > 310f)
      .withColumn("count",count(tas_df("time")).over(window))
      .where($"count" === 3)

    val join = pr_res.join(tas_res, Seq("time","lat","lon")).select("time","lat","lon","prAdjust","tasmaxAdjust","filename_left","filename_right")

    // Only the files that hold a row of the join are written, into one part file.
    val index_files = join.select("filename_left").union(join.select("filename_right")).distinct.as[String].collect
    // One slice gives one part file; the list is collected to the driver first.
    sc.parallelize(index_files,1).saveAsTextFile(NAMENODE_URL + "/guess_index")
    spark.close()
  }
}
