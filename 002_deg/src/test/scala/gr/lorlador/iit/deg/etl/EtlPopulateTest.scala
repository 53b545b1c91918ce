/*
 * Checks the populate jobs that add ten time-shifted copies of the split files. PopulateIndex
 * lists the copies' paths, and the three import jobs write only indexed files that are not yet
 * present. prep fakes an earlier import with empty folders, so check can confirm that only x00003
 * and its copies appear.
 */
package gr.lorlador.iit.deg.etl

import gr.lorlador.iit.deg.Hdfs
import org.apache.hadoop.fs.Path
import org.junit.Assert.assertEquals
import org.junit.Test

class EtlPopulateTest {
  import Etl._

  @Test def populateIndex(): Unit = {
    // Only a listed path's file name counts, as the bare x00001 and the a/x00000 entries show.
    put("/prAdjust_index_join", Seq(x("prAdjust", 2))); put("/tasmaxAdjust_index_join", Seq("x00001", "a/x00000"))
    vs.foreach(v => Hdfs.rm(s"/${v}_large_index_join"))
    PopulateIndex.main(Array())
    for ((v, ks) <- Seq("prAdjust" -> Seq(2), "tasmaxAdjust" -> Seq(0, 1)))
      // Copy i of file k is x followed by 100000 * i + k; for example, copy 3 of x00001 is
      // x300001.
      assertEquals(for (i <- 0 to 10; k <- ks) yield s"$url/netcdf-split-large-csv/$v/x" +
        (if (i == 0) f"$k%05d" else 100000 * i + k), Hdfs.lines(s"/${v}_large_index_join"))
  }

  /** dir/v/x00000-x00002 are there, as if imported; an index lists x00002 and x00003. */
  def prep(dir: String) = {
    split(); Hdfs.rm(dir)
    // Empty folders are enough, since files_to_import compares only the last path parts, as rules
    // checks.
    for (v <- vs; i <- 0 to 2) Hdfs.fs.mkdirs(new Path(s"$dir/$v/x0000$i"))
    for (v <- vs) put(s"/${v}_index", Seq(x(v, 2), x(v, 3)))
    dir
  }

  /** x00003 alone imported: itself and copy i, x{i}00003, time shifted by 3653 * i. */
  def check(dir: String, out: String) = {
    assertEquals("will import 1 prAdjust files\nwill import 1 tasmaxAdjust files\n", out)
    // The three prepared folders, plus x00003 and its ten copies.
    for (v <- vs) assertEquals(14, Hdfs.fs.listStatus(new Path(s"$dir/$v")).length)
    for (v <- vs; i <- 0 to 10) assertEquals(want(v, 3653 * i).takeRight(4),
      Hdfs.lines(s"$dir/$v/x" + (if (i == 0) "00003" else 100000 * i + 3)))
  }

  @Test def populateSplited(): Unit =
    check(prep("/netcdf-split-large-csv"), Hdfs.out(PopulateSplited.main(Array())))

  @Test def populateIndexed(): Unit =
    check(prep("/netcdf-split-large-csv"), Hdfs.out(PopulateIndexed.main(Array())))

  @Test def populateIndexedSeparateDir(): Unit =
    check(prep("/netcdf-split-indexed-csv"), Hdfs.out(PopulateIndexedSeparateDir.main(Array())))

  @Test def rules(): Unit = {
    // Copy 3 of x00042 is x300042: the copy number goes before the digits.
    assertEquals("p/x300042", PopulateIndex.shiftOriginal("a/b/x00042", "p/", 3))
    assertEquals("p/x00042", PopulateIndex.transformOriginal("a/b/x00042", "p/"))
    for (f <- Seq[(Array[String], Array[String]) => Array[String]](PopulateSplited.files_to_import,
      PopulateIndexed.files_to_import, PopulateIndexedSeparateDir.files_to_import))
      assertEquals(Seq("x1", "x3"), f(Array("a/x1", "a/x2", "a/x3"), Array("b/x2", "b/x4")).toSeq)
    split(); Hdfs.rm("/netcdf-splited-large-csv/tasmaxAdjust/x200007")
    // 7306 is 3653 * 2, the shift for copy 2.
    PopulatedSplitedZip.shift_and_write(spark, csv("tasmaxAdjust", x("tasmaxAdjust", 3)), "tasmaxAdjust", 7, 2)
    assertEquals(want("tasmaxAdjust", 7306).takeRight(4), Hdfs.lines("/netcdf-splited-large-csv/tasmaxAdjust/x200007"))
  }
}
