package net.obranor.http4s.servlet

import cats.effect.IO
import org.http4s.HttpRoutes
import org.http4s.headers.`Strict-Transport-Security`

import scala.concurrent.duration._

object ShrineServletContextSyntax {
  private val hstsHeader = `Strict-Transport-Security`.unsafeFromDuration(365.days, includeSubDomains = true, preload = false)

  /**
   * Adds the HSTS header to every response that routes give, 404s included.
   */
  def wrapResponseHeaders(routes: HttpRoutes[IO]): HttpRoutes[IO] = routes.map(_.putHeaders(hstsHeader))
}
