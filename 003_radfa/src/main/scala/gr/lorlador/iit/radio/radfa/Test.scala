/*
 * Runs small Spark batch jobs over a JSON dataset where each record has a label and a posts array,
 * and element 1 of each post entry is taken as the text. Each job builds its own SparkSession,
 * reads the JSON, filters rows by label, explodes posts into one row per post and extracts that
 * text, then stops the session, so the jobs are meant to run one at a time. wordCount counts
 * non-stopword words in control posts and writes them as CSV. containsPhrase tallies on the driver
 * how many depression posts contain each listed phrase, and countPosts prints the post totals for
 * both labels.
 */
package gr.lorlador.iit.radio.radfa

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions.explode

import scala.collection.mutable.Map

object Test {

  /**
   * Deletes every character that is neither a word character nor whitespace, then turns newlines
   * into spaces and lowercases, so "Don't\nGo!" becomes "dont go". Tabs and carriage returns
   * survive, so the later split on single spaces leaves them inside tokens.
   */
  def clear_str(s: String): String = {
    s.replaceAll("[^\\w\\s]", "").replaceAll("\n", " ").toLowerCase
  }

  def wordCount = {

    // Compared by exact equality with each cleaned, lowercased token, and List.contains scans the
    // whole list for each token.
    val stopwords = List(
      "i", "me", "my", "myself", "we", "our", "ours", "ourselves", "you", "your",
      "yours", "yourself", "yourselves", "he", "him", "his", "himself", "she", "her",
      "hers", "herself", "it", "its", "itself", "they", "them", "their", "theirs",
      "themselves", "what", "which", "who", "whom", "this", "that", "these", "those",
      "am", "is", "are", "was", "were", "be", "been", "being", "have", "has", "had",
      "having", "do", "does", "did", "doing", "a", "an", "the", "and", "but", "if",
      "or", "because", "as", "until", "while", "of", "at", "by", "for", "with",
      "about", "against", "between", "into", "through", "during", "before", "after",
      "above", "below", "to", "from", "up", "down", "in", "out", "on", "off", "over",
      "under", "again", "further", "then", "once", "here", "there", "when", "where",
      "why", "how", "all", "any", "both", "each", "few", "more", "most", "other",
      "some", "such", "no", "nor", "not", "only", "own", "same", "so", "than", "too",
      "very", "s", "t", "can", "will", "just", "don", "should", "now"
    )

    // A local directory path, read with a local master, unlike the other two jobs, which read from
    // HDFS.
    val hdfs = "/home/user/tmp/rsdd_posts/head"
    val spark = SparkSession.builder.
      appName("Radfa").
      master("local").
      config("spark.driver.memory", "4g").
      getOrCreate()

    // for implicit conversions like converting RDDs to DataFrames
    import spark.implicits._

    // Spark infers the schema from the JSON, so label and posts must be present for the column
    // references below to resolve. Further down, the Dataset[String] column is named value, hence
    // groupBy("value"). orderBy sorts ascending, so the most frequent words come last. write.csv
    // produces a directory of part files and by default fails if that path already exists.
    val df = spark
      .read
      .json(hdfs)

    // This keeps only "control" posts. Each post entry's element 1 is taken as the text.
    df.
      filter($"label" === "control").
      select(explode($"posts").as("posts_flat")).
      select($"posts_flat".getItem(1).as("post")).
      map(_ (0).asInstanceOf[String]).
      map(clear_str).
      flatMap(line => line.split(" ").filterNot(_ == "").filterNot(stopwords.contains)).
      groupBy("value").count().orderBy("count").
      write.csv("/home/user/tmp/rsdd_posts/wc.csv")

    spark.stop()
  }

