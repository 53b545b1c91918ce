/*
 * Compares threshold queries over pr and tasmax data stored three ways: whole Parquet datasets,
 * per-threshold CCX index files listing CSV paths, and a joint index listing paths for both
 * variables. For each threshold pair, queries first counts matching Parquet rows and index
 * entries. It then runs parquetQueries on the Parquet data, and hands the collected path lists to
 * ccxQueries and ccxJoinQueries. All three run Bench.query_values and print its result with a
 * duration. Each stage closes its session before the next one builds another.
 */
package gr.lorlador.iit.deg.bench

import java.util.concurrent.TimeUnit

import gr.lorlador.iit.deg.Globals
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types.{DoubleType, FloatType, IntegerType, StructField, StructType}

/**
  * Benchmark for multiple parquet vs ccx queries
  */
object MultipleQueryBench {

  /**
   * Runs the threshold pairs in this order, and the first five calls repeat the same pair. Integer
   * tas values widen to Float, so 310 appears as 310.0 in app names and index paths.
   */
  def main(args: Array[String]) {
    val pr_schema = new StructType(Array(
      StructField("time", IntegerType, false),
      StructField("lat", DoubleType, false),
      StructField("lon", DoubleType, false),
      StructField("prAdjust", FloatType, false)
    ))
    val tas_schema = new StructType(Array(
      StructField("time", IntegerType, false),
      StructField("lat", DoubleType, false),
      StructField("lon", DoubleType, false),
      StructField("tasmaxAdjust", FloatType, false)
    ))
    queries(pr_schema, tas_schema, 0.001f, 310)
    queries(pr_schema, tas_schema, 0.001f, 310)
    queries(pr_schema, tas_schema, 0.001f, 310)
    queries(pr_schema, tas_schema, 0.001f, 310)
    queries(pr_schema, tas_schema, 0.001f, 310)
    queries(pr_schema, tas_schema, 0.002f, 312)
    queries(pr_schema, tas_schema, 0.0001f, 313)
    queries(pr_schema, tas_schema, 0.0002f, 314)
    queries(pr_schema, tas_schema, 0.0003f, 315)
    queries(pr_schema, tas_schema, 0.0004f, 320)
    queries(pr_schema, tas_schema, 0.0005f, 330)
    queries(pr_schema, tas_schema, 0.0006f, 340)
    queries(pr_schema, tas_schema, 0.0007f, 350)
    queries(pr_schema, tas_schema, 0.001f, 315)
    queries(pr_schema, tas_schema, 0.001f, 316)
    queries(pr_schema, tas_schema, 0.001f, 317)
    queries(pr_schema, tas_schema, 0.0015f, 316)
  }

  /**
   * Gathers counts for one threshold pair, then launches the three timed stages; the index lists
   * it collects are reused by the CCX stages rather than read again.
   */
  def queries(pr_schema: StructType, tas_schema: StructType, pr_value: Float, tas_value: Float) : Unit = {

    val spark = SparkSession.builder
      .appName(s"stats for  pr_value = $pr_value and tas_value = $tas_value")
      .getOrCreate()
    import spark.implicits._

    // Parquet count
    val pr_count = spark.read
      .parquet(s"${Globals.NAMENODE_URL}/netcdf-parquet/prAdjust.parquet")
      .filter($"prAdjust" > pr_value)
      .count()

    val tas_count = spark.read
      .parquet(s"${Globals.NAMENODE_URL}/netcdf-parquet/tasmaxAdjust.parquet")
      .filter($"tasmaxAdjust" > tas_value)
      .count()

    // CCX count
    val pr_index_file = spark.sparkContext.textFile(s"${Globals.NAMENODE_URL}/index/prAdjust_${pr_value}_index")
    // Index paths embed the Float's toString, e.g. 0.001f gives prAdjust_0.001_index but 0.0001f
    // gives prAdjust_1.0E-4_index, so files are looked up under those exact forms.
    val pr_index_list = pr_index_file.collect()
    // The count is the number of lines, i.e. listed paths, which the output reports as files.
    val pr_index_count = pr_index_list.size

    val tas_index_file = spark.sparkContext.textFile(s"${Globals.NAMENODE_URL}/index/tasmaxAdjust_${tas_value}_index")
    val tas_index_list = tas_index_file.collect()
    val tas_index_count = tas_index_list.size

    val total_index_count = pr_index_count + tas_index_count

    // CCX JOIN count
    val join_index_file = spark.sparkContext.textFile(s"${Globals.NAMENODE_URL}/index/prAdjust_${pr_value}_tasmaxAdjust_${tas_value}_index_join")
    // Both lists come from one join index split by substring match, so a line containing both
    // names lands in both lists and one with neither lands in none.
    val pr_join_index_file = join_index_file.filter(_.contains("prAdjust"))
    val pr_join_index_list = pr_join_index_file.collect()
    val pr_join_index_count = pr_join_index_list.size

    val tas_join_index_file = join_index_file.filter(_.contains("tasmaxAdjust"))
    val tas_join_index_list = tas_join_index_file.collect()
    val tas_join_index_count = tas_join_index_list.size

    val total_join_index_count = pr_join_index_count + tas_join_index_count

    // The session closes before the counts are printed and before the stages below, each of which
    // builds its own.
    spark.close()

    println(s"[BENCH] queries for pr_value = $pr_value and tas_value = $tas_value")
    println(s"[BENCH] pr_value count = $pr_count and tas_value count = $tas_count")
    println(s"[BENCH] pr_values in $pr_index_count files and tas_value in $tas_index_count total $total_index_count")
    println(s"[BENCH] JOIN pr_values in $pr_join_index_count files and tas_value in $tas_join_index_count total $total_join_index_count")

    parquetQueries(pr_value, tas_value)
    ccxQueries(pr_schema, tas_schema, pr_index_list, tas_index_list, pr_value, tas_value)
    ccxJoinQueries(pr_schema, tas_schema, pr_join_index_list, tas_join_index_list, pr_value, tas_value)
    println(s"[BENCH]")
  }

