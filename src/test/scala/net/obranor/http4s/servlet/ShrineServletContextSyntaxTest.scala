/*
 * Checks that ShrineServletContextSyntax.wrapResponseHeaders adds a one-year
 * Strict-Transport-Security header with includeSubDomains to responses from the wrapped routes. A
 * GET to /ping runs through the wrapped ping routes, the response is taken out synchronously, and
 * the header is found by equality and checked against its rendered text.
 */
package net.obranor.http4s.servlet

import cats.data.OptionT
import cats.effect.IO
import org.http4s.dsl.io._
import org.http4s.{HttpRoutes, Request, Response, Uri}
import org.http4s.headers.`Strict-Transport-Security`
import org.junit.jupiter.api.Assertions._
import org.junit.Test

import scala.concurrent.duration._

class ShrineServletContextSyntaxTest {
  private[servlet] def extractResponse(request: Request[IO], service: HttpRoutes[IO]): Response[IO] = {
    val responseOptionIo: OptionT[IO, Response[IO]] = service.run(request)

    // An empty OptionT, meaning no route matched, fails the test; unsafeRunSync blocks until the
    // response is available.
    responseOptionIo.fold {
      fail("No response from service")
    } { r =>
      r
    }.unsafeRunSync()
  }

  val pingService = HttpRoutes.of[IO] {
    case GET -> Root => Ok("pong")
    case request => NotFound(s"The service does not respond to $request")
  }

  @Test
  def testHSTSResponseHeader(): Unit = {
    import org.http4s._

    val shrineService: HttpRoutes[IO] = ShrineServletContextSyntax.wrapResponseHeaders(pingService)

    val pingRequest = Request[IO](method = Method.GET, uri = Uri.unsafeFromString("/ping"))

    val response = extractResponse(pingRequest, shrineService)

    val hstsHeader = `Strict-Transport-Security`.unsafeFromDuration(365.days, includeSubDomains = true, preload = false)

    val responseHstsHeader = response.headers.find(_ == hstsHeader)

    responseHstsHeader.fold(fail("Missing HSTS header")) { h =>
      assertTrue { h == hstsHeader }
      // 365 days × 86400 seconds = 31536000 seconds; preload = false leaves out the preload
      // directive.
      assertEquals("max-age=31536000; includeSubDomains", h.value)
    }
  }

}
