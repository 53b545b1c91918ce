/*
 * Reads the prAdjust parquet table, sorts it by time, lat and lon, numbers each row by its sorted
 * position, and writes consecutive ranges of those numbers to separate CSV directories x0, x1 and
 * so on. A helper writes a given DataFrame with its time column moved forward and its directory
 * number offset by a multiple of 100000.
 */
package gr.lorlador.iit.deg.etl

import gr.lorlador.iit.deg.Globals
import org.apache.spark.sql.{DataFrame, SparkSession}


object PopulatedSplitedZip {

  def main(args: Array[String]) {
    val spark = SparkSession.builder().appName("Populate splited").getOrCreate()

    val df = spark.read.parquet(Globals.NAMENODE_URL + "/netcdf-parquet/prAdjust.parquet")

    val sorted = df.orderBy("time", "lat", "lon")
    val rdd = sorted.rdd

    // zipWithIndex numbers rows in the sorted order, so each index range is a contiguous block;
    // persisting keeps those numbers from being recomputed by every one of the filters below.
    val zipped = rdd.zipWithIndex()
    zipped.persist()

    // write the indexed rows out in chunks of 9962 rows each
    var start = 0
    var end = 0
    var count = 0
    for( i <- 1 to 100000){
      end = 9962 * (i)
      // Pass i keeps indices from 9962*(i-1) up to but not including 9962*i, e.g. pass 2 keeps
      // 9962 to 19923 and writes directory x1.
      val chunk = zipped.filter( t => t._2 >= start && t._2 < end )
      val data = chunk.map( t => t._1)
      val df_data = spark.createDataFrame(data, sorted.schema)
      df_data.write.csv(s"${Globals.NAMENODE_URL}/netcdf-splited-large-csv/prAdjust/x$count")
      count = count+1
      start = end
    }

    spark.close()

  }

  def shift_and_write(spark: SparkSession, df:DataFrame, variable:String, count:Int, i:Int): Unit={
    import spark.implicits._

    // For i = 2 and count = 5 this gives directory x200005 and adds 7306 to every time value.
    val new_number = 100000 * i + count
    val to_shift = 3653 * i

    val shifted = df.withColumn("time", $"time" + to_shift )

    shifted.write.csv(s"${Globals.NAMENODE_URL}/netcdf-splited-large-csv/$variable/x$new_number")

  }

}
