/*
 * Checks Newton's typed reads on a config parsed from one inline string, which holds a key for
 * each read type plus a null, an empty list, an object and an object list. Reads return Fig values
 * that combine with scalaz |@|, so failures accumulate rather than stopping at the first. The
 * tests cover that accumulation, Option reads, prefix reads, and the helpers that turn a Fig into
 * a message, fold or Option.
 */
package com.lorvoria.newton

import com.lorvoria.newton.Newton._
import com.typesafe.config.{ConfigException, ConfigFactory}
import org.junit.Assert._
import org.junit.Test
import scalaz._, Scalaz._

class NewtonTest {
  private val newton = Newton(ConfigFactory.parseString(
    "b = true, s = x, i = 1, l = 2, d = 1.5, nul = null, list = [a, b], empty = [], obj { k = v }, objs = [{k = 1}, {k = 2}]"))

  /**
   * Swapping puts the errors on the right; gives the first error's message, or "" on success.
   */
  private def message[A](fig: Fig[A]): String = fig.swap.map(_.head.getMessage).getOrElse("")

  @Test def typedReadsCombineApplicatively(): Unit = {
    val read = (newton.getBoolean("b") |@| newton.getString("s") |@| newton.getInt("i") |@| newton.getLong("l") |@|
      newton.getDouble("d") |@| newton.getStringNel("list") |@| newton.getStringList("list") |@|
      newton.getObject("obj").flatMap(_.getString("k")) |@| newton.getObjectList("objs").flatMap(_.traverseU(_.getInt("k"))) |@|
      newton.withPrefix("obj", _.getString("k")))((_, _, _, _, _, _, _, _, _, _))
    assertEquals(Some((true, "x", 1, 2L, 1.5, NonEmptyList("a", "b"), IList("a", "b"), "v", IList(1, 2), "v")), read.option)
  }

  @Test def optionReadsGiveNoneForMissingOrNullAndFailForWrongType(): Unit = {
    // Both a missing key and a null value give None.
    val read = (newton.getStringOption("s") |@| newton.getIntOption("missing") |@| newton.getLongOption("nul"))((_, _, _))
    assertEquals(Some((Some("x"), None, None)), read.option)
    // A present value of the wrong type still fails, with WrongType.
    assertTrue(newton.getDoubleOption("s").swap.exists(_.head.isInstanceOf[ConfigException.WrongType]))
  }

  @Test def emptyNelAndMissingPrefixFailOnce(): Unit = {
    assertTrue(message(newton.getStringNel("empty")).contains("List was empty"))
    var called = false
    // A missing prefix yields exactly one error, and the function is never called.
    val prefixed = newton.withPrefix("missing", n => { called = true; n.getString("k") })
    assertEquals(1, prefixed.swap.map(_.size).getOrElse(0))
    assertFalse(called)
  }

  @Test def failuresAccumulateIntoNewlineJoinedMessages(): Unit = {
    val fig = (newton.getInt("s") |@| newton.getString("missing"))((_, _))
    // Expected text is each failing read's message, in applicative order, joined by a newline.
    val expected = message(newton.getInt("s")) + "\n" + message(newton.getString("missing"))
    assertEquals(-\/(expected), fig.coalesceErrors)
    assertEquals(expected, fig.cata(identity, _ => "ok"))
    assertEquals((0, expected), fig.unfig(errors => (0, errors)))
    assertEquals(None, fig.option)
  }

  @Test def infoRendersNameVersionAndApi(): Unit =
    assertEquals("Service: newton -- 5.1.1 -- API Version: 5", Info.toString)
}
