/*
 * Converts every CSV file in the tasmaxAdjust split directory into a parquet dataset with the same
 * name under a parallel output tree. Each file is read with an explicit four-column schema rather
 * than inferred types, then written on its own, one Spark job after another.
 */
package gr.lorlador.iit.deg.etl

import java.net.URI

import gr.lorlador.iit.deg.Globals

import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.types.{DoubleType, FloatType, IntegerType, StructField,
                                   StructType}
import org.apache.spark.sql.SparkSession

object SplitParquet {

  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder().appName("Split Parquet").getOrCreate()
    val sc = spark.sparkContext

    val df = spark.read.parquet(s"${Globals.NAMENODE_URL}/netcdf-parquet/tasmaxAdjust.parquet")
    val files = FileSystem.get(new URI(Globals.NAMENODE_URL), sc.hadoopConfiguration).listStatus(new Path(s"/netcdf-split-100000/tasmaxAdjust/"))

    val schema = StructType(Array(
        StructField("time", IntegerType, false),
        StructField("lat", DoubleType, false),
        StructField("lon", DoubleType, false),
        StructField("tasmaxAdjust", FloatType, false)
    ))

    for( f <- files ){
      spark.read.schema(schema)
      .csv(f.getPath.toString)
      .write.parquet(s"${Globals.NAMENODE_URL}/netcdf-parquet-split-100000/tasmaxAdjust/${f.getPath.getName}")
    }

    spark.close()
  }

}
