/*
 * A plain status code and body, with a shortcut for status 200.
 */
package net.obranor.http4s.client.legacy

final case class HttpResponse(statusCode: Int, body: String)

object HttpResponse {
  def ok(body: String): HttpResponse = HttpResponse(200, body)
}
