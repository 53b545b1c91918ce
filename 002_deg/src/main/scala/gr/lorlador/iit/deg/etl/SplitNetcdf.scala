/*
 * Runs ncks once for each time index from 55152 through 58804 inclusive, writing each single-step
 * slice to its own numbered NetCDF file.
 */
package gr.lorlador.iit.deg.etl

import scala.sys.process._

object SplitNetcdf{
  def main(args: Array[String]){

    val src = "/home/jdoe/pr_bced_1960_1999_hadgem2-es_rcp4p5_2011-2020.nc"
    val time_start = 55152
    val time_end = 58804

    for ( i <- time_start until time_end + 1 ){
      s"ncks -d time,$i.0 $src /home/jdoe/tmp/splited_netcdf/split$i.nc".!
    }

  }
}