  /**
   * Reads both full Parquet datasets, times reading plus query_values, and returns the result.
   */
  def parquetQueries(pr_value: Float, tas_value: Float) = {
    val spark = SparkSession.builder
      .appName(s"Parquet query for  pr_value = $pr_value and tas_value = $tas_value")
      .getOrCreate()
    val start = System.nanoTime
    val pr_df = spark.read.parquet(Globals.NAMENODE_URL + "/netcdf-parquet/prAdjust.parquet")
    val tas_df = spark.read.parquet(Globals.NAMENODE_URL + "/netcdf-parquet/tasmaxAdjust.parquet")
    val results = Bench.query_values(spark, pr_df, tas_df, pr_value, tas_value)
    val end = System.nanoTime
    // SECONDS.convert truncates, so a 1.9 s run reports as 1 and any run under a second as 0.
    val duration = TimeUnit.SECONDS.convert((end - start), TimeUnit.NANOSECONDS)
    spark.close()

    println(s"[BENCH] Parquet JOIN query took $duration seconds to run")
    println(s"[BENCH] Parquet query results = $results")
    results
  }

  /**
   * Reads the per-variable index paths as CSV with the declared schemas, so column types come from
   * the schema rather than inference; the timing includes setting up both reads.
   */
  def ccxQueries(pr_schema: StructType, tas_schema: StructType, pr_index_list: Array[String], tas_index_list: Array[String],
                 pr_value: Float, tas_value: Float) = {

    val spark = SparkSession.builder
      .appName(s"CCX index query for  pr_value = $pr_value and tas_value = $tas_value")
      .getOrCreate()
    val start = System.nanoTime
    val pr_df = spark.read.schema(pr_schema).csv(pr_index_list:_*)
    val tas_df = spark.read.schema(tas_schema).csv(tas_index_list:_*)
    val results = Bench.query_values(spark, pr_df, tas_df, pr_value, tas_value)
    val end = System.nanoTime
    val duration = TimeUnit.SECONDS.convert((end - start), TimeUnit.NANOSECONDS)
    spark.close()

    println(s"[BENCH] CCX query took $duration seconds to run")
    println(s"[BENCH] CCX query results = $results")
    results
  }

  /**
   * Same as ccxQueries but fed the path lists split from the join index; a path present in both
   * lists is read into both frames.
   */
  def ccxJoinQueries(pr_schema: StructType, tas_schema: StructType, pr_index_list: Array[String], tas_index_list: Array[String],
                     pr_value: Float, tas_value: Float) = {

    val spark = SparkSession.builder
      .appName(s"CCX JOIN index query for  pr_value = $pr_value and tas_value = $tas_value")
      .getOrCreate()
    val start = System.nanoTime
    val pr_df = spark.read.schema(pr_schema).csv(pr_index_list:_*)
    val tas_df = spark.read.schema(tas_schema).csv(tas_index_list:_*)
    val results = Bench.query_values(spark, pr_df, tas_df, pr_value, tas_value)
    val end = System.nanoTime
    val duration = TimeUnit.SECONDS.convert((end - start), TimeUnit.NANOSECONDS)
    spark.close()

    println(s"[BENCH] CCX JOIN index took $duration seconds to run")
    println(s"[BENCH] CCX JOIN query results = $results")
    results
  }

}
