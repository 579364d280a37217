package net.obranor.crypto

/**
 * A key store format, by the name that java.security.KeyStore.getInstance takes.
 */
sealed abstract class KeyStoreFormat(val name: String)

object KeyStoreFormat {
  case object JKS extends KeyStoreFormat("JKS")
  case object PKCS12 extends KeyStoreFormat("PKCS12")

  val Default: KeyStoreFormat = PKCS12
}
