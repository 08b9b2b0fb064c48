/*
 * Exercises config loading end to end: each test sets system properties through withProps, may
 * write config files with write, runs the IO load, and inspects a These value. That value carries
 * errors on the left, the merged config on the right, or both at once. withProps restores the
 * properties and clears ConfigFactory's caches around each load, so one test's overrides don't
 * leak into the next. The tests cover precedence between property-named and developer files,
 * substitution after merging, error accumulation and printing, and the throwing variant.
 */
package com.lorvoria.newton

import java.io.File
import java.nio.file.Files
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Assume.assumeTrue
import org.junit.Test
import scalaz._

class LoadingTest {

  /** Runs `body` with the given system properties set, restoring them after. */
  private def withProps[A](props: (String, String)*)(body: => A): A = {
    // Saves each key's prior value first, with None for an unset key, so the finally block knows
    // whether to clear it or put the old value back.
    val old = props.map { case (key, _) => key -> Option(System.getProperty(key)) }
    props.foreach { case (key, value) => System.setProperty(key, value) }
    // ConfigFactory caches configs built from system properties, so without this the new overrides
    // would not be seen.
    ConfigFactory.invalidateCaches()
    try body
    finally {
      old.foreach { case (key, value) => value.fold(System.clearProperty(key))(System.setProperty(key, _)) }
      ConfigFactory.invalidateCaches()
    }
  }

  /** Writes `text` to `file` (a new temporary file by default), deleted when the JVM exits. */
  private def write(text: String, file: File = File.createTempFile("newton", ".conf")): File = {
    // mkdirs is true only when it created the directory, so only a directory made here is marked
    // for deletion. Deletion runs in reverse order of registration, so the file goes first and the
    // directory is then empty.
    if (file.getParentFile.mkdirs()) file.getParentFile.deleteOnExit()
    Files.write(file.toPath, text.getBytes("UTF-8"))
    file.deleteOnExit()
    file
  }

  private def load(suffix: Option[String], props: (String, String)*) =
    withProps(props: _*)(Newton.loadNewton(suffix).unsafePerformIO())

  /**
   * b holds the config whether the load also had errors or not.
   */
  private def name(loaded: NonEmptyList[ConfigLoadingError] \&/ Newton): Option[String] =
    loaded.b.flatMap(_.getString("example.name").toOption)

  @Test def loadsReferenceAndAnAbsentProductionFileAddsNoError(): Unit =
    // onlyThat is defined only when there were no errors, so this also checks that the absent
    // production file adds none.
    assertEquals(Some("newton example"), load(None).onlyThat.flatMap(_.getString("example.name").toOption))

  @Test def propertyOverridesRankUrlOverFileAndLorvoriaNamesOverPlainOnes(): Unit = {
    val urlFile = write("example.name = url")
    val file = write("example.name = file")
    // With both set, the url one wins; then lorvoria.config.file beats the plain config.file.
    assertEquals(Some("url"), name(load(None, "lorvoria.config.url" -> urlFile.toURI.toURL.toString, "lorvoria.config.file" -> file.getPath)))
    assertEquals(Some("file"), name(load(None, "lorvoria.config.file" -> file.getPath, "config.file" -> write("example.name = plain").getPath)))
  }

  @Test def developerConfigRanksBelowPropertiesAndPrivateOverCheckedIn(): Unit = {
    write("example { name = checked, port = 1, debug = true }", new File("config/newton-test.conf"))
    write("example.port = 2", new File("config/newton-test.private.conf"))
    write("example.port = 3", new File("config/newton-env.conf"))
    // Expected (property, 2, true): name comes from the property file, port 2 from the private
    // file over the checked-in 1, and debug only from the checked-in file.
    val loaded = load(Some("newton-test"), "lorvoria.environment" -> "newton-env", "lorvoria.config.file" -> write("example.name = property").getPath).onlyThat.get
    assertEquals(Some(("property", 2, true)), (for {
      n <- loaded.getString("example.name"); p <- loaded.getInt("example.port"); d <- loaded.getBoolean("example.debug")
    } yield (n, p, d)).toOption)
    // Without a suffix, the environment property picks newton-env.conf, so port is 3.
    assertEquals(Some(3), load(None, "lorvoria.environment" -> "newton-env").b.flatMap(_.getInt("example.port").toOption))
  }

  @Test def substitutionsResolveAfterMerging(): Unit = {
    // ${example.name} is defined only in the reference config, so this resolves only if
    // substitution runs after merging.
    val loaded = load(None, "lorvoria.config.file" -> write("example.greeting = \"hi \"${example.name}").getPath)
    assertEquals(Some("hi newton example"), loaded.onlyThat.flatMap(_.getString("example.greeting").toOption))
  }

  @Test def loadErrorsAccumulateBesideTheConfigAndPrettyPrint(): Unit = {
    val loaded = load(None, "lorvoria.config.url" -> "not a url", "lorvoria.config.file" -> "no/such.conf")
    // onlyBoth requires errors and a config together; the errors keep the url-then-file order.
    val errors = loaded.onlyBoth.get._1
    assertEquals(NonEmptyList(InvalidUrl("not a url", "no protocol: not a url"), FileNotFound(new File("no/such.conf"))), errors)
    assertEquals("There were errors loading the config:\nInvalid Url(not a url): no protocol: not a url\nFile Not Found(no/such.conf)",
      Newton.prettyPrintConfigErrors(errors))
    assertEquals(Some("newton example"), name(loaded))

    val broken = write("example {")
    val parseError = load(None, "lorvoria.config.file" -> broken.getPath).a.get.head
    assertEquals(ConfigFile(broken), parseError.asInstanceOf[ConfigParseError].source)
    assertTrue(Newton.prettyPrintConfigError(parseError).startsWith(s"Config failed to parse(ConfigFile($broken)): "))

    // With the production file broken too, no external config is left, yet the reference one stays.
    val production = new File("/opt/lorvoria/application.conf")
    // Skips the rest when the production file already exists or can't be written here.
    assumeTrue(!production.exists && util.Try(write("example {", production)).isSuccess)
    try {
      val both = load(None, "lorvoria.config.file" -> "no/such.conf")
      // Two errors: the missing property file and the unparsable production file.
      assertEquals(2, both.a.get.size)
      assertEquals(Some("newton example"), name(both))
    } finally production.delete()
  }

  @Test def loadNewtonOrThrowLogsAndThrowsEvenWithAConfig(): Unit = {
    var logged = ""
    val thrown = withProps("lorvoria.config.file" -> "no/such.conf") {
      // The first argument receives the logged message, captured here to compare with the thrown
      // one.
      try { Newton.loadNewtonOrThrow(logged = _).unsafePerformIO(); None }
      catch { case e: RuntimeException => Some(e.getMessage) }
    }
    assertEquals(Some("There were errors loading the config:\nFile Not Found(no/such.conf)"), thrown)
    assertEquals(thrown, Some(logged))
  }

  @Test def loadPathReadsANamedConfigOverReference(): Unit = {
    val newton = Newton.loadPath("named").unsafePerformIO()
    assertEquals(Some((42, "newton example")), (for {
      v <- newton.getInt("named.value"); n <- newton.getString("example.name")
    } yield (v, n)).toOption)
  }
}
