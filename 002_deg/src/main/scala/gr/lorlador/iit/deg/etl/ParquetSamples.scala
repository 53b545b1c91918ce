/*
 * Writes resized copies of the prAdjust Parquet data: random samples of 25, 50 and 75 percent, and
 * the full set unioned with each sample, or with itself, for 125 to 200 percent.
 */
package gr.lorlador.iit.deg.etl

import gr.lorlador.iit.deg.Globals.NAMENODE_URL
import org.apache.spark.sql.SparkSession

/**
  * samples from Parquet files from HDFS
  */
object ParquetSamples {

  def main(args: Array[String]): Unit = {
    val spark = SparkSession
      .builder()
      .appName("Parquet samples for testing")
      .getOrCreate()

    val original = spark.read.parquet(s"$NAMENODE_URL/netcdf-parquet/prAdjust.parquet")
    // Persisted because every sample and union below reads it again.
    original.persist()

    // Fractions are approximate and unseeded, and each sample is drawn on its own, so the quarter
    // is not a subset of the half.
    val half = original.sample(0.5)
    half.write.parquet(s"$NAMENODE_URL/netcdf-parquet/prAdjust_50.parquet")

    val quarter = original.sample(0.25)
    quarter.write.parquet(s"$NAMENODE_URL/netcdf-parquet/prAdjust_25.parquet")

    val three_quarters = original.sample(0.75)
    three_quarters.write.parquet(s"$NAMENODE_URL/netcdf-parquet/prAdjust_75.parquet")

    val orginal_quarter = original.union(quarter)
    orginal_quarter.write.parquet(s"$NAMENODE_URL/netcdf-parquet/prAdjust_125.parquet")

    val orginal_half = original.union(half)
    orginal_half.write.parquet(s"$NAMENODE_URL/netcdf-parquet/prAdjust_150.parquet")

    val orginal_three_quarters = original.union(three_quarters)
    orginal_three_quarters.write.parquet(s"$NAMENODE_URL/netcdf-parquet/prAdjust_175.parquet")

    // union keeps duplicates, so this has exactly twice the rows.
    val orginal_double = original.union(original)
    orginal_double.write.parquet(s"$NAMENODE_URL/netcdf-parquet/prAdjust_200.parquet")

    spark.close()
  }

}
