package gr.lorlador.iit.deg

import java.io.ByteArrayOutputStream
import java.net.URI

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}

import scala.io.Source

/**
 * The tests' HDFS: the stand-in launcher, started once per JVM where NAMENODE_URL points, and the
 * tiny dataset: a 2x2 lat/lon grid over times 1 to 10.
 */
object Hdfs {
  lazy val fs: FileSystem = {
    stubs.HdfsLauncher.start(new URI(Globals.NAMENODE_URL).getPort, "target/minidfs")
    FileSystem.get(new URI(Globals.NAMENODE_URL), new Configuration())
  }

  def rm(path: String): Unit = fs.delete(new Path(path), true)

  def write(path: String, lines: Seq[String]): Unit = {
    val out = fs.create(new Path(path), true)
    out.write(lines.map(_ + "\n").mkString.getBytes("UTF-8"))
    out.close()
  }

  /** A file's lines, or those of the part files of a folder that Spark wrote. */
  def lines(path: String): Seq[String] = {
    val p = new Path(path)
    val files = if (fs.getFileStatus(p).isDirectory)
      fs.listStatus(p).map(_.getPath).filter(_.getName.startsWith("part-")).sortBy(_.getName).toSeq
    else Seq(p)
    files.flatMap(f => Source.fromInputStream(fs.open(f)).getLines().toList)
  }

  /** What body prints. */
  def out(body: => Unit): String = {
    val buffer = new ByteArrayOutputStream()
    Console.withOut(buffer)(body)
    buffer.toString
  }

  /**
   * Rows "time,lat,lon,value" in time, lat, lon order. prAdjust is 0.002 (else 0.0005) at
   * (1,1) times 1-4, (1,2) times 3-7, (2,1) times 1,2,4,5. tasmaxAdjust is 316.5 (else 300) at
   * (1,1) times 2-6 and at the other three cells always.
   */
  def rows(variable: String): Seq[String] = {
    val high: Map[(Int, Int), Set[Int]] =
      if (variable == "prAdjust") Map((1, 1) -> (1 to 4).toSet, (1, 2) -> (3 to 7).toSet, (2, 1) -> Set(1, 2, 4, 5))
      else Map((1, 1) -> (2 to 6).toSet, (1, 2) -> (1 to 10).toSet, (2, 1) -> (1 to 10).toSet, (2, 2) -> (1 to 10).toSet)
    val (over, under) = if (variable == "prAdjust") ("0.002", "0.0005") else ("316.5", "300.0")
    for (t <- 1 to 10; lat <- 1 to 2; lon <- 1 to 2)
      yield s"$t,$lat.0,$lon.0," + (if (high.getOrElse((lat, lon), Set())(t)) over else under)
  }

  /** Writes the rows as files x00000 (times 1-3), x00001 (4-6), x00002 (7-9), x00003 (10) under dir. */
  def split(variable: String, dir: String): Unit = {
    rm(dir)
    rows(variable).grouped(12).zipWithIndex.foreach { case (chunk, i) => write(f"$dir/x$i%05d", chunk) }
  }
}
