/*
 * Builds a join index for one pair of thresholds. It reads the CSV files listed in a precipitation
 * index and a max-temperature index, and finds, at each lat/lon, the runs of at least three
 * consecutive times above the threshold. It then keeps the cells where a precipitation run and a
 * temperature run meet, and writes their source file names as one text file. main calls create
 * once for each hard-coded pair, in order.
 */
package gr.lorlador.iit.deg.etl

import gr.lorlador.iit.deg.Globals.NAMENODE_URL
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
import org.apache.spark.sql.SparkSession

object CreateIndexWithFiles {
  def create(pr_value: Float, tas_value: Float): Unit = {

    val spark = SparkSession
      .builder()
      .appName("Create join index for pr_value " + pr_value + " and tas_value " + tas_value)
      .getOrCreate()

    val sc = spark.sparkContext

    val pr_schema = StructType(Array(
      StructField("time",IntegerType,false),
      StructField("lat",DoubleType,false),
      StructField("lon",DoubleType,false),
      StructField("prAdjust",FloatType,false)
    ))
    //create_index
    val pr_files = sc.textFile(NAMENODE_URL + "/index/prAdjust_" + pr_value + "_index").collect
    // Each line of the index file is one CSV path. The paths are collected to the driver and read
    // together, and each row is tagged with its file so that file can be listed in the join index.
    val pr_df = spark.read.schema(pr_schema).csv(pr_files :_*).withColumn("filename_left",input_file_name)
    pr_df.createOrReplaceTempView("df1")

    // WHERE is applied before the window, so only rows above the threshold get a row number, and
    // time minus row number stays constant over consecutive times. Times 5, 6, 7 and 9 get row
    // numbers 1 to 4 and grp 4, 4, 4, 5.
    val groups_1 = spark.sql(
      s"""SELECT
                                      lat,
                                      lon,
                                      time,
                                      prAdjust,
                                      filename_left,
                                      time - ROW_NUMBER() OVER (PARTITION BY lat,lon ORDER BY time) AS grp
                                      FROM df1
                                      WHERE prAdjust > FLOAT($pr_value)""")
    groups_1.createOrReplaceTempView("groups_1")

    // Keeps groups of more than two rows; joining back on lat, lon and grp keeps each row of them,
    // so 5, 6 and 7 stay and 9 is dropped.
    val group_ids_1 = spark.sql(
      """SELECT
                                        lat,
                                        lon,
                                        grp
                                     FROM groups_1
                                     GROUP BY lat, lon, grp
                                     HAVING COUNT(*) > 2""")
    val pr_res = groups_1.join(group_ids_1, Seq("lat","lon","grp")).select("lat","lon","time", "prAdjust","filename_left")

    val tas_files = sc.textFile(NAMENODE_URL + "/index/tasmaxAdjust_" + tas_value + "_index").collect
    val tas_schema = StructType(Array(
      StructField("time",IntegerType,false),
      StructField("lat",DoubleType,false),
      StructField("lon",DoubleType,false),
      StructField("tasmaxAdjust",FloatType,false)
    ))

    val tas_df = spark.read.schema(tas_schema).csv(tas_files :_*).withColumn("filename_right",input_file_name)
    tas_df.createOrReplaceTempView("df2")

    val groups_2 = spark.sql(
      s"""SELECT
                                      lat,
                                      lon,
                                      time,
                                      tasmaxAdjust,
                                      filename_right,
                                      time - ROW_NUMBER() OVER (PARTITION BY lat,lon ORDER BY time) AS grp
                                      FROM df2
                                      WHERE tasmaxAdjust > FLOAT($tas_value)""")
    groups_2.createOrReplaceTempView("groups_2")

    val group_ids_2 = spark.sql(
      """SELECT
                                        lat,
                                        lon,
                                        grp
                                     FROM groups_2
                                     GROUP BY lat, lon, grp
                                     HAVING COUNT(*) > 2""")
    val tas_res = groups_2.join(group_ids_2, Seq("lat","lon","grp")).select("lat","lon","time", "tasmaxAdjust","filename_right")

    // The inner join keeps only cells lying in both a precipitation run and a temperature run.
    val join = pr_res.join(tas_res, Seq("time","lat","lon")).select("filename_left","filename_right")

    val filenames_left = join.select("filename_left").distinct.rdd.map(row => row.getString(0))
    val filenames_right = join.select("filename_right").distinct.rdd.map(row => row.getString(0))
    // Each side is made distinct on its own; the union itself keeps duplicates.
    val filenames = filenames_left ++ filenames_right
    // coalesce(1) gives one part file. The directory name holds both thresholds as the floats
    // print, e.g. prAdjust_0.001_tasmaxAdjust_310.0_index_join.
    filenames.coalesce(1).saveAsTextFile(NAMENODE_URL + "/index/prAdjust_" + pr_value + "_tasmaxAdjust_" + tas_value + "_index_join")

    spark.close()
  }

  def printNow(pr_value: Float, tas_value: Float): Unit = println("now doing " + pr_value + " " + tas_value)

  /**
   * Floats below 0.001 print in scientific notation, so create(0.0001f, 313f) reads
   * /index/prAdjust_1.0E-4_index and /index/tasmaxAdjust_313.0_index.
   */
  def main(args: Array[String]): Unit = {
    create(0.001f,310f)
    printNow(0.001f,310f)

    create(0.002f,312f)
    printNow(0.002f,312f)

    create(0.0001f,313f)
    printNow(0.0001f,313f)

    create(0.0002f,314f)
    printNow(0.0002f,314f)

    create(0.0003f,315f)
    printNow(0.0003f,315f)

    create(0.0004f,320f)
    printNow(0.0004f,320f)

    create(0.0005f,330f)
    printNow(0.0005f,330f)

    create(0.0006f,340f)
    printNow(0.0006f,340f)

    create(0.0007f,350f)
    printNow(0.0007f,350f)

    create(0.001f,315f)
    printNow(0.001f,315f)

    create(0.001f,316f)
    printNow(0.001f,316f)

    create(0.001f,317f)
    printNow(0.001f,317f)

    create(0.0015f,316f)
    printNow(0.0015f,316f)

  }
}
