/*
 * Seeds HDFS once with the tiny dataset in every layout the bench jobs read: CSV, Parquet, ORC,
 * split files, file indexes and join indexes. It then runs each job and compares its output with
 * counts worked out by hand. Each BenchTest instance forces the lazy setup, so the first test to
 * run builds the data and later ones reuse it. Hdfs.out captures printed output, and run masks
 * timings so only the fixed text is compared.
 */
package gr.lorlador.iit.deg.bench

import gr.lorlador.iit.deg.{Globals, Hdfs, etl}
import org.apache.hadoop.fs.{FileUtil, Path}
import org.apache.spark.sql.SparkSession
import org.junit.Assert._
import org.junit.Test

/**
 * Over 0.001, prAdjust runs (1,1) times 1-4 and (1,2) 3-7; over 310 tasmaxAdjust runs (1,1) 2-6
 * and the other cells 1-10. The split files x00000..x00003 hold times 1-3, 4-6, 7-9, 10.
 */
object BenchTest {
  val U = Globals.NAMENODE_URL
  /**
   * The first n split files of v as full URLs; for example, files("prAdjust", 3) is x00000, x00001
   * and x00002.
   */
  def files(v: String, n: Int) = (0 until n).map(i => f"$U/netcdf-split-100000/$v/x$i%05d")
  val (p3, p4, t3, t4) = (files("prAdjust", 3), files("prAdjust", 4), files("tasmaxAdjust", 3), files("tasmaxAdjust", 4))
  /**
   * One index file per threshold, named by the Float's string, so 310f gives
   * /index/tasmaxAdjust_310.0_index.
   */
  def ix(v: String, x: Seq[Float], lines: Seq[String]) = x.foreach(x => Hdfs.write(s"/index/${v}_${x}_index", lines))
  def join(x: Seq[(Float, Float)], lines: Seq[String]) =
    x.foreach { case (p, t) => Hdfs.write(s"/index/prAdjust_${p}_tasmaxAdjust_${t}_index_join", lines) }

  /**
   * A lazy Unit val runs its body once per JVM, on first access.
   */
  lazy val setup: Unit = {
    // the last row is under CSVBench's 4.2596e-06 and every other threshold
    Hdfs.write("/netcdf-csv/prAdjust.csv", Hdfs.rows("prAdjust") :+ "11,2.0,2.0,1.0E-6")
    Hdfs.write("/netcdf-csv/tasmaxAdjust.csv", Hdfs.rows("tasmaxAdjust"))
    Seq("/netcdf-parquet", "/netcdf-orc", "/index").foreach(Hdfs.rm)
    // Both converters read the CSV files written just above, so these calls must come after those
    // writes.
    etl.TransformToParquet.main(null)
    etl.TransformToOrc.main(null)
    // Each sample name gets a full copy of prAdjust's 41 rows, so ParquetTests finds every dataset
    // it opens.
    for (n <- Seq(25, 50, 75, 125, 150, 175, 200)) FileUtil.copy(Hdfs.fs, new Path("/netcdf-parquet/prAdjust.parquet"),
      Hdfs.fs, new Path(s"/netcdf-parquet/prAdjust_$n.parquet"), false, Hdfs.fs.getConf)
    for (v <- Seq("prAdjust", "tasmaxAdjust")) {
      Hdfs.split(v, s"/netcdf-split-100000/$v")
      Hdfs.write(s"/${v}_index_parquet", Seq(s"$U/netcdf-parquet/$v.parquet"))
    }
    Hdfs.write("/prAdjust_index", p3)
    Hdfs.write("/tasmaxAdjust_index", t4)
    // the files with a value over the threshold, and those of the rows of both runs' join
    ix("prAdjust", Seq(1e-3f, 5e-4f, 6e-4f, 7e-4f, 1.5e-3f), p3)
    ix("prAdjust", Seq(1e-4f, 2e-4f, 3e-4f, 4e-4f), p4)
    // No prAdjust value is over its maximum 0.002, so no file is listed.
    ix("prAdjust", Seq(2e-3f), Nil)
    ix("tasmaxAdjust", Seq(310f, 312f, 313f, 314f, 315f, 316f), t4)
    // Every threshold from 317 up is above tasmaxAdjust's 316.5, so these indexes list nothing.
    ix("tasmaxAdjust", Seq(317f, 320f, 330f, 340f, 350f), Nil)
    join(Seq(1e-3f -> 310f, 1e-3f -> 315f, 1e-3f -> 316f, 1.5e-3f -> 316f), p3 ++ t3)
    join(Seq(1e-4f -> 313f, 2e-4f -> 314f, 3e-4f -> 315f), p4 ++ t4)
    join(Seq(2e-3f -> 312f, 4e-4f -> 320f, 5e-4f -> 330f, 6e-4f -> 340f, 7e-4f -> 350f, 1e-3f -> 317f), Nil)
  }
}

