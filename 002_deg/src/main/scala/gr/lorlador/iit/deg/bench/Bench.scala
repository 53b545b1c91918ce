/*
 * Finds, per lat/lon cell, runs where a variable stays above a threshold over at least three time
 * values one apart. query and query2 test this with a range window, while query3, query_values and
 * query4 group consecutive times in SQL and join the prAdjust and tasmaxAdjust runs on lat, lon
 * and time. Every method but query4 ends in count(), which forces Spark to run the plan and
 * returns only the row total.
 */
package gr.lorlador.iit.deg.bench

import org.apache.spark.sql._
import org.apache.spark.sql.functions._
import org.apache.spark.sql.expressions._

object Bench {

  /**
    * select count(*) from (
    * select lat,lon, <variable>,time , count(time)
    * over (
    * partition by lat,lon
    * order by time
    * range between CURRENT ROW and 2 FOLLOWING) as count
    * from df
    * WHERE <variable> > float(0.001)
    * ) tmp
    * where count=3;
    */
  def query(spark: SparkSession, df: DataFrame, variable: String): Any = {
    import spark.implicits._
    // A range frame of 0 to 2 covers rows of the same cell whose time value lies in [t, t+2],
    // measured on time rather than on row positions.
    val window = Window.partitionBy($"lat", $"lon").orderBy($"time").rangeBetween(0, 2)
    // Filtering comes before the window, so only rows above 0.001 are counted; with one row per
    // cell and time, a count of 3 means t, t+1 and t+2 all passed. For passing times 5, 6 and 7
    // only time 5 survives, since the frame at 6 holds just 6 and 7.
    val res = df.filter(col(variable) > 0.001f)
      .withColumn("count", functions.count(df("time")).over(window))
      .where($"count" === 3)
    res.count()
  }

  /**
   * Runs the same run test on two frames with separate thresholds, 0.001 for variable1 and 310.0
   * for variable2, reusing one window spec for both.
   */
  def query2(spark: SparkSession, df1: DataFrame, df2: DataFrame, variable1: String, variable2: String): Any = {
    import spark.implicits._
    val window = Window.partitionBy($"lat", $"lon").orderBy($"time").rangeBetween(0, 2)
    val res1 = df1.filter(col(variable1) > 0.001f)
      .withColumn("count", functions.count(df1("time")).over(window))
      .where($"count" === 3)
    val res2 = df2.filter(col(variable2) > 310.0f)
      .withColumn("count", functions.count(df2("time")).over(window))
      .where($"count" === 3)
    // Joining on time, lat and lon keeps only start times where both variables begin a qualifying
    // run at the same cell.
    val res = res1.join(res2, Seq("time", "lat", "lon")).select("time", Seq("lat", "lon", variable1, variable2): _*)
    res.count()
  }

  def query3(spark: SparkSession, df1: DataFrame, df2: DataFrame): Any = {
    df1.createOrReplaceTempView("df1")
    // Subtracting the row number from time gives a constant grp within each run of consecutive
    // times: times 5, 6, 7 and 9 get row numbers 1 to 4 and grp 4, 4, 4 and 5. The view df1 must
    // be registered first, because the SQL refers to it by name.
    val groups_1 = spark.sql("""SELECT 
                                    lat,
                                    lon,
                                    time,
                                    time - ROW_NUMBER() OVER (PARTITION BY lat,lon ORDER BY time) AS grp
                                    FROM df1
                                    WHERE prAdjust > FLOAT(1.0E-3)""")
    groups_1.createOrReplaceTempView("groups_1")
    // HAVING COUNT(*) > 2 keeps runs of three or more rows, so grp 4 above stays and the lone time
    // 9 is dropped.
    val group_ids_1 = spark.sql("""SELECT 
                                      lat,
                                      lon,
                                      grp 
                                   FROM groups_1 
                                   GROUP BY lat, lon, grp 
                                   HAVING COUNT(*) > 2""")
    // Joining back on grp restores every time in a kept run, so 5, 6 and 7 all remain, unlike
    // query, which keeps only 5.
    val res1 = groups_1.join(group_ids_1, Seq("lat", "lon", "grp")).select("lat", Seq("lon", "time"): _*)

    df2.createOrReplaceTempView("df2")
    val groups_2 = spark.sql("""SELECT 
                                    lat,
                                    lon,
                                    time,
                                    time - ROW_NUMBER() OVER (PARTITION BY lat,lon ORDER BY time) AS grp
                                    FROM df2
                                    WHERE tasmaxAdjust > FLOAT(310.0)""")
    groups_2.createOrReplaceTempView("groups_2")
    val group_ids_2 = spark.sql("""SELECT 
                                      lat,
                                      lon,
                                      grp 
                                   FROM groups_2 
                                   GROUP BY lat, lon, grp 
                                   HAVING COUNT(*) > 2""")
    val res2 = groups_2.join(group_ids_2, Seq("lat", "lon", "grp")).select("lat", Seq("lon", "time"): _*)

    // The result holds the times that lie inside a qualifying run for both prAdjust and
    // tasmaxAdjust at the same cell.
    val res = res1.join(res2, Seq("lat", "lon", "time"))
    res.count()
  }

