package gr.lorlador.iit.radio.radfa

import java.io.ByteArrayOutputStream
import java.net.URI

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.junit.Assert.assertEquals
import org.junit.{Test => T} // Test is the job's object here

import scala.io.Source

/**
 * Each job of Test and WordCount on two users' posts. Control: "the" and "on" are stopwords,
 * "Cat's" becomes "cats", the newline splits "cats nap". Depression: "sad" twice in one post,
 * "Gameboy" hits "game" and "gameboy". The control "sad" is no phrase hit.
 */
object RadfaTest {
  val users = Seq(
    """{"label":"control","posts":[[1,"The cat sat on the mat!"],[2,"Cat's\nnap, sad cat."]]}""",
    """{"label":"depression","posts":[[3,"So sad, I feel sad and anxious"],[4,"My Gameboy broke"],[5,"nothing matters"]]}""")

  def write(fs: FileSystem, path: String): Unit = {
    val o = fs.create(new Path(path), true)
    o.write(users.mkString("\n").getBytes("UTF-8"))
    o.close()
  }

  lazy val hdfs: FileSystem = {
    stubs.HdfsLauncher.start(8020, "target/minidfs")
    val fs = FileSystem.get(new URI("hdfs://localhost:8020"), new Configuration())
    write(fs, "/radfa/testing")
    fs
  }

  def out(job: => Unit): Seq[String] = {
    val b = new ByteArrayOutputStream()
    Console.withOut(b)(job)
    b.toString.split("\n").toSeq
  }

  /** Removes dir, runs a word count and checks the rows it wrote there, by count. */
  def wc(fs: FileSystem, dir: String)(job: => Unit): Unit = {
    fs.delete(new Path(dir), true)
    job
    val rows = fs.listStatus(new Path(dir)).map(_.getPath).filter(_.getName.startsWith("part-"))
      .sortBy(_.getName).flatMap(f => Source.fromInputStream(fs.open(f)).getLines().toList).toSeq
    assertEquals(Seq("cats,1", "mat,1", "nap,1", "sad,1", "sat,1", "cat,2"), rows.init.sorted :+ rows.last)
  }

  def phrases(job: => Unit): Unit = {
    hdfs // up, with the input
    assertEquals(Seq("(anxious,1)", "(game,1)", "(gameboy,1)", "(nothing matters,1)", "(sad,1)"),
      out(job).filterNot(_.endsWith(",0)")).sorted)
  }

  def posts(job: => Unit): Unit = {
    hdfs
    assertEquals(Seq("depression posts = 3", "control posts = 2"), out(job))
  }
}

class RadfaTest {
  import RadfaTest._

  @T def testMain(): Unit = {
    val local = FileSystem.getLocal(new Configuration())
    local.delete(new Path("/home/user/tmp/rsdd_posts/head"), true)
    write(local, "/home/user/tmp/rsdd_posts/head/users.json")
    wc(local, "/home/user/tmp/rsdd_posts/wc.csv")(Test.main(Array()))
  }
  @T def testContainsPhrase(): Unit = phrases(Test.containsPhrase)
  @T def testCountPosts(): Unit = posts(Test.countPosts)

  @T def wordCountMain(): Unit = wc(hdfs, "/radfa/word_count.csv")(WordCount.main(Array()))
  @T def wordCountContainsPhrase(): Unit = phrases(WordCount.containsPhrase)
  @T def wordCountCountPosts(): Unit = posts(WordCount.countPosts)

  @T def clearStr(): Unit = for (f <- Seq(Test.clear_str _, WordCount.clear_str _))
    assertEquals("dont stop  now", f("Don't\nStop!\n NOW"))
}
