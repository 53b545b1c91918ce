/*
 * Builds the Parquet datasets, then checks that KubernetesTest prints their 40 plus 40 row total.
 */
package gr.lorlador.iit.deg

import org.junit.Assert.assertEquals
import org.junit.Test

class KubernetesTestTest {
  @Test def countsBothDatasets(): Unit = {
    etl.Etl.parquet()
    assertEquals("total number of rows is 80\n", Hdfs.out(KubernetesTest.main(Array())))
  }
}
