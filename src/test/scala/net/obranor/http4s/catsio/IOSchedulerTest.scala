/*
 * Tests a fixed-delay IO scheduler on a cats-effect TestContext, whose virtual clock moves only
 * when tick is called, so timing checks are deterministic. Each test builds a scheduler with
 * appenderScheduler. Its task appends a running counter to the output buffer and keeps the
 * schedule going until the counter reaches a limit. Running restart starts the schedule, tick runs
 * whatever is due, and the assertions check output and the log text in out.
 */
package net.obranor.http4s.catsio

import cats.effect.IO
import cats.effect.laws.util.TestContext
import net.obranor.util.ShouldMatchersForJUnit
import org.junit._
import org.junit.Assert.assertEquals

import scala.collection.mutable
import scala.concurrent.duration.FiniteDuration

class IOSchedulerTest extends ShouldMatchersForJUnit {
  import IOSchedulerTest._
  /**
   * JUnit creates a new instance for each test method, so every test starts with an empty buffer.
   */
  val output: mutable.ListBuffer[Int] = mutable.ListBuffer[Int]()
  /**
   * out is a member of the companion object and is shared by all tests, so each test clears it to
   * see only its own log lines.
   */
  @Before def resetOut(): Unit = out.reset()

  /**
   * Limit 1 means a single run: the first call appends 0, sets the counter to 1 and returns 1 < 1,
   * which is false.
   */
  def noDelaySchedulerOnce: TestContext => IOScheduler = appenderScheduler(noDelay, noDelay, 1, output,"noDelaySchedulerOnce")
  def noDelaySchedulerMany: TestContext => IOScheduler = appenderScheduler(noDelay, noDelay, 100, output,"noDelaySchedulerMany")

  def shortDelaySchedulerOnce: TestContext => IOScheduler = appenderScheduler(shortDelay, noDelay, 1, output,"shortDelaySchedulerOnce")

  def longDelaySchedulerOnce: TestContext => IOScheduler = appenderScheduler(longDelay, noDelay, 1, output,"longDelaySchedulerOnce")

  def schedulerShortInterval: TestContext => IOScheduler = appenderScheduler(noDelay, shortDelay, 100, output,"schedulerShortInterval")

  def schedulerDelayAndInterval: TestContext => IOScheduler = appenderScheduler(shortDelay, shortDelay, 2, output,"schedulerDelayAndInterval")

  /**
   * One million zero-delay iterations; testStackSafety expects all of them to finish within one
   * tick.
   */
  def stackBlowingTask:TestContext => IOScheduler = appenderScheduler(noDelay, noDelay, 1000000, output, "stackBlowingTask")

  @Test
  def testNoDelayOnce(): Unit = testAsync{ ec: TestContext =>
    val scheduler = noDelaySchedulerOnce(ec)

    assertEquals(0, output.length)

    // Running restart only starts the schedule; nothing is appended until the context is ticked,
    // even with zero delay.
    scheduler.restart.unsafeRunSync

    assertEquals(0, output.length)

    // tick() with no argument runs queued work without moving the clock, which is enough for a
    // zero initial delay.
    ec.tick()

    assertEquals(1, output.length)

    ec.tick() //just to be sure

    assertEquals(1, output.length)
  }

  @Test
  def testNoDelayScheduleMany(): Unit = testAsync{ ec: TestContext =>
    val scheduler = noDelaySchedulerMany(ec)

    scheduler.restart.unsafeRunSync

    assertEquals(0, output.length)

    // All 100 zero-interval runs complete within this one tick.
    ec.tick(noDelay)

    assertEquals(100, output.length)
  }

  @Test
  def testShortDelayOnce(): Unit = testAsync{ ec =>
    val scheduler = shortDelaySchedulerOnce(ec)
    scheduler.restart.unsafeRunSync
    ec.tick(noDelay)

    assertEquals(0, output.length)

    // The clock reaches 500 ms, equal to the initial delay, so the single run fires.
    ec.tick(shortDelay)

    assertEquals(1, output.length)

    ec.tick() //just to be sure

    assertEquals(1, output.length)
  }

  @Test
  def testLongDelayOnce(): Unit = testAsync{ ec =>
    val scheduler = longDelaySchedulerOnce(ec)
    scheduler.restart.unsafeRunSync

    ec.tick(noDelay)
    assertEquals(0, output.length)

    ec.tick(shortDelay)
    assertEquals(0, output.length)

    // The total elapsed time is now 3.5 s, past the 3 s delay.
    ec.tick(longDelay)
    assertEquals(1, output.length)
  }

  @Test
  def testShortInterval():Unit = testAsync{ ec =>
    val scheduler = schedulerShortInterval(ec)
    scheduler.restart.unsafeRunSync

    ec.tick(noDelay)
    assertEquals(1, output.length)

    ec.tick(noDelay)
    assertEquals(1, output.length)

    // The second run needs the 500 ms interval to pass after the first run at time 0.
    ec.tick(shortDelay)
    assertEquals(2, output.length)
  }

