/*
 * Runs each library helper from the command line. It opens an empty key store in the default
 * format, builds a 200 response, sends two requests through HSTS-wrapped routes and drives the
 * scheduler through three runs.
 */
package net.obranor

import java.security.KeyStore
import java.util.concurrent.CountDownLatch

import cats.effect.{IO, Timer}
import net.obranor.crypto.KeyStoreFormat
import net.obranor.http4s.catsio.IOScheduler
import net.obranor.http4s.client.legacy.HttpResponse
import net.obranor.http4s.servlet.ShrineServletContextSyntax
import org.http4s.dsl.io._
import org.http4s.headers.`Strict-Transport-Security`
import org.http4s.{HttpRoutes, Request, Uri}

import scala.concurrent.ExecutionContext
import scala.concurrent.duration._

/**
 * Uses each helper of the library once and prints what comes back.
 */
object Example {
  def main(args: Array[String]): Unit = {
    val keyStore = KeyStore.getInstance(KeyStoreFormat.Default.name)
    // A null stream makes load create an empty key store.
    keyStore.load(null, null)
    println(s"Key store type: ${keyStore.getType}")

    println(HttpResponse.ok("hello"))

    val routes = ShrineServletContextSyntax.wrapResponseHeaders(HttpRoutes.of[IO] {
      case GET -> Root / "ping" => Ok("pong")
      case _ => NotFound()
    })
    for (path <- List("/ping", "/missing"); response <- routes.run(Request[IO](uri = Uri.unsafeFromString(path))).value.unsafeRunSync())
      println(s"GET $path: ${response.status} ${response.headers.get(`Strict-Transport-Security`).map(_.value).getOrElse("no HSTS")}")

    implicit val timer: Timer[IO] = IO.timer(ExecutionContext.global)
    val ended = new CountDownLatch(1)
    var runs = 0
    // Answers true after runs 1 and 2, so the loop sleeps and repeats; run 3 answers false, which
    // ends the loop and releases the latch.
    val task = () => IO { runs += 1; println(s"Run $runs"); if (runs == 3) ended.countDown(); runs < 3 }
    val scheduler = IOScheduler.scheduleWithFixedDelay(100.millis, 100.millis, task, "exampleTask")
    scheduler.restart.unsafeRunSync()
    ended.await()
    Thread.sleep(100) // lets the loop log its end
    // Restarts the finished loop, then stops it at once, cancelling its 100 ms initial sleep if
    // that sleep has not yet elapsed.
    scheduler.restart.unsafeRunSync()
    scheduler.stop.unsafeRunSync()
  }
}
