package gr.lorlador.iit.deg.etl

import gr.lorlador.iit.deg.Globals
import org.apache.spark.sql.SparkSession

/**
  * Spark job to populate the original parquet dataset to 11 times its size
  */
object PopulateDatasets {
  def main(args: Array[String]): Unit = {
    val spark = SparkSession
      .builder()
      .appName("Increase datasets")
      .getOrCreate()

    import spark.implicits._

    val prOriginal = spark.read.parquet(s"${Globals.NAMENODE_URL}/netcdf-parquet/prAdjust.parquet")

    val tasOriginal = spark.read.parquet(s"${Globals.NAMENODE_URL}/netcdf-parquet/tasmaxAdjust.parquet")

    // Counted on prAdjust only, yet also used to shift tasmaxAdjust.
    val totalTimeOriginal = prOriginal
      .select($"time")
      .distinct()
      .count()

    // Copies 1 to 10 plus the untouched original give 11 times the data.
    val start = 1
    val end = 10

    def shiftAndWrite(df: org.apache.spark.sql.DataFrame, filename: String, i: Int) = {
      // shift by i times the number of distinct time values of the original
      val toShift = totalTimeOriginal * i

      // With 500 distinct times, copy i = 3 adds 1500 to every time value.
      val shifted = df.withColumn("time", $"time" + toShift)

      shifted
        .write.parquet(s"${Globals.NAMENODE_URL}/netcdf-parquet/${filename}_${i}.parquet")
      shifted
        .write.csv(s"${Globals.NAMENODE_URL}/netcdf-csv/${filename}_${i}.csv")
    }

    for (i <- start to end) shiftAndWrite(prOriginal, "prAdjust", i)

    for (i <- start to end) shiftAndWrite(tasOriginal, "tasmaxAdjust", i)

    spark.close
  }

}
