/*
 * Etl gathers the helpers the ETL tests share: it puts the tiny dataset where each job reads it
 * and gives the rows a job must produce. EtlTransformTest runs each conversion and compares the
 * schema and the ordered rows. Each test rewrites its inputs and removes its outputs first, so the
 * tests can run in any order. All of them go through one SparkSession from getOrCreate.
 */
package gr.lorlador.iit.deg.etl

import gr.lorlador.iit.deg.{Globals, Hdfs}
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.junit.Assert.assertEquals
import org.junit.Test

/** What the etl tests share: the tiny dataset (Hdfs.rows) put where the jobs read it. */
object Etl {
  val url = Globals.NAMENODE_URL
  val vs = Seq("prAdjust", "tasmaxAdjust")
  /**
   * A def, so after a test stops the session the next call builds a new one.
   */
  def spark = SparkSession.builder.getOrCreate()
  def put(p: String, l: Seq[String]) = { Hdfs.rm(p); Hdfs.write(p, l) }
  /**
   * Pastes a single digit after x0000, so i must be 0 to 9.
   */
  def x(v: String, i: Int) = s"$url/netcdf-split-100000/$v/x0000$i"
  def split() = vs.foreach(v => Hdfs.split(v, s"/netcdf-split-100000/$v"))
  def csv(v: String, p: String) = spark.read.schema(s"time INT,lat DOUBLE,lon DOUBLE,$v FLOAT").csv(p)
  /** TransformToParquet on the CSV inputs writes the /netcdf-parquet datasets. */
  def parquet() = {
    vs.foreach { v => put(s"/netcdf-csv/$v.csv", Hdfs.rows(v)); Hdfs.rm(s"/netcdf-parquet/$v.parquet") }
    TransformToParquet.main(Array())
  }
  /** v's rows as Spark writes them, time shifted by dt. */
  def want(v: String, dt: Int = 0) = Hdfs.rows(v).map { r =>
    // Spark writes the float 0.0005 as 5.0E-4, while 0.002, 300.0 and 316.5 come back as written;
    // for example, dt 10 turns "3,1.0,2.0,0.002" into "13,1.0,2.0,0.002".
    val Array(t, rest) = r.split(",", 2); s"${t.toInt + dt},$rest".replace("0.0005", "5.0E-4") }
  def read(p: String, fmt: String = "parquet") = spark.read.format(fmt).load(url + p)
  def check(df: DataFrame, v: String, time: String, rows: Seq[String]) = {
    // The time type differs by job: bigint from TransformToParquet, int from the ORC job and the
    // split.
    assertEquals(s"struct<time:$time,lat:double,lon:double,$v:float>", df.schema.simpleString)
    assertEquals(rows, df.orderBy("time", "lat", "lon").collect.map(_.mkString(",")).toSeq)
  }
}

class EtlTransformTest {
  import Etl._

  @Test def transformToCSV(): Unit = {
    spark.stop() // the job makes its own SparkContext
    // Spacing around fields is dropped, "_" becomes 0.0, and numbers keep their written form, so
    // lon=2 stays 2.
    put("/netcdf-csv/tasmaxAdjust_sed.txt", Seq(" time=5 lat=1.5 lon=2 tasmaxAdjust=_ ", "time=6 lat=1 lon=2 tasmaxAdjust=316.5"))
    Hdfs.rm("/netcdf-csv/tasmaxAdjust.csv")
    TransformToCSV.main(Array())
    assertEquals(Seq("5,1.5,2,0.0", "6,1,2,316.5"), Hdfs.lines("/netcdf-csv/tasmaxAdjust.csv"))
  }

  @Test def transformToParquet(): Unit = {
    parquet()
    for (v <- vs) check(read(s"/netcdf-parquet/$v.parquet"), v, "bigint", want(v))
  }

  @Test def transformToOrc(): Unit = {
    vs.foreach { v => put(s"/netcdf-csv/$v.csv", Hdfs.rows(v)); Hdfs.rm(s"/netcdf-orc/$v.orc") }
    TransformToOrc.main(Array())
    for (v <- vs) check(read(s"/netcdf-orc/$v.orc", "orc"), v, "int", want(v))
  }

  @Test def splitParquet(): Unit = {
    parquet(); split(); Hdfs.rm("/netcdf-parquet-split-100000")
    SplitParquet.main(Array())
    // Each part holds 12 rows, three times by four cells; x00003's slice ends early with time 10's
    // four rows.
    for (i <- 0 to 3) check(read(s"/netcdf-parquet-split-100000/tasmaxAdjust/x0000$i"),
      "tasmaxAdjust", "int", want("tasmaxAdjust").slice(12 * i, 12 * i + 12))
  }

  /** Ten copies of each, time shifted by i times prAdjust's 10 distinct times. */
  @Test def populateDatasets(): Unit = {
    parquet()
    for (v <- vs; i <- 1 to 10; f <- Seq("parquet", "csv")) Hdfs.rm(s"/netcdf-$f/${v}_$i.$f")
    PopulateDatasets.main(Array())
    // Only the first and last copies are checked.
    for (v <- vs; i <- Seq(1, 10)) {
      check(read(s"/netcdf-parquet/${v}_$i.parquet"), v, "bigint", want(v, 10 * i))
      assertEquals(want(v, 10 * i), Hdfs.lines(s"/netcdf-csv/${v}_$i.csv"))
    }
  }

  /** Samples are random: 200 is twice the 40 rows, 125 to 175 are 100 plus the 25 to 75 sample. */
  @Test def parquetSamples(): Unit = {
    parquet()
    val ns = Seq(25, 50, 75, 125, 150, 175, 200)
    ns.foreach(n => Hdfs.rm(s"/netcdf-parquet/prAdjust_$n.parquet"))
    ParquetSamples.main(Array())
    val c = ns.map(n => n -> read(s"/netcdf-parquet/prAdjust_$n.parquet").count).toMap
    assertEquals(80, c(200))
    for (n <- Seq(25, 50, 75)) assertEquals(40 + c(n), c(100 + n))
  }

  /** Its loop runs 100000 chunks of 9962 rows: stopped once x2 is written. */
  @Test def populatedSplitedZip(): Unit = {
    parquet(); Hdfs.rm("/netcdf-splited-large-csv/prAdjust")
    // The job runs on its own thread so the test can stop it.
    val job = new Thread(() => PopulatedSplitedZip.main(Array()))
    job.start()
    // Polls every 100 ms until x2's _SUCCESS marker appears or the job ends.
    while (job.isAlive && !Hdfs.fs.exists(new Path("/netcdf-splited-large-csv/prAdjust/x2/_SUCCESS"))) Thread.sleep(100)
    spark.stop(); job.join()
    // One chunk of 9962 rows holds all 40, so x0 has them all unshifted and x1 has none.
    assertEquals(want("prAdjust"), Hdfs.lines("/netcdf-splited-large-csv/prAdjust/x0"))
    assertEquals(Nil, Hdfs.lines("/netcdf-splited-large-csv/prAdjust/x1"))
  }
}
