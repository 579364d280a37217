/*
 * Checks that HttpResponse.ok with a body equals an HttpResponse built with status 200 and that
 * body.
 */
package net.obranor.http4s.client.legacy

import net.obranor.util.ShouldMatchersForJUnit
import org.junit.Test

final class HttpResponseTest extends ShouldMatchersForJUnit {
  @Test
  def testOk(): Unit = {
    HttpResponse.ok("foo") should equal(HttpResponse(200, "foo"))
  }
}
