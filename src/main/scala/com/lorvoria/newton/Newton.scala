/*
 * Wraps a Typesafe Config in typed readers that return a Fig instead of throwing, so that a
 * ConfigException becomes a failure in a non-empty list. Each reader is a Config getter lifted
 * through promote or promoteOption. List readers convert Java lists to IList. Object readers
 * rewrap sub-configs as Newton, so lookups can nest. The companion loads a Newton in IO through
 * ConfigLoading, and loadNewtonOrThrow treats any reported loading error as fatal.
 */
package com.lorvoria.newton

import com.typesafe.config.ConfigException.Missing
import com.typesafe.config.{ConfigException, ConfigFactory}
import java.{util => ju}
import scalaz._, Scalaz._, effect._

import scala.collection.JavaConversions._

import com.typesafe.config.{Config => TsConfig}

final case class Newton(config: TsConfig) {
  import Newton._
  import Validation.FlatMap._

  /**
   * The getter is passed by name into trying, so it runs inside the try; only ConfigException is
   * caught, and other exceptions propagate.
   */
  private def promote[A](method: (TsConfig, String) => A): String => Fig[A] =
    str => trying(method(config, str))

  /**
   * A missing key becomes a successful None, while a present value of the wrong type still fails.
   */
  private def promoteOption[A](method: (TsConfig, String) => A): String => Fig[Option[A]] =
    str => tryingOption(method(config, str))

  private def promoteIList[A](method: (TsConfig, String) => IList[A]): String => Fig[IList[A]] =
    promote(method)
      
  private def promoteJuList[A](method: (TsConfig, String) => ju.List[A]): String => Fig[IList[A]] =
    promoteIList((c, s) => juToI(method(c, s)))
      
  private def juToI[A]: ju.List[A] => IList[A] = x => IList.fromList(x.toList)
  
  val getBoolean: Key => Fig[Boolean] = promote(_ getBoolean _)
  val getString: Key => Fig[String] = promote(_ getString _)
  val getInt: Key => Fig[Int] = promote(_ getInt _)
  val getLong: Key => Fig[Long] = promote(_ getLong _)
  val getDouble: Key => Fig[Double] = promote(_ getDouble _)
  val getStringOption: Key => Fig[Option[String]] = promoteOption(_ getString _)
  /**
   * With "hosts" = [] the result fails with BadValue naming the key, and with ["a"] it succeeds as
   * a one-element NonEmptyList; flatMap comes from the Validation.FlatMap import and stops at the
   * first failure.
   */
  val getStringNel: Key => Fig[NonEmptyList[String]] = key => getStringList(key) flatMap (list => list.toNel.cata(_.successNel, (new ConfigException.BadValue(key, "List was empty")).failureNel))
  val getIntOption: Key => Fig[Option[Int]] = promoteOption(_ getInt _)
  val getLongOption: Key => Fig[Option[Long]] = promoteOption(_ getLong _)
  val getDoubleOption: Key => Fig[Option[Double]] = promoteOption(_ getDouble _)
  /**
   * Keys read from the returned Newton are relative to this sub-object.
   */
  val getObject: Key => Fig[Newton] = promote((c, key) => Newton(c.getObject(key).toConfig))

  val getStringList: Key => Fig[IList[String]] = promoteJuList(_ getStringList _)

  val getObjectList: Key => Fig[IList[Newton]] = promoteIList((c, key) =>
    IList.fromList(c.getObjectList(key).toList).map(co => Newton(co.toConfig)))

  /**
   * If the prefix object cannot be read, f is never called; the chaining goes through a
   * disjunction.
   */
  def withPrefix[A](prefix: String, f: Newton => Fig[A]): Validation[NonEmptyList[ConfigException], A] =
    getObject(prefix).disjunctioned(_.flatMap(n => f(n).disjunction)) 

}

object Newton extends Figs {
  def loadNewton(extraConfigSuffix: Option[String] = None): IO[NonEmptyList[ConfigLoadingError] \&/ Newton] =
    ConfigLoading.getConfig(extraConfigSuffix).map(_.map(Newton(_)))
  
  /**
   * The Both case, a config returned alongside errors, still dies, so a config with partial errors
   * is never used.
   */
  def loadNewtonOrThrow(log: String => Unit, extraConfigSuffix: Option[String] = None): IO[Newton] = {
    Newton.loadNewton(extraConfigSuffix).map(_.fold(
      errs => logAndDie(log, errs),
      newton => newton,
      (errs, newton) => logAndDie(log, errs)
    ))
  }

  /**
   * Returns Nothing so it fits any fold branch; the message is logged before sys.error throws it.
   */
  private def logAndDie(log: String => Unit, errs: NonEmptyList[ConfigLoadingError]): Nothing = {
    val msg = prettyPrintConfigErrors(errs)
    log(msg)
    sys.error(msg)
  }

  def prettyPrintConfigErrors(errs: NonEmptyList[ConfigLoadingError]): String = {
    "There were errors loading the config:\n" + errs.map(prettyPrintConfigError).intercalate("\n")
  }

  def prettyPrintConfigError(err: ConfigLoadingError): String = err match {
    case InvalidUrl(url, msg) => s"Invalid Url($url): ${msg}"
    case FileNotFound(path) => s"File Not Found($path)"
    case ConfigParseError(source, t) => s"Config failed to parse($source): ${t.getMessage}"
  }

  /**
   * Skips ConfigLoading, so a failure here is thrown when the IO runs instead of being returned as
   * an error value.
   */
  def loadPath(path: String): IO[Newton] = {
    IO(Newton(ConfigFactory.load(path)))
  }

  private[newton] def trying[A](f: => A): Fig[A] = {
    try f.successNel catch {
      case t: ConfigException => t.failureNel
    }
  }

  private[newton] def tryingOption[A](f: => A): Fig[Option[A]] = {
    try {
      Some(f).successNel
    } catch {
      // Missing must be matched before ConfigException because it is a subclass of it.
      case t: Missing => None.successNel
      case t: ConfigException => t.failureNel
    }
  }
}
