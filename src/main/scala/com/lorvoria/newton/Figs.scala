package com.lorvoria.newton

import com.typesafe.config.ConfigException

import scalaz._, Scalaz._

trait Figs {
  // Applicative error type accumulating config exceptions
  type Fig[+A] = ValidationNel[ConfigException, A]
  type Key = String

  /**
   * Implicit so that any Fig can call coalesceErrors, cata, unfig or option directly.
   */
  implicit def wrapFig[A](fig: Fig[A]): FigWrap[A] = FigWrap(fig)

  case class FigWrap[A](fig: Fig[A]) {
    /**
     * Exit the `Fig` applicative functor, joining fig errors full of config exceptions with a newline delimiter.
     */
    def coalesceErrors: String \/ A = {
      def toLines: NonEmptyList[ConfigException] => String =
        nel => nel.map(_.getMessage).intercalate("\n")
      // Every accumulated error reaches the Left. Two failures with messages "a" and "b" become
      // "a\nb", and a single failure keeps its message unchanged.
      fig.leftMap(toLines).disjunction
    }

    /**
     * Catamorphism for the `Fig` applicative functor.
     */
    def cata[B](handleErrors: String => B, success: A => B): B =
      coalesceErrors.fold(handleErrors, success)

    /**
     * Exit the `Fig` applicative functor.
     *
     * On failure, the newline-joined config error messages are passed to `handleErrors`.
     */
    def unfig(handleErrors: String => A): A =
      coalesceErrors.valueOr(handleErrors)

    /**
     * Exit the `Fig` applicative functor.
     *
     * Lossy, as the None case may be the result of one or more config errors.
     */
    def option: Option[A] = cata[Option[A]](_ => None, a => Some(a))
  }
}
