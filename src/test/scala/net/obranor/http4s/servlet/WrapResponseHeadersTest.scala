/*
 * Checks that wrapResponseHeaders changes only existing responses: routes that answer nothing
 * still yield None, not an invented response.
 */
package net.obranor.http4s.servlet

import cats.effect.IO
import org.http4s.{HttpRoutes, Request}
import org.junit.Assert.assertEquals
import org.junit.Test

class WrapResponseHeadersTest {
  @Test
  def testUnansweredRequestStaysUnanswered(): Unit = {
    val routes = ShrineServletContextSyntax.wrapResponseHeaders(HttpRoutes.empty[IO])

    assertEquals(None, routes.run(Request[IO]()).value.unsafeRunSync())
  }
}
