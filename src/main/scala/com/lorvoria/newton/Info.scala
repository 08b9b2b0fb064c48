package com.lorvoria.newton

/**
 * Project meta information
 *
 */
object Info {
  val version = "5.1.1"
  val name = "newton"

  /**
   * The API version this project implements.
   */
  val apiVersion = "5"

  /**
   * Renders as "Service: newton -- 5.1.1 -- API Version: 5".
   */
  override def toString = s"Service: $name -- $version -- API Version: $apiVersion"
}
