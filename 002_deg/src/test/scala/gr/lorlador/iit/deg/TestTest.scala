/*
 * Checks that Test's main prints exactly one line, the range 10000.
 */
package gr.lorlador.iit.deg

import org.junit.Assert.assertEquals
import org.junit.Test

class TestTest {
  @Test def printsTheRange(): Unit =
    assertEquals("Range is 10000\n", Hdfs.out(gr.lorlador.iit.deg.Test.main(Array())))
}
