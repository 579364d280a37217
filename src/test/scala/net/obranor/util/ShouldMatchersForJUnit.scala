/*
 * Combines ScalaTest should-matchers with JUnit-style assertions for JUnit test classes.
 */
package net.obranor.util

import org.scalatest.Matchers
import org.scalatestplus.junit.AssertionsForJUnit

trait ShouldMatchersForJUnit extends Matchers with AssertionsForJUnit
