package gr.lorlador.iit.deg.etl

import gr.lorlador.iit.deg.{Hdfs, MultipleCreateIndexWithFiles}
import org.apache.spark.sql.functions.input_file_name
import org.junit.Assert.assertEquals
import org.junit.Test

/** Index jobs over the split rows: x00000 has times 1-3, x00001 4-6, x00002 7-9, x00003 10. */
class EtlIndexTest {
  import Etl._

  def index(p: String, v: String, files: Int*) = put(p, files.map(x(v, _)))
  def xs(v: String, files: Int*) = files.map(x(v, _))

  /** CreateIndexWithFiles' input indexes for a pair, listing the given files; its output removed. */
  def pair(pr: Float, tas: Float, files: Int*) = {
    index(s"/index/prAdjust_${pr}_index", "prAdjust", files: _*)
    index(s"/index/tasmaxAdjust_${tas}_index", "tasmaxAdjust", files: _*)
    Hdfs.rm(s"/index/prAdjust_${pr}_tasmaxAdjust_${tas}_index_join")
  }
  def join(pr: Float, tas: Float) = Hdfs.lines(s"/index/prAdjust_${pr}_tasmaxAdjust_${tas}_index_join").sorted

  /** The prAdjust files with a value over 0.001: not x00003. */
  @Test def reCreateIndex(): Unit = {
    split(); Hdfs.rm("/prAdjust_index")
    ReCreateIndex.main(Array())
    assertEquals(xs("prAdjust", 0, 1, 2), Hdfs.lines("/prAdjust_index"))
  }

  /** Three-step runs start in both at (1,1) time 2 and (1,2) times 3, 4, 5: a pair each. */
  @Test def createIndex(): Unit = {
    split(); for (v <- vs) index(s"/${v}_index", v, 0, 1, 2, 3); Hdfs.rm("/joined_index")
    CreateIndex.main(Array())
    val p = xs("prAdjust", 0, 0, 1, 1).zip(xs("tasmaxAdjust", 0, 0, 1, 1)).map { case (a, b) => s"[$a,$b]" }
    assertEquals(p, Hdfs.lines("/joined_index").sorted)
  }

  /** The same runs; prAdjust's (1,2) time 7, in x00002, starts none. */
  @Test def createIndexFromSplit(): Unit = {
    split(); for (v <- vs) Hdfs.rm(s"/${v}_index_join_total")
    CreateIndexFromSplit.main(Array())
    for (v <- vs) assertEquals(xs(v, 0, 1), Hdfs.lines(s"/${v}_index_join_total").sorted)
  }

  @Test def createIndexFromSplitedIndex(): Unit = {
    split(); Hdfs.rm("/index/prAdjust_0.0019_index")
    val df = csv("prAdjust", s"$url/netcdf-split-100000/prAdjust").withColumn("filename", input_file_name())
    CreateIndexFromSplited.index(spark, df, "prAdjust", 0.0019f)
    assertEquals(xs("prAdjust", 0, 1, 2), Hdfs.lines("/index/prAdjust_0.0019_index").sorted)
  }

  /**
   * Runs of three or more steps over both thresholds: prAdjust (1,1) 1-4 and (1,2) 3-7, tasmaxAdjust
   * (1,1) 2-6 and the others 1-10; they meet in x00000-x00002. With x00000 (times 1-3) alone, prAdjust's
   * one run is at (1,1), where tasmaxAdjust is over only at 2 and 3: nothing.
   */
  @Test def createIndexWithFiles(): Unit = {
    split(); pair(0.001f, 310f, 0, 1, 2, 3); pair(0.0015f, 316f, 0)
    CreateIndexWithFiles.create(0.001f, 310f)
    assertEquals(xs("prAdjust", 0, 1, 2) ++ xs("tasmaxAdjust", 0, 1, 2), join(0.001f, 310f))
    CreateIndexWithFiles.create(0.0015f, 316f)
    assertEquals(Nil, join(0.0015f, 316f))
  }

  /** All 13 pairs, in order; none over prAdjust 0.002 or tasmaxAdjust 316.5, every prAdjust over 0.0004. */
  @Test def multipleCreateIndexWithFiles(): Unit = {
    val pairs = Seq(0.001f -> 310f, 0.002f -> 312f, 0.0001f -> 313f, 0.0002f -> 314f, 0.0003f -> 315f,
      0.0004f -> 320f, 0.0005f -> 330f, 0.0006f -> 340f, 0.0007f -> 350f, 0.001f -> 315f, 0.001f -> 316f,
      0.001f -> 317f, 0.0015f -> 316f)
    split(); for ((pr, tas) <- pairs) pair(pr, tas, 0, 1, 2, 3)
    val out = Hdfs.out(MultipleCreateIndexWithFiles.main(Array()))
    assertEquals(pairs.map(p => s"now doing ${p._1} ${p._2}\n").mkString, out)
    assertEquals(Seq(6, 0, 8, 8, 8, 0, 0, 0, 0, 6, 6, 0, 6), pairs.map(p => join(p._1, p._2).size))
  }

  /** Only the files that hold a row of the join, the runs' times 2-5: x00000 and x00001. */
  @Test def createIndexWithFilesGuess(): Unit = {
    split(); for (v <- vs) index(s"/${v}_index", v, 0, 1, 2, 3)
    Hdfs.rm("/guess_index")
    CreateIndexWithFilesGuess.main(Array())
    assertEquals(xs("prAdjust", 0, 1) ++ xs("tasmaxAdjust", 0, 1), Hdfs.lines("/guess_index").sorted)
  }
}