  /**
   * Works like query3, but both thresholds come from the caller instead of being fixed in the SQL
   * text.
   */
  def query_values(spark: SparkSession, df1: DataFrame, df2: DataFrame, value1: Float, value2: Float): Any = {
    df1.createOrReplaceTempView("df1")
    // The Float enters the SQL through its string form, so 0.0001f reaches Spark as FLOAT(1.0E-4).
    val groups_1 = spark.sql(s"""SELECT 
                                    lat,
                                    lon,
                                    time,
                                    time - ROW_NUMBER() OVER (PARTITION BY lat,lon ORDER BY time) AS grp
                                    FROM df1
                                    WHERE prAdjust > FLOAT($value1)""")
    groups_1.createOrReplaceTempView("groups_1")
    val group_ids_1 = spark.sql("""SELECT 
                                      lat,
                                      lon,
                                      grp 
                                   FROM groups_1 
                                   GROUP BY lat, lon, grp 
                                   HAVING COUNT(*) > 2""")
    val res1 = groups_1.join(group_ids_1, Seq("lat", "lon", "grp")).select("lat", Seq("lon", "time"): _*)

    df2.createOrReplaceTempView("df2")
    val groups_2 = spark.sql(s"""SELECT 
                                    lat,
                                    lon,
                                    time,
                                    time - ROW_NUMBER() OVER (PARTITION BY lat,lon ORDER BY time) AS grp
                                    FROM df2
                                    WHERE tasmaxAdjust > FLOAT($value2)""")
    groups_2.createOrReplaceTempView("groups_2")
    val group_ids_2 = spark.sql("""SELECT 
                                      lat,
                                      lon,
                                      grp 
                                   FROM groups_2 
                                   GROUP BY lat, lon, grp 
                                   HAVING COUNT(*) > 2""")
    val res2 = groups_2.join(group_ids_2, Seq("lat", "lon", "grp")).select("lat", Seq("lon", "time"): _*)

    val res = res1.join(res2, Seq("lat", "lon", "time"))
    res.count()
  }

  /**
   * Builds the same joined result as query3 but returns the DataFrame itself, so nothing runs
   * until the caller triggers an action.
   */
  def query4(spark: SparkSession, df1: DataFrame, df2: DataFrame) = {
    df1.createOrReplaceTempView("df1")
    val groups_1 = spark.sql("""SELECT 
                                    lat,
                                    lon,
                                    time,
                                    time - ROW_NUMBER() OVER (PARTITION BY lat,lon ORDER BY time) AS grp
                                    FROM df1
                                    WHERE prAdjust > FLOAT(1.0E-3)""")
    groups_1.createOrReplaceTempView("groups_1")
    val group_ids_1 = spark.sql("""SELECT 
                                      lat,
                                      lon,
                                      grp 
                                   FROM groups_1 
                                   GROUP BY lat, lon, grp 
                                   HAVING COUNT(*) > 2""")
    val res1 = groups_1.join(group_ids_1, Seq("lat", "lon", "grp")).select("lat", Seq("lon", "time"): _*)

    df2.createOrReplaceTempView("df2")
    val groups_2 = spark.sql("""SELECT 
                                    lat,
                                    lon,
                                    time,
                                    time - ROW_NUMBER() OVER (PARTITION BY lat,lon ORDER BY time) AS grp
                                    FROM df2
                                    WHERE tasmaxAdjust > FLOAT(310.0)""")
    groups_2.createOrReplaceTempView("groups_2")
    val group_ids_2 = spark.sql("""SELECT 
                                      lat,
                                      lon,
                                      grp 
                                   FROM groups_2 
                                   GROUP BY lat, lon, grp 
                                   HAVING COUNT(*) > 2""")
    val res2 = groups_2.join(group_ids_2, Seq("lat", "lon", "grp")).select("lat", Seq("lon", "time"): _*)

    res1.join(res2, Seq("lat", "lon", "time"))
  }
}
