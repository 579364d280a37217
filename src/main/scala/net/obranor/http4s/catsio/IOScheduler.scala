/*
 * Runs an IO task in the background on a cats-effect Timer. restart cancels any loop already
 * running, waits initialDelay, then runs the task again interval after each run that answers true.
 * One shared reference holds the running loop's cancel token, which both restart and stop use. A
 * failed task ends the loop and is logged as severe.
 */
package net.obranor.http4s.catsio

import java.util.concurrent.atomic.AtomicReference
import java.util.logging.{Level, Logger}

import cats.effect.{IO, Timer}

import scala.concurrent.duration.FiniteDuration

/**
 * Runs task on timer after initialDelay, then again interval after each run that answers true.
 */
final class IOScheduler private (
                                  initialDelay: FiniteDuration,
                                  interval: FiniteDuration,
                                  task: () => IO[Boolean],
                                  name: String
                                )(implicit timer: Timer[IO]) {
  import IOScheduler.logger

  /**
   * Cancel token of the loop last started, or IO.unit when there is none.
   */
  private val cancelPending = new AtomicReference[IO[Unit]](IO.unit)

  private def pollUntilStop: IO[Unit] = task().flatMap { continue =>
    if (continue) IO.sleep(interval).flatMap(_ => pollUntilStop)
    else IO(logger.info(s"End of $name.pollUntilStop()"))
  }

  /**
   * getAndSet hands the token out only once, so a second cancel, or a stop after a restart, runs
   * IO.unit instead of cancelling again.
   */
  private def cancel: IO[Unit] = IO(cancelPending.getAndSet(IO.unit)).flatMap(identity)

  def restart: IO[Unit] = for {
    _ <- cancel
    _ <- IO(logger.info(s"Started $name"))
    token <- IO.sleep(initialDelay).flatMap(_ => pollUntilStop).runCancelable {
      case Left(e) => IO(logger.log(Level.SEVERE, s"$name failed", e))
      case Right(_) => IO.unit
    }.toIO
  } yield cancelPending.set(token)

  def stop: IO[Unit] = for {
    _ <- IO(logger.info(s"Stopping $name"))
    _ <- cancel
    _ <- IO(logger.info(s"Stopped $name"))
  } yield ()
}

object IOScheduler {
  private val logger = Logger.getLogger(classOf[IOScheduler].getName)

  def scheduleWithFixedDelay(
                              initialDelay: FiniteDuration,
                              interval: FiniteDuration,
                              task: () => IO[Boolean],
                              name: String
                            )(implicit timer: Timer[IO]): IOScheduler =
    new IOScheduler(initialDelay, interval, task, name)
}
