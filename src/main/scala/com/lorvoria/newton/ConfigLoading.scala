package com.lorvoria.newton

import scalaz.Scalaz._
import scalaz._
import java.net.{MalformedURLException, URL}
import java.io.File
import com.typesafe.config.{Config, ConfigFactory}
import scalaz.effect.IO

sealed trait ConfigLoadingError
sealed trait ConfigLoadingSource
final case class ConfigUrl(url: URL) extends ConfigLoadingSource
final case class ConfigFile(file: File) extends ConfigLoadingSource
case object ConfigReference extends ConfigLoadingSource
final case class InvalidUrl(url: String, msg: String) extends ConfigLoadingError
final case class FileNotFound(file: File) extends ConfigLoadingError
final case class ConfigParseError(source: ConfigLoadingSource, t: Throwable) extends ConfigLoadingError

/**
 * Configuration loading according to the Lorvoria configuration standard.
 * This standard relies on the [[https://github.com/typesafehub/config Typesafe Config library]].
 *
 * '''This should be the ''*only*'' object in your codebase where `ConfigFactory` is referenced and config is loaded.''' Its job is to return the config that the rest of your code should use.
 *
 * Very roughly, it works like this:
 *
 * Some properties are looked in for a config file/url.
 * In addition, a config file is looked for at a set location on disk.
 * These are used as overrides in production and development respectively.
 * The configs from these sources are merged if applicable.
 *
 * Regardless of these overrides, the reference config is loaded (exactly how the default `ConfigFactory` does this) from the classpath.
 * This is merged with any override above.
 *
 * The final config is resolved and returned.
 * If any errors are encountered, they are accumulated and returned along with the optional config.
 *
 * For a little more detail, see the documentation of `getConfig`.
 */
