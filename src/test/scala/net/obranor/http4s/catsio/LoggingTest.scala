package net.obranor.http4s.catsio

import java.io.ByteArrayOutputStream
import java.util.logging.{LogRecord, Logger, SimpleFormatter, StreamHandler}

/**
 * Collects in out each line that IOScheduler logs, as it is logged.
 */
trait LoggingTest {
  val out: ByteArrayOutputStream = new ByteArrayOutputStream()

  private val logger = Logger.getLogger(classOf[IOScheduler].getName)

  logger.addHandler(new StreamHandler(out, new SimpleFormatter) {
    override def publish(record: LogRecord): Unit = {
      super.publish(record)
      flush()
    }
  })
}