  def containsPhrase = {

    // Keys repeated in the literal, such as "game", "tetris", "mortal" and "suicidal", collapse
    // into a single entry, so each is counted at most once per post. Every value starts at 0 and
    // ends as a per-phrase post count.
    val phrases: Map[String, Int] = Map(
      "nothing matters" -> 0,
      "would rather be dead" -> 0,
      "what's the use" -> 0,
      "regret having lived so long" -> 0,
      "let me die" -> 0,
      "i don't enjoy anything anymore" -> 0,
      "mortal" -> 0,
      "game" -> 0,
      "prozac" -> 0,
      "suicidal" -> 0,
      "flashing" -> 0,
      "sad" -> 0,
      "depressed" -> 0,
      "hopeless" -> 0,
      "uneasy" -> 0,
      "anxious" -> 0,
      "restless" -> 0,
      "game" -> 0,
      "doom" -> 0,
      "tetris" -> 0,
      "lego" -> 0,
      "nintendo" -> 0,
      "super mario" -> 0,
      "street fighter" -> 0,
      "metal gear solid" -> 0,
      "need for speed" -> 0,
      "final fantasy" -> 0,
      "double dragon" -> 0,
      "dysphoria" -> 0,
      "sonic the hedgehog" -> 0,
      "sega" -> 0,
      "playstation" -> 0,
      "ps4" -> 0,
      "ps3" -> 0,
      "xbox" -> 0,
      "wii" -> 0,
      "resindent evil" -> 0,
      "migraines" -> 0,
      "neurological" -> 0,
      "celiac" -> 0,
      "psychiatric" -> 0,
      "konan" -> 0,
      "disorder" -> 0,
      "nts" -> 0,
      "pansexual" -> 0,
      "loa" -> 0,
      "sufferers" -> 0,
      "therapies" -> 0,
      "neuroscience" -> 0,
      "temping" -> 0,
      "benzos" -> 0,
      "receptor" -> 0,
      "nmom" -> 0,
      "ftm" -> 0,
      "thyroid" -> 0,
      "psychiatry" -> 0,
      "intp" -> 0,
      "sprog" -> 0,
      "shinies" -> 0,
      "amphetamine" -> 0,
      "schizophrenia" -> 0,
      "outpatient" -> 0,
      "tetris" -> 0,
      "medication" -> 0,
      "therapy" -> 0,
      "inpatient" -> 0,
      "in-patient" -> 0,
      "narcissists" -> 0,
      "neurologist" -> 0,
      "donkey kong" -> 0,
      "dopamine" -> 0,
      "narcolepsy" -> 0,
      "opioid" -> 0,
      "serotonin" -> 0,
      "dissociative" -> 0,
      "disorders" -> 0,
      "autoimmune" -> 0,
      "meds" -> 0,
      "mindfulness" -> 0,
      "medications" -> 0,
      "therapist" -> 0,
      "stimulants" -> 0,
      "psychosis" -> 0,
      "therapists" -> 0,
      "psychiatrist" -> 0,
      "mortal" -> 0,
      "aftercare" -> 0,
      "transphobia" -> 0,
      "gameboy" -> 0,
      "modest" -> 0,
      "resident" -> 0,
      "counselling" -> 0,
      "psychiatrists" -> 0,
      "aspergers" -> 0,
      "crohns" -> 0,
      "anxiety" -> 0,
      "prescribing" -> 0,
      "psychologists" -> 0,
      "anorexia" -> 0,
      "underweight" -> 0,
      "benzo" -> 0,
      "opiated" -> 0,
      "bulimia" -> 0,
      "amphetamines" -> 0,
      "amphetamine" -> 0,
      "opiate" -> 0,
      "dehumanizing" -> 0,
      "suicidal" -> 0,
      "suicide" -> 0,
      "xanax" -> 0,
      "defensiveness" -> 0,
      "grief" -> 0,
      "stigmatized" -> 0,
      "abandonment" -> 0,
      "hypersensitive" -> 0,
      "unwell" -> 0,
      "relapsed" -> 0,
      "relapse" -> 0,
      "anxious" -> 0,
      "melatonin" -> 0,
      "narcan" -> 0
    )

    val hdfs = "hdfs://hdfs-host.example:8020/radfa/testing"
    // No master is set here, so it has to come from spark-submit or the environment.
    val spark = SparkSession.builder.appName("Radfa").getOrCreate()

    // for implicit conversions like converting RDDs to DataFrames
    import spark.implicits._

    val df = spark
      .read
      .json(hdfs)

    val depression = df.
      filter($"label" === "depression").
      select(explode($"posts").as("posts_flat")).
      select($"posts_flat".getItem(1).as("post"))

    // Text is only lowercased, with punctuation kept, so phrases containing apostrophes such as
    // "what's the use" can still match.
    val transformed = depression.
      map(r => r(0).asInstanceOf[String].toLowerCase)

    // Matching is plain substring search, so "sad" also matches a post containing "sadness". The
    // phrases map is captured by the closure while all its values are still 0.
    val filtered = transformed.filter(post => phrases.exists(phrase => post contains phrase._1))

    // count, per phrase, the collected posts that contain it
    val collected = filtered.collect()
    // Each post adds 1 to every phrase it contains, however often that phrase occurs in it; "so
    // sad and anxious" raises sad and anxious by one each. All filtered posts are first collected
    // to the driver, so driver memory bounds this step.
    for(post <- collected){
      for(phrase <- phrases){
        if(post contains phrase._1) phrases.update(phrase._1, phrase._2+1)
      }
    }
    // Prints (phrase, count) tuples in hash-map order, not the order of the literal.
    phrases.foreach(println)

    spark.stop()
  }

  def countPosts = {

    val hdfs = "hdfs://hdfs-host.example:8020/radfa/testing"
    val spark = SparkSession.builder.appName("Radfa").getOrCreate()

    // for implicit conversions like converting RDDs to DataFrames
    import spark.implicits._

    val df = spark.read.json(hdfs)

    // Each count() below runs its own Spark job over the exploded rows of one label.
    val depression = df.
      filter($"label" === "depression").
      select(explode($"posts").as("posts_flat")).
      select($"posts_flat".getItem(1).as("post"))

    val control = df.
      filter($"label" === "control").
      select(explode($"posts").as("posts_flat")).
      select($"posts_flat".getItem(1).as("post"))

    println("depression posts = " + depression.count())
    println("control posts = " + control.count())

    spark.stop()
  }

  def main(args: Array[String]): Unit = {
    // Only wordCount runs, and args are ignored.
    wordCount
  }
}
