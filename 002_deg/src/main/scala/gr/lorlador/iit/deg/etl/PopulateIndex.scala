package gr.lorlador.iit.deg.etl

import gr.lorlador.iit.deg.Globals
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SparkSession

/**
  * Spark job to increase the size of the index
  * For the number of the file and the shift size the following equation applies
  * old_number + (100000 * shift)
  */
object PopulateIndex {

  def main(args: Array[String]): Unit = {
    val spark = SparkSession
      .builder
      .appName("Populate Index")
      .getOrCreate()

    def populate(variable: String): Unit = {
      // read the index as an RDD of lines
      val indexFile = spark.sparkContext.textFile(s"${Globals.NAMENODE_URL}/${variable}_index_join")

      // directory that the new index entries point to
      val prefix = s"${Globals.NAMENODE_URL}/netcdf-split-large-csv/${variable}/"

      val start = 1
      val end = 10

      // Each index line yields ten shifted entries, so with the rewritten originals the index
      // grows elevenfold.
      val newEntries: RDD[String] = indexFile.flatMap(file => for (i <- start to end) yield shiftOriginal(file, prefix, i))
      val transformed: RDD[String] = indexFile.map(file => transformOriginal(file, prefix))
      val newIndex: RDD[String] = transformed
        .union(newEntries)
        .sortBy(file => file.substring(file.lastIndexOf("/") + 1).replaceFirst("x", "").toInt, ascending = true, 1)

      newIndex.saveAsTextFile(s"${Globals.NAMENODE_URL}/${variable}_large_index_join")
    }

    populate("prAdjust")
    populate("tasmaxAdjust")

    spark.close
  }

  def shiftOriginal(file: String, prefix: String, i: Int): String = {
    // The name after the last slash, minus its first x, must parse as an Int or the job fails; x42
    // with i = 3 becomes x300042.
    val fileNumber = file.substring(file.lastIndexOf("/") + 1).replaceFirst("x", "").toInt
    val newNumber = (100000 * i) + fileNumber
    prefix + "x" + newNumber
  }

  def transformOriginal(file: String, prefix: String): String = {
    val filename = file.substring(file.lastIndexOf("/") + 1)
    prefix + filename
  }
}
