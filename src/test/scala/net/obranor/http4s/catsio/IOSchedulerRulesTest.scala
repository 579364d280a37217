/*
 * Checks two scheduler rules on a TestContext, whose virtual clock moves only on tick. A restart
 * cancels the earlier loop before that loop runs, and a thrown task ends the loop after one run
 * and is logged.
 */
package net.obranor.http4s.catsio

import cats.effect.IO
import cats.effect.laws.util.TestContext
import org.junit._
import org.junit.Assert.{assertEquals, assertTrue}

import scala.collection.mutable
import scala.concurrent.duration._

class IOSchedulerRulesTest {
  import IOSchedulerRulesTest.out
  /**
   * The log buffer lives in the shared companion, so each test clears it first.
   */
  @Before def resetOut(): Unit = out.reset()

  @Test
  def testRestartCancelsPendingRun(): Unit = {
    val ec = TestContext()
    val output = mutable.ListBuffer[Int]()
    val scheduler = IOSchedulerTest.appenderScheduler(500.millis, 500.millis, 2, output)(ec)

    scheduler.restart.unsafeRunSync()
    scheduler.restart.unsafeRunSync()
    ec.tick(500.millis)

    // Only the second restart's run is left on the timer.
    assertEquals(List(0), output.toList)
  }

  @Test
  def testFailingTaskEndsLoopAndIsLogged(): Unit = {
    val ec = TestContext()
    var runs = 0
    val task = () => IO[Boolean] { runs += 1; throw new IllegalStateException("task broke") }
    val scheduler = IOScheduler.scheduleWithFixedDelay(0.millis, 0.millis, task, "failingTask")(ec.timer[IO])

    scheduler.restart.unsafeRunSync()
    ec.tick()

    assertEquals(1, runs)
    assertTrue(out.toString.contains("failingTask failed"))
    assertTrue(out.toString.contains("task broke"))
  }
}

/**
 * The companion attaches the log handler once, not once per test instance.
 */
object IOSchedulerRulesTest extends LoggingTest