private[newton] object ConfigLoading {

  import ConfigFactory.{parseFile => loadFile, parseURL => loadURL, load}

  // helpers for getting things from properties
  private[newton] def getProperty(propName: String): Option[String] =
    Option(System.getProperty(propName))

  private[newton] def configUrlFromProperty(propValue: String): ConfigLoadingError \/ URL =
    // Only MalformedURLException is turned into InvalidUrl; anything else thrown here propagates.
    try{\/.right(new URL(propValue))}
    catch{case e: MalformedURLException => \/.left(InvalidUrl(propValue, e.getMessage))}

  private[newton] def configFileFromProperty(propValue: String): ConfigLoadingError \/ File = {
    val f = new File(propValue)
    // Only existence is checked, so a directory or unreadable path passes here and fails later at
    // parse time.
    if(f.exists) \/.right(f)
    else \/.left(FileNotFound(f))
  }

  private[newton] def parseConfigSources[A](propNames: IList[String], parse: String => ConfigLoadingError \/ A): Option[ConfigLoadingError \/ A] =
    // The first property name that is set wins, even if its value then fails to parse; later names
    // are not consulted. Unset names map to None, so with none set the result is None.
    Tag.unwrap(propNames.foldMap(pn => Tags.First(getProperty(pn).map(parse)))(optionFirst))

  private[newton] def propertiesUrl(): Option[ConfigLoadingError \/ URL] =
    parseConfigSources(IList("lorvoria.config.url", "config.url"), configUrlFromProperty)

  private[newton] def propertiesFile(): Option[ConfigLoadingError \/ File] =
    parseConfigSources(IList("lorvoria.config.file", "config.file"), configFileFromProperty)

  private def parseConfig[A](sourceCons: A => ConfigLoadingSource, parse: A => Config)(input: ConfigLoadingError \/ A): ConfigLoadingError \/ Config =
    // A left input passes through untouched; non-fatal parse exceptions become ConfigParseError
    // tagged with the source that failed.
    input.flatMap(a => \/.fromTryCatchNonFatal[Config](parse(a)).leftMap(t => ConfigParseError(sourceCons(a), t)))

  /**
   * This is the config referenced in system properties.
   */
  // the return type says it all - it's side-effecting - IO.
  private[newton] def propertiesConfig(): IO[NonEmptyList[ConfigLoadingError] \&/ (Option[Config] @@ Tags.First)] =
    IO({
      val urlRes = propertiesUrl().map(parseConfig(ConfigUrl.apply, loadURL)(_))
      val fileRes = propertiesFile().map(parseConfig(ConfigFile.apply, loadFile)(_))
      // Both the URL and file sources are parsed when both are set. Errors from each accumulate in
      // the NonEmptyList, while the First tag keeps the URL config over the file config. With
      // neither set, this yields That(First(None)).
      val errorsAndConfig = (urlRes.toIList ++ fileRes.toIList).foldMap1Opt(_.bimap(NonEmptyList(_), c => Tags.First(some(c))).toThese)
      // the first defined config wins
      errorsAndConfig.getOrElse(\&/.That(Tags.First(none[Config])))
    })

  private def optionalConfig(file: File): IO[ConfigLoadingError \/ Config] =
    IO(parseConfig(ConfigFile.apply, loadFile)(\/.right(file)))

  private def referenceConfig(): IO[ConfigLoadingError \/ Config] =
    IO(\/.fromTryCatchNonFatal(load()).leftMap(ConfigParseError(ConfigReference, _)))

  private def developerConfig(extraConfigSuffix: String): EitherT[IO, ConfigLoadingError, Config] = {
    val prefix = s"config/$extraConfigSuffix"

    // For a suffix "dev" this reads config/dev.conf and then config/dev.private.conf, relative to
    // the working directory.
    val checkIn = optionalConfig(new File(s"$prefix.conf"))

    // The private file overrides the checked-in one; if the first parse fails the second is never
    // attempted.
    new EitherT[IO, ConfigLoadingError, Config](checkIn).flatMap(dev =>
      new EitherT(optionalConfig(new File(s"$prefix.private.conf"))).map(devOver =>
        devOver.withFallback(dev)))
  }

  private def defaultConfig(extraConfigSuffix: Option[String]): EitherT[IO, ConfigLoadingError, Config] = {
    // An explicit suffix takes precedence over the lorvoria.environment property.
    val extra = extraConfigSuffix orElse getProperty("lorvoria.environment")
    // If reference config fails, the developer config is skipped entirely, since EitherT
    // short-circuits.
    new EitherT[IO, ConfigLoadingError, Config](referenceConfig()).flatMap(ref =>
      extra.traverseU(developerConfig _).map(_.fold(ref)(devOver =>
        devOver.withFallback(ref))))
  }

  /**
   * Config from properties and `filesystem:/opt/lorvoria/application.conf`, which are both used as overrides.
   */
  private[newton] def externalConfig(): IO[NonEmptyList[ConfigLoadingError] \&/ (Option[Config] @@ Tags.First)] =
    for {
      propsConf <- propertiesConfig()
      // In append, the properties config comes first, so it wins over this file under First;
      // errors from both accumulate.
      optConf <- optionalConfig(new File("/opt/lorvoria/application.conf"))
    } yield propsConf.append(optConf.bimap(NonEmptyList(_), c => Tags.First(some(c))).toThese)

  /** Combines the optional external config with the reference config error and any errors from the external sources */
  private def requireConfig(cOpt: Option[Config] @@ Tags.First, refError: ConfigLoadingError, extErrors: IList[ConfigLoadingError]):
  NonEmptyList[ConfigLoadingError] \&/ Config = {
    // The reference error always heads the list, ahead of any external errors.
    val errs = NonEmptyList(refError, extErrors.toList: _*)

    // A present config gives Both with the errors; otherwise only the errors survive as This.
    Tag.unwrap(cOpt).cata(\&/(errs, _), \&/.This(errs))
  }

  /**
   * Loads configuration according to the Lorvoria configuration standard.
   * This standard relies on the Typesafe Config library (https://github.com/typesafehub/config).
   *
   * '''This method should be the ''*only*''  in your codebase where `ConfigFactory` is referenced and config is loaded.''' Its job is to return the config that the rest of your code should use.
   *
   * Very roughly, it works like this:
   *
   * Some properties are looked in for a config file/url.
   * In addition, a config file is looked for at a set location on disk.
   * These are used as overrides in production and development respectively.
   * The configs from these sources are merged if applicable.
   *
   * Regardless of these overrides, the reference config is loaded (exactly how the default ConfigFactory does this) from the classpath.
   * This is merged with any override above.
   *
   * The final config is resolved and returned.
   * If any errors are encountered, they are accumulated and returned along with the optional config.
   *
   * ''The following steps are taken, in decreasing order of precedence''
   *
   * - If the `lorvoria.config.url` or `config.url` system property is set, that URL is loaded.
   *
   * - If it's not set, then if the `lorvoria.config.file` or `config.file` system property is set, that file is loaded.
   *
   * - If neither of those properties are set, then `/opt/lorvoria/application.conf` is loaded. (with no errors if it's not present)
   *
   * - Then `config/$extraConfigSuffix.conf` is loaded, if it exists
   *
   * - Then `config/$extraConfigSuffix.private.conf` is loaded, if it exists
   *
   * - ''If `extraConfigSuffix` is not passed in,'' then we try using the value of the `lorvoria.environment` system property instead.
   *
   * - Next, reference.conf is loaded.  This is where ConfigFactory looks for config and is how the standard says configuration defaults should be specified.
   * The reference files are merged across the classpath.
   *
   * - The values from reference.conf are substituted into the config loaded in the preceding steps, following the standard rules for HOCON files.
   *
   * - Any errors are accumulated and reported.
   *
   * - The config is returned, along with any accumulated errors, if any of the above steps failed.
   *
   * If any errors are encountered, they are accumulated.
   * The final HOCON object will be returned, along with a NEL of errors if anything went wrong.
   * No config is returned only if reference.conf could not be loaded and no external config was found.
   */
  def getConfig(extraConfigSuffix: Option[String]): IO[NonEmptyList[ConfigLoadingError] \&/ Config] =
    for {
      extConfs <- externalConfig()
      defs <- defaultConfig(extraConfigSuffix).run
    } yield {
      type LoadingErrors[A] = NonEmptyList[ConfigLoadingError] \&/ A

      val unresolved: LoadingErrors[Config] =
        // When defaults fail, any external config is returned without a base; when they succeed,
        // external config overrides it, and external errors alone still keep the base beside them.
        defs.fold(
          err => extConfs.fold(
            errs => \&/.This(err <:: errs),
            cOpt => requireConfig(cOpt, err, IList()),
            (errs, cOpt) => requireConfig(cOpt, err, errs.toIList)
          ),
          base => {
            extConfs.append(\&/.That(Tags.First(none[Config]))).map {
              cOpt => Tag.unwrap(cOpt).fold(base)(_.withFallback(base))
            }
          }
        )

      // Resolving only after merging lets substitutions in overrides refer to values from
      // reference and developer config.
      unresolved.map(_.resolve)
    }

}
