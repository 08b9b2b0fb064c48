package com.lorvoria.newton.example

import com.lorvoria.newton.Newton
import com.lorvoria.newton.Newton._
import scalaz._, Scalaz._

/**
 * A caller of newton: loads config by the Lorvoria standard, the optional first argument being the
 * environment suffix, then reads a few typed keys together.
 */
object Example {
  def main(args: Array[String]): Unit = {
    val newton = Newton.loadNewtonOrThrow(System.err.println, args.headOption).unsafePerformIO()
    val settings: Fig[(String, Int, Boolean)] =
      (newton.getString("example.name") |@| newton.getInt("example.port") |@| newton.getBoolean("example.debug"))((_, _, _))
    println(settings.cata(errors => s"Config errors:\n$errors", { case (name, port, debug) =>
      s"name = $name, port = $port, debug = $debug" }))
  }
}
