/*
 * Minimal Spark check that counts a 10000-row range and prints the result.
 */
package gr.lorlador.iit.deg

import org.apache.spark.sql.SparkSession

object Test {
  def main(args: Array[String]) {
    val spark = SparkSession.builder.getOrCreate()
    import spark.implicits._

    val df = spark.range(10000)

    val l = df.count()

    println(s"Range is ${l}")
  }
}
