/*
 * Runs CreateIndexWithFiles.create for a fixed sequence of threshold pairs, strictly one after
 * another, and prints each pair once its call has returned.
 */
package gr.lorlador.iit.deg

import gr.lorlador.iit.deg.etl.CreateIndexWithFiles

object MultipleCreateIndexWithFiles {
  def main(args: Array[String]) {

    CreateIndexWithFiles.create(0.001f, 310.0f)
    printNow(0.001f, 310.0f)

    CreateIndexWithFiles.create(0.002f, 312.0f)
    printNow(0.002f, 312.0f)

    CreateIndexWithFiles.create(0.0001f, 313.0f)
    printNow(0.0001f, 313.0f)

    CreateIndexWithFiles.create(0.0002f, 314.0f)
    printNow(0.0002f, 314.0f)

    CreateIndexWithFiles.create(0.0003f, 315.0f)
    printNow(0.0003f, 315.0f)

    CreateIndexWithFiles.create(0.0004f, 320.0f)
    printNow(0.0004f, 320.0f)

    CreateIndexWithFiles.create(0.0005f, 330.0f)
    printNow(0.0005f, 330.0f)

    CreateIndexWithFiles.create(0.0006f, 340.0f)
    printNow(0.0006f, 340.0f)

    CreateIndexWithFiles.create(0.0007f, 350.0f)
    printNow(0.0007f, 350.0f)

    // From here the first value stays at 0.001 while the second steps through 315, 316 and 317.
    CreateIndexWithFiles.create(0.001f, 315.0f)
    printNow(0.001f, 315.0f)

    CreateIndexWithFiles.create(0.001f, 316.0f)
    printNow(0.001f, 316.0f)

    CreateIndexWithFiles.create(0.001f, 317.0f)
    printNow(0.001f, 317.0f)

    CreateIndexWithFiles.create(0.0015f, 316.0f)
    printNow(0.0015f, 316.0f)
  }

  /**
   * Called after each create returns, so a printed line follows the work for that pair rather than
   * announcing it.
   */
  def printNow(pr_value: Float, tas_value: Float): Unit = {
    println(s"now doing $pr_value $tas_value")
  }
}