class BenchTest {
  import BenchTest._
  // JUnit builds an instance per test, but only the first reference runs setup.
  setup

  @Test def queries(): Unit = {
    val spark = SparkSession.builder.getOrCreate()
    // pr includes the extra 1.0E-6 row at time 11.
    def csv(v: String) = spark.read.schema(s"time INT, lat DOUBLE, lon DOUBLE, $v FLOAT").csv(s"$U/netcdf-csv/$v.csv")
    val (pr, tas) = (csv("prAdjust"), csv("tasmaxAdjust"))
    // starts of three steps over 0.001: (1,1) 1-2, (1,2) 3-5; of those, starts over 310 too: (1,1) 2, (1,2) 3-5
    assertEquals(5L, Bench.query(spark, pr, "prAdjust"))
    assertEquals(4L, Bench.query2(spark, pr, tas, "prAdjust", "tasmaxAdjust"))
    // whole runs in both: (1,1) 2-4, (1,2) 3-7
    assertEquals(8L, Bench.query3(spark, pr, tas))
    // every prAdjust over 1.0E-4: 5 + 3 * 10
    assertEquals(35L, Bench.query_values(spark, pr, tas, 1e-4f, 310f))
    // query4 yields those eight steps as lat, lon, time.
    assertEquals("1.0,1.0,2 1.0,1.0,3 1.0,1.0,4 1.0,2.0,3 1.0,2.0,4 1.0,2.0,5 1.0,2.0,6 1.0,2.0,7",
      Bench.query4(spark, pr, tas).collect.map(_.mkString(",")).sorted.mkString(" "))
  }

  /**
   * 13 prAdjust cells are 0.002 (4 + 5 + 4), and the other 27 of the 40 are 0.0005; the 1.0E-6 row
   * is left out.
   */
  @Test def csvBench(): Unit = {
    Hdfs.rm("/netcdf-csv/over.txt")
    CSVBench.main(null)
    assertEquals(Seq.fill(13)("0.002") ++ Seq.fill(27)("5.0E-4"), Hdfs.lines("/netcdf-csv/over.txt").sorted)
  }

  /**
   * Trailing timings are masked, so "elapsed = time: 12.5ms" becomes "elapsed = time: ms".
   */
  def run(main: Array[String] => Unit) = Hdfs.out(main(null)).split("\n").toSeq.map(_.replaceAll("[\\d.E]+ms$", "ms"))
  def timed(main: Array[String] => Unit) = assertEquals(Seq("query_result = 8", "elapsed = time: ms"), run(main))

  /**
   * ParquetBench prints one line, spelled "query result", and no elapsed line.
   */
  @Test def parquetBench(): Unit = assertEquals(Seq("query result = 8"), run(ParquetBench.main))
  @Test def orcBench(): Unit = timed(OrcBench.main)
  @Test def indexBench(): Unit = timed(IndexBench.main)
  @Test def indexBenchParquet(): Unit = timed(IndexBenchParquet.main)

  @Test def parquetTests(): Unit = assertEquals(Seq("original", "half", "quarter", "three_quarters", "orginal_quarter",
    "orginal_half", "orginal_three_quarters", "orginal_double").map(l => s"elapsed_$l = time: ms"), run(ParquetTests.main))

  @Test def multipleQueryBench(): Unit = {
    val o = Hdfs.out(MultipleQueryBench.main(null))
    assertEquals(17, o.split("\n").count(_ == "[BENCH]"))
    // The pr count of 13 is the 0.002 cells; the tas count of 35 is (1,1)'s 5 steps plus 30 from
    // the other three cells.
    assertEquals("[BENCH] queries for pr_value = 0.001 and tas_value = 310.0\n[BENCH] pr_value count = 13 and " +
      "tas_value count = 35\n[BENCH] pr_values in 3 files and tas_value in 4 total 7\n[BENCH] JOIN pr_values in 3 " +
      "files and tas_value in 3 total 6", o.split("\n").take(4).mkString("\n"))
    // parquet, CCX and CCX JOIN, block by block
    assertEquals(Seq(8, 8, 8, 8, 8, 0, 35, 35, 35, 0, 0, 0, 0, 8, 8, 0, 8).flatMap(Seq.fill(3)(_)).mkString(" "),
      "results = (\\d+)".r.findAllMatchIn(o).map(_.group(1)).mkString(" "))
  }
}
