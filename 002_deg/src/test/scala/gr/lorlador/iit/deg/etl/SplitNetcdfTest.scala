/*
 * Builds a small NetCDF input from CDL text with ncgen and runs SplitNetcdf. It then checks how
 * many files the job writes and, through ncdump, the data of three of them.
 */
package gr.lorlador.iit.deg.etl

import java.io.{ByteArrayInputStream, File}

import org.junit.Assert.assertEquals
import org.junit.Test

import scala.sys.process._

class SplitNetcdfTest {
  val out = "/home/jdoe/tmp/splited_netcdf"
  val cdl = "netcdf p{dimensions:time=3;lat=2;lon=2;variables:double time(time);float lat(lat);float lon(lon);" +
    "float prAdjust(time,lat,lon);data:time=55152,55153,55154;lat=1,2;lon=3,4;prAdjust=1,2,3,4,5,6,7,8,9,10,11,12;}"

  /** One file per step 55152..58804, each the input's nearest step; here the three it holds. */
  @Test def writesOneFilePerTimeStep(): Unit = {
    // Clears earlier output, so the file count below covers this run only.
    s"rm -rf $out".!
    new File(out).mkdirs()
    (Seq("ncgen", "-o", "/home/jdoe/pr_bced_1960_1999_hadgem2-es_rcp4p5_2011-2020.nc") #<
      new ByteArrayInputStream(cdl.getBytes)).!
    SplitNetcdf.main(Array())
    assertEquals(3653, new File(out).list.length)
    for ((n, v) <- Seq(55152 -> "1, 2, 3, 4", 55153 -> "5, 6, 7, 8", 55154 -> "9, 10, 11, 12")) {
      val dump = s"ncdump -v time,prAdjust $out/split$n.nc".!!
      // Whitespace is collapsed so only the values are compared, each step's 2x2 grid in lat, lon
      // order.
      assertEquals(s"data: prAdjust = $v ; time = $n ; }",
        dump.substring(dump.indexOf("data:")).trim.replaceAll("\\s+", " "))
    }
  }
}
