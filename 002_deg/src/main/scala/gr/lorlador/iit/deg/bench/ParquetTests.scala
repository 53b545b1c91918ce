/*
 * Times one equality filter and count over several prAdjust Parquet datasets in turn, with one
 * Spark session per dataset, and prints every timing once all runs finish.
 */
package gr.lorlador.iit.deg.bench


import org.apache.spark.sql._
import gr.lorlador.iit.deg.Globals._
object ParquetTests {
  val value = 0.00458817f
  /**
   * Builds a session, reads NAMENODE_URL/netcdf-parquet/<appName>.parquet, counts rows whose
   * prAdjust equals value and returns the span as text, so 1,500,000,000 ns gives "time:
   * 1500.0ms".
   */
  def bench( appName:String): String = {
    val spark = SparkSession.builder
      .appName(f"Parquet tests ${appName}")
      .getOrCreate()
    import spark.implicits._
    val start_original = System.nanoTime()
    val original = spark.read.parquet(NAMENODE_URL + "/netcdf-parquet/" + appName + ".parquet")
    // The count result is discarded; it only forces Spark to run the lazy read and filter inside
    // the timed span.
    original.filter($"prAdjust" === value).count()
    val elapsed_original = "time: " + (System.nanoTime - start_original) / 1000000.0 + "ms"
    spark.close()
    return elapsed_original
  }
  def main(args: Array[String]): Unit = {
    val original = bench("prAdjust")
    val half = bench("prAdjust_50")
    val quarter = bench("prAdjust_25")
    val three_quarters = bench("prAdjust_75")

    val orginal_quarter = bench("prAdjust_125")
    val orginal_half = bench("prAdjust_150")
    val orginal_three_quarters = bench("prAdjust_175")
    val orginal_double = bench("prAdjust_200")

    println("elapsed_original = " + original)
    println("elapsed_half = " + half)
    println("elapsed_quarter = " + quarter)
    println("elapsed_three_quarters = " + three_quarters)
    println("elapsed_orginal_quarter = " + orginal_quarter)
    println("elapsed_orginal_half = " + orginal_half)
    println("elapsed_orginal_three_quarters = " + orginal_three_quarters)
    println("elapsed_orginal_double = " + orginal_double)
  }
}
