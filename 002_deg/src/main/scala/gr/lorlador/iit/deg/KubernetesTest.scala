/*
 * Reads two parquet datasets from HDFS under NAMENODE_URL, stacks them and prints the total row
 * count.
 */
package gr.lorlador.iit.deg

import gr.lorlador.iit.deg.Globals._
import org.apache.spark.sql._

object KubernetesTest {
  def main(args: Array[String]) {
    val spark = SparkSession.builder.getOrCreate()
    import spark.implicits._

    val df1 = spark.read.parquet(s"${NAMENODE_URL}/netcdf-parquet/tasmaxAdjust.parquet")
    val df2 = spark.read.parquet(s"${NAMENODE_URL}/netcdf-parquet/prAdjust.parquet")

    // union pairs columns by position, not by name.
    val df = df1.union(df2)

    val count = df.count()

    println(s"total number of rows is ${count}")

    spark.close()
  }
}