  @Test
  def testDelayAndInterval():Unit = testAsync{ ec =>
    val scheduler = schedulerDelayAndInterval(ec)
    scheduler.restart.unsafeRunSync

    assertEquals(0, output.length)

    ec.tick(noDelay)
    assertEquals(0, output.length)

    //Delay over
    ec.tick(shortDelay)
    assertEquals(1, output.length)

    //Interval starts
    assertEquals(1, output.length)

    ec.tick(noDelay)
    assertEquals(1, output.length)

    ec.tick(shortDelay)
    assertEquals(2, output.length)
  }

  @Test
  def testStackSafety():Unit = testAsync { ec =>
    val scheduler = stackBlowingTask(ec)

    assertEquals(0, output.length)

    scheduler.restart.unsafeRunSync

    assertEquals(0, output.length)

    ec.tick()
    assertEquals(1000000, output.length)
  }

  @Test
  def testLoggedMessages():Unit = testAsync{ ec =>
    val scheduler = schedulerDelayAndInterval(ec)

    assertEquals("", out.toString())

    // restart only builds an IO; without unsafeRunSync nothing runs, so nothing is logged.
    scheduler.restart

    assertEquals("", out.toString())

    scheduler.restart.unsafeRunSync

    assertEquals(true, out.toString().contains("Started schedulerDelayAndInterval"))

    assertEquals(0, output.length)

    // The first run returns 1 < 2, so the loop continues and has not logged its end yet.
    ec.tick(shortDelay)

    //check that message "End of taskName.pollUntilStop" happens on every other tick
    assertEquals(false, out.toString().contains("End of schedulerDelayAndInterval.pollUntilStop()"))

    assertEquals(1, output.length)

    // The second run appends 1 and returns 2 < 2, which is false, ending the loop and logging the
    // end message.
    ec.tick(shortDelay)

    assertEquals(true, out.toString().contains("End of schedulerDelayAndInterval.pollUntilStop()"))

    assertEquals(2, output.length)
  }

  @Test
  def testStop():Unit = testAsync{ ec =>
    val scheduler = schedulerDelayAndInterval(ec)

    scheduler.restart.unsafeRunSync

    ec.tick(shortDelay)

    assertEquals(List(0), output.toList)

    scheduler.stop.unsafeRunSync()

    assertEquals(List(0), output.toList)

    assertEquals(true, out.toString.contains("Stopping schedulerDelayAndInterval"))

    assertEquals(true, out.toString.contains("Stopped schedulerDelayAndInterval"))
  }

  @Test
  def testRestart():Unit = testAsync{ ec =>
    val scheduler = schedulerDelayAndInterval(ec)

    scheduler.restart.unsafeRunSync

    ec.tick(shortDelay)

    assertEquals(List(0), output.toList)

    ec.tick(shortDelay)

    assertEquals(List(0,1), output.toList)

    // The same task closure is reused, so the counter resumes at 2 instead of 0, and this run ends
    // the loop again.
    scheduler.restart.unsafeRunSync

    ec.tick(shortDelay)

    assertEquals(List(0,1,2), output.toList)

    // Splitting on newlines counts log lines: two starts and two loop ends, one for each restart.
    assertEquals(2, out.toString.split("\n").count(_.contains("Started schedulerDelayAndInterval")))
    assertEquals(2, out.toString.split("\n").count(_.contains("End of schedulerDelayAndInterval.pollUntilStop()")))
  }
}

object IOSchedulerTest extends LoggingTest {
  private val noDelay: FiniteDuration = FiniteDuration(0, "milliseconds")
  private val shortDelay: FiniteDuration = FiniteDuration(500, "milliseconds")
  private val longDelay: FiniteDuration = FiniteDuration(3, "seconds")

  /**
   * The counter elem is shared by every task built from one appendTask call. Each call appends
   * elem, increments it and returns whether it is still below limit. A limit of 0 or less still
   * appends once.
   */
  def appendTask(limit: Int): mutable.ListBuffer[Int] => () => IO[Boolean] = {
    var elem = 0
    //Appending elements instead of incrementing a count makes it easier to distinguish between a task that's run twice and two tasks that run once
    l =>
      () =>
        IO {
          l += elem
          elem = elem + 1
          elem < limit
        }
  }

  /**
    * Provides a new TestContext to each test
    */
  def testAsync(f: TestContext => Unit): Unit = {
    // A fresh context keeps virtual time and pending work from leaking between tests.
    f(TestContext())
  }

  /**
    * An IOScheduler that appends integers to output at each iteration.
    * Starts at 0 and stops after reaching limit.
    */
  def appenderScheduler(
                            initialDelay: FiniteDuration,
                            interval: FiniteDuration,
                            limit: Int,
                            output: mutable.ListBuffer[Int],
                            name: String = "IOSchedulerTest"
                          ): TestContext => IOScheduler = {
    // appendTask runs inside this lambda, so each scheduler gets its own counter. The timer comes
    // from the context, so the delays follow its virtual clock.
    ec: TestContext =>
      IOScheduler.scheduleWithFixedDelay(initialDelay, interval, appendTask(limit)(output), name)(ec.timer[IO])
  }
}
