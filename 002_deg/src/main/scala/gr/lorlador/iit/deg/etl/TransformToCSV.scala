/*
 * Converts a space-separated key=value text dump on the cluster into comma-separated rows with
 * Spark, stripping the field prefixes and writing the result back.
 */
package gr.lorlador.iit.deg.etl

import gr.lorlador.iit.deg.Globals
import org.apache.spark.{SparkConf, SparkContext}

object TransformToCSV {
  def main(args: Array[String]) {
    // Set before creating the SparkConf, which reads spark.* system properties when it is
    // constructed.
    System.setProperty("spark.executor.memory", "25G")
    val sc = new SparkContext(new SparkConf().setAppName("transform to csv"))

    val lines = sc.textFile(s"${Globals.NAMENODE_URL}/netcdf-csv/tasmaxAdjust_sed.txt")

    // Example: "time=5 lat=1.5 lon=2 tasmaxAdjust=_" becomes "5,1.5,2,0.0"; trim first prevents
    // leading or trailing commas.
    val replaced = lines.map( line => {
      line.replaceAll("time=","")
    .replaceAll("lat=","")
    .replaceAll("lon=","")
    .replaceAll("tasmaxAdjust=","")
    .replaceAll("_","0.0")
    .trim()
    .replaceAll(" ",",") } )

    // Writes a directory of part files under this name, not one file; Spark fails if the path
    // already exists.
    replaced.saveAsTextFile(s"${Globals.NAMENODE_URL}/netcdf-csv/tasmaxAdjust.csv")

    sc.stop()
  }

}
