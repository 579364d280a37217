/*
 * JUnit checks that the default key store format is PKCS12 and that each format reports its name
 * string.
 */
package net.obranor.crypto

import net.obranor.util.ShouldMatchersForJUnit
import org.junit.Test

final class KeyStoreFormatTest extends ShouldMatchersForJUnit {

  @Test
  def testDefault(): Unit = {
    KeyStoreFormat.Default should equal(KeyStoreFormat.PKCS12)
  }

  @Test
  def testNames(): Unit = {
    // The name must match exactly, including case.
    KeyStoreFormat.PKCS12.name should equal("PKCS12")
    KeyStoreFormat.JKS.name should equal("JKS")
  }
}
