/*
 * Command-line installer that builds a standalone REST server directory. It copies the bundled
 * jars from ./lib and checks the DSLS, bootstrap (MATRIX-R), studio and optional TNS paths. It
 * then reads the ENOVIA version by running mql, copies the matching ENOVIA jars, and writes
 * config/server-config.xml plus a server.bat or server.sh start script. main maps KEY=VALUE
 * arguments onto constructor slots through the ARGS table, then calls deploy. Order matters in
 * deploy: deployDMP fills matrixHome, galaxyHomeBin, galaxyHomeLib and enoviaServerVersion, which
 * the config and script writers read, and the script classpath lists the jars already copied.
 */
package com.dalvaza.enovia.api.rest.server.installer;

import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.helper.EnoviaVersions;
import com.dalvaza.enovia.api.rest.server.ServerRunner;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfig;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfigurationHelper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.ENOVIAVersion;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public class StandaloneServerInstaller {

  /**
   * Maximum heap flag written into the java command of both start scripts.
   */
  private static final String XMX = "-Xmx1024m";

  private final String serverInstallDir;
  private final int serverPort;
  private final String logDir;
  private final String logLevel;
  private final boolean log2Console;
  private final String studioInstallDirPath;
  private final String bootStrapFilePath;
  private final String dslsConfigFilePath;
  private final String tnsAdmin;

  /**
   * Each failed check appends a message here instead of throwing; a non-empty list at the end of
   * deploy means cleanup and exit.
   */
  private final List<String> configErrors;

  /**
   * Assigned at the start of deploy, after installer logging is configured, so the private steps
   * must only run from deploy.
   */
  private LoggerWrapper logger;
  /**
   * Set by deployDMP only when the version query succeeds; while null, the config gets no
   * enovia-version tag and the Linux script no memory flag.
   */
  private EnoviaServerVersion enoviaServerVersion;

  /**
   * These three stay null unless deployDMP validates the matching paths; generateStartScripts
   * tests them before writing anything.
   */
  private File matrixHome;
  private File galaxyHomeBin;
  private File galaxyHomeLib;

  public StandaloneServerInstaller(String serverInstallDir, int serverPort, String logDir, String logLevel, boolean log2Console, String studioInstallDirPath, String bootStrapFilePath, String dslsConfigFilePath, String tnsAdmin) {
    this.configErrors = Lists.newArrayList();
    this.serverInstallDir = serverInstallDir;
    this.serverPort = serverPort;
    this.logDir = logDir;
    this.logLevel = logLevel;
    this.log2Console = log2Console;
    this.studioInstallDirPath = studioInstallDirPath;
    this.bootStrapFilePath = bootStrapFilePath;
    this.dslsConfigFilePath = dslsConfigFilePath;
    this.tnsAdmin = tnsAdmin;
  }

  /**
   * Errors are collected in configErrors rather than thrown, so one run reports every setup
   * problem. At the end, any error deletes the install dir if this run created it, and exits with
   * status -1.
   */
  public void deploy() throws Exception {
    // Installer logging is configured first and writes installer.log in the current working
    // directory at INFO level.
    new LogConfigurationHelper(new LogConfig("INFO", ".", "installer.log", true)).configure();
    this.logger = LoggerWrapper.getLogger(StandaloneServerInstaller.class);
    // Création du dossier d'install
    File serverInstallDirFile = new File(serverInstallDir);
    // An existing directory is recorded as an error but deploy carries on, so every other problem
    // is still listed.
    if(serverInstallDirFile.exists()){
      this.logger.error("Server install dir '"+serverInstallDir+"' already exists, please specify a non existing directory");
      configErrors.add("Server install dir '"+serverInstallDir+"' already exists, please specify a non existing directory");
    }
    boolean serverInstallDirCreated = false;
    try {
      // mkdirs returns false for an existing directory, so serverInstallDirCreated stays false and
      // that directory is never deleted at the end. Only thrown errors are recorded here.
      serverInstallDirCreated = serverInstallDirFile.mkdirs();
    }catch (Throwable e) {
      this.logger.error("Failed to create server install dir '"+serverInstallDir+"'", e);
      configErrors.add("Failed to create server install dir '"+serverInstallDir+"'");
    }

    // The config folder must exist before server-config.xml is written into it.
    File configDir = new File(serverInstallDirFile, "config");
    configDir.mkdir();

    this.logger.info("Deploying libs");
    // Bundled jars go to installDir/lib before deployDMP adds the ENOVIA jars there, and both sets
    // end up on the script classpath.
    copyLibs(serverInstallDirFile);
    this.logger.info("Libs deployed successfully");

    // The boolean result is ignored; each failure has already been added to configErrors.
    deployDMP(serverInstallDirFile);

    File serverConfigFile = new File(configDir, "server-config.xml");
    // Runs after deployDMP so the detected version can go into the config. An unsupported log
    // level throws here and ends deploy before the error summary, leaving the directory in place.
    writeToFile(serverConfigFile, getServerConfigFile(serverInstallDirFile));
    this.logger.info("Server config written to file '{}'", serverConfigFile);

    // Création des scripts de lancement du server
    this.logger.info("Generating server start script");
    // Needs the fields set by deployDMP and the jars already copied into installDir/lib.
    generateStartScripts(serverInstallDirFile);

    if(CollectionUtils.isNotEmpty(configErrors)) {
      this.logger.error("You have configuration setup errors");
      for (String configError : configErrors) {
        this.logger.error("   - {}", configError);
      }
      // Only a directory made by this run is removed, so an existing user directory is never
      // deleted.
      if (serverInstallDirCreated) {
        FileUtils.deleteQuietly(serverInstallDirFile);
      }
      System.exit(-1);
      return;
    } else {
      this.logger.info("Server successfully installed");
    }
  }

  /**
   * Copies every .jar found recursively under ./lib (relative to the working directory) into
   * installDir/lib, keeping only the file name. Jars with the same name in different subfolders
   * overwrite each other, because copyFile replaces the target. A missing ./lib is recorded and
   * nothing is copied.
   */
  private void copyLibs(File serverInstallDirFile) throws Exception {
    File source = new File("lib");
    File target = new File(serverInstallDirFile, "installDir" + File.separator + "lib");
    if(!source.exists()) {
      configErrors.add("You must run installer in the directory into which installer has been unzipped");
      logger.error("You must run installer in the directory into which installer has been unzipped");
      return;
    }
    if(!target.exists()) {
      target.mkdirs();
    }
    Collection<File> jars = FileUtils.listFiles(source, new String[]{"jar"}, true);
    for (File file : jars) {
      File targetFile = new File(target, file.getName());
      logger.info("Copying lib '{}' to '{}'", file.getName(), targetFile);

      FileUtils.copyFile(file, targetFile);
    }
  }

  /**
   * Validates the external inputs and, when the studio directory is usable, detects the ENOVIA
   * version and copies its jars. Each check records its own message so all problems surface in one
   * run; the return value is false after most failures.
   */
  private boolean deployDMP(File serverInstallDirFile) {
    // Presence of dslicence
    this.logger.info("Deploying DMP configuration");
    boolean success = true;
    // Presence of bootstrap
    boolean bootstrapFileOk = false;

    // An empty path and a path that does not exist both count as a missing DSLS file.
    if (StringUtils.isEmpty(dslsConfigFilePath) || !new File(this.dslsConfigFilePath).exists()) {
      this.configErrors.add("DSLS file '"+dslsConfigFilePath+"' does not exist");
      this.logger.error("DSLS file '"+dslsConfigFilePath+"' does not exist");
      success = false;
    }

    File studioInstallDir;
    if (StringUtils.isEmpty(studioInstallDirPath)) {
      studioInstallDir = new File(studioInstallDirPath);
    } else {
      studioInstallDir = new File(studioInstallDirPath);
    }

    if(!studioInstallDir.exists()) {
      success = false;
      this.logger.error("Your variable studio install dir is a directory that does not exist", studioInstallDirPath);
      this.configErrors.add("Your variable GALAXYHOME='"+this.studioInstallDirPath+"' is a directory that does not exist");
    }

    // Without an explicit bootstrap path, MATRIX-R is looked for directly in the studio dir and
    // matrixHome becomes that dir. Otherwise matrixHome is the file's parent; for example,
    // /opt/app/MATRIX-R gives /opt/app.
    if(StringUtils.isEmpty(this.bootStrapFilePath)){
      File bootstrapFile = new File(studioInstallDir, "MATRIX-R");
      bootstrapFileOk = bootstrapFile.exists();
      if(!bootstrapFileOk){
        this.configErrors.add("Missing bootstrap file (MATRIX-R) file '"+bootstrapFile+"' does not exist");
        this.logger.error("Missing bootstrap file (MATRIX-R) file '"+bootstrapFile+"' does not exist");
      }else{
        this.logger.info("Using bootstrap file (MATRIX-R) '{}'", bootstrapFile);
        this.matrixHome = studioInstallDir;
      }
    }else{
      File bootstrapFile = new File(this.bootStrapFilePath);
      if(!bootstrapFile.exists()){
        success = false;
        this.logger.error("MATRIX-R file '{}' does not exist", bootstrapFile);
        this.configErrors.add("MATRIX-R file '"+bootstrapFile+"' does not exist");
      }else {
        bootstrapFileOk = true;
        this.matrixHome = bootstrapFile.getParentFile();
      }
    }

    // TNS is optional. When given, it must be an existing dir holding tnsnames.ora; the value is
    // only echoed into the start script as TNS_ADMIN.
    if(StringUtils.isNotEmpty(tnsAdmin)) {
      File tnsDir = new File(tnsAdmin);
      if(!tnsDir.exists()) {
        this.configErrors.add("You have specified a tns admin dir '"+tnsAdmin+"' that does not exist");
        this.logger.error("You have specified a tns admin dir '"+tnsAdmin+"' that does not exist");
      }else {
        File tnsFile = new File(tnsDir, "tnsnames.ora");
        if(!tnsFile.exists()) {
          this.configErrors.add("You have specified a tns admin dir '"+tnsAdmin+"' that does not contain a file named tnsnames.ora");
          this.logger.error("You have specified a tns admin dir '"+tnsAdmin+"' that does not contain a file named tnsnames.ora");
        }
      }
    }

    // Native layout depends on the OS. Windows uses win_b64/code/bin and code/lib with mql.exe in
    // bin; Linux uses linux_a64 but finds mql at scripts/mql under the studio root. Any other OS
    // returns at once and skips the remaining checks.
    if (studioInstallDir.exists()) {
      File galaxyHome;
      File galaxyHomeLibDir;
      File docsDir;
      File mqlFile;
      if (SystemUtils.IS_OS_WINDOWS) {
        galaxyHome = new File(studioInstallDir, "win_b64" + File.separator + "code" + File.separator + "bin");
        galaxyHomeLibDir = new File(studioInstallDir, "win_b64" + File.separator + "code" + File.separator + "lib");
        docsDir = new File(studioInstallDir, "win_b64" + File.separator + "docs" + File.separator + "javaserver");
        mqlFile = new File(galaxyHome, "mql.exe");
      } else  if (SystemUtils.IS_OS_LINUX) {
        galaxyHome = new File(studioInstallDir, "linux_a64" + File.separator + "code" + File.separator + "bin");
        galaxyHomeLibDir = new File(studioInstallDir, "linux_a64" + File.separator + "code" + File.separator + "lib");
        docsDir = new File(studioInstallDir, "linux_a64" + File.separator + "docs" + File.separator + "javaserver");
        mqlFile = new File(studioInstallDir, "scripts" + File.separator + "mql");
      } else {
        this.configErrors.add("Supported OS are WINDOWS and LINUX");
        this.logger.error("Supported OS are WINDOWS and LINUX");
        return false;
      }

      // checkDir stays true only if all four paths exist; together with a found bootstrap file,
      // that is the condition for running mql.
      boolean checkDir = true;
      if (!galaxyHome.exists()) {
        this.configErrors.add("Cannot find dir '" + galaxyHome + "'");
        this.logger.error("Cannot find dir '" + galaxyHome + "'");
        checkDir = false;
        success = false;
      } else {
        // Stored only when the directory exists; generateStartScripts treats null as a missing
        // GALAXYHOME.
        this.galaxyHomeBin = galaxyHome;
      }
      if (!galaxyHomeLibDir.exists()) {
        this.configErrors.add("Cannot find dir '" + galaxyHomeLibDir + "'");
        this.logger.error("Cannot find dir '" + galaxyHomeLibDir + "'");
        checkDir = false;
        success = false;
      } else {
        this.galaxyHomeLib = galaxyHomeLibDir;
      }
      if (!docsDir.exists()) {
        this.configErrors.add("Cannot find dir '" + docsDir + "'");
        this.logger.error("Cannot find dir '" + docsDir + "'");
        checkDir = false;
        success = false;
      }
      if(!mqlFile.exists()) {
        this.configErrors.add("Cannot mql command '" + mqlFile + "'");
        this.logger.error("Cannot mql command '" + mqlFile + "'");
        checkDir = false;
        success = false;
      }

      if (checkDir && bootstrapFileOk) {
        try {
          // When mql prints nothing, that method records 'Failed to get ENOVIA version' and
          // returns null, and the else branch below records the same message again.
          this.enoviaServerVersion = getEnoviaServerVersion(mqlFile);
        }catch(Exception e) {
          this.enoviaServerVersion = null;
          this.configErrors.add("Failed to get ENOVIA version");
          this.logger.error("Failed to get ENOVIA version", e);
          success = false;
        }

        if(this.enoviaServerVersion != null) {
          this.logger.info("Copying ENOVIA jars to install");
          // Maps the detected version to the ENOVIAVersion constant that lists the required jar
          // names. This call is outside the try, so an unknown constant ends deploy with an
          // exception.
          ENOVIAVersion jarConfigVersion = getJarConfigVersion(this.enoviaServerVersion);
          File enoviaJarFolder = new File(serverInstallDirFile, "installDir" + File.separator + "lib");
          if(!enoviaJarFolder.exists()) {
            enoviaJarFolder.mkdirs();
          }
          // Each required jar is copied from the javaserver docs dir into the same installDir/lib
          // as the bundled jars. A missing one is recorded without clearing success.
          for (String requiredJarFile : jarConfigVersion.getJarFileNames()) {
            File sourceFile = new File(docsDir, requiredJarFile);
            if (sourceFile.exists()) {
              File targetFile = new File(enoviaJarFolder, requiredJarFile);
              try {
                FileUtils.copyFile(sourceFile, targetFile);
              } catch (IOException e) {
                this.configErrors.add("Cannot copy jar file '" + sourceFile + "' to file '" + targetFile + "'");
                this.logger.error("Cannot copy jar file '" + sourceFile + "' to file '" + targetFile + "'");
                success = false;
              }
            } else {
              this.logger.error("Missing required ENOVIA jar '"+sourceFile.getName()+"' in directory '"+docsDir.getPath()+"'");
              this.configErrors.add("Missing required ENOVIA jar '"+sourceFile.getName()+"' in directory '"+docsDir.getPath()+"'");
            }
          }
        } else {
          this.configErrors.add("Failed to get ENOVIA version");
          this.logger.error("Failed to get ENOVIA version");
          success = false;
        }
      }
    }
    return success;
  }

  /**
   * Builds the constant name as "V6R" plus the major version, plus "x" for x releases. For
   * example, if getMajorVersion returns 2023 and isXVersion is true, the name is V6R2023x. valueOf
   * throws IllegalArgumentException when no constant has that name.
   */
  private ENOVIAVersion getJarConfigVersion(EnoviaServerVersion enoviaServerVersion) {
    String version = "V6R"+enoviaServerVersion.getMajorVersion();
    if(enoviaServerVersion.isXVersion()) {
      version += "x";
    }
    return ENOVIAVersion.valueOf(version);
  }

  /**
   * Writes a two-command script (version; quit;) to version.mql in the working directory and runs
   * mql with the script path as its only argument. It reads mql's standard output to the end,
   * deletes the script and parses the last line with EnoviaVersions.parseServerVersion. Empty
   * output is recorded and yields null.
   */
  private EnoviaServerVersion getEnoviaServerVersion(File enoviaMqlCommand) throws Exception {
    File versionFile = new File("version.mql");
    FileOutputStream fos = new FileOutputStream(versionFile);
    IOUtils.write("version;\nquit;", fos, StandardCharsets.UTF_8);
    fos.close();
    Process enoviaVersionProcess = Runtime.getRuntime().exec(new String[] {enoviaMqlCommand.getPath(), versionFile.getPath()});
    BufferedReader  br = new BufferedReader(new InputStreamReader(enoviaVersionProcess.getInputStream()));

    // The last line printed by mql holds the version
    String genericVersion = null;
    // readLine returns null once the process closes its output, so the loop ends holding the final
    // non-null line.
    String s = br.readLine();
    while (s != null) {
      genericVersion = s;
      s = br.readLine();
    }
    FileUtils.deleteQuietly(versionFile);
    if(StringUtils.isEmpty(genericVersion)) {
      this.configErrors.add("Failed to get ENOVIA version");
      this.logger.error("Failed to get ENOVIA version");
      return null;
    }
    return EnoviaVersions.parseServerVersion(genericVersion);
  }

  /**
   * Writes server.bat on Windows or server.sh on Linux at the install root. If matrixHome or
   * galaxyHomeBin is null, it records which one is missing and writes no file. The classpath
   * entries are relative to the install root, so the script must be started from that directory.
   */
  private void generateStartScripts(File serverInstallDirFile) throws Exception {
    if (this.matrixHome == null || this.galaxyHomeBin == null) {
      if(this.matrixHome == null) {
        this.configErrors.add("MATRIXHOME have not been generated");
        this.logger.error("MATRIXHOME have not been generated");
      }
      if(this.galaxyHomeBin == null) {
        this.configErrors.add("GALAXYHOME have not been generated");
        this.logger.error("GALAXYHOME have not been generated");
      }
      return;
    } else {
      if (SystemUtils.IS_OS_WINDOWS) {
        this.logger.info("Generating WINDOWS server script");
        File windowsScript = new File(serverInstallDirFile, "server.bat");
        StringBuilder command = new StringBuilder();
        command.append("set MATRIXHOME=").append(this.matrixHome.getPath()).append("\n");
        command.append("set GALAXYHOME=").append(this.galaxyHomeBin.getPath()).append("\n");
        command.append("set DSLS_CONFIG=").append(this.dslsConfigFilePath).append("\n");
        if(StringUtils.isNotEmpty(this.tnsAdmin)) {
          command.append("set TNS_ADMIN=").append(this.tnsAdmin).append("\n");
        }
        // A null galaxyHomeLib here only follows a missing lib dir, which deployDMP has already
        // recorded, so the method returns without writing the file.
        if (this.galaxyHomeBin == null || this.galaxyHomeLib == null) {
          return;
        }

        // Appends the native bin and lib dirs to PATH so the platform libraries can be found on
        // Windows.
        command.append("set PATH=%PATH%").append(File.pathSeparator)
            .append(this.galaxyHomeBin.getPath()).append(File.pathSeparator)
            .append(this.galaxyHomeLib.getPath()).append("\n");

        final String libDirPrefix = "installDir" + File.separator + "lib";
        command.append("set CLASSPATH=");
        // Lists every jar now in installDir/lib and turns each into installDir\lib\name, joined
        // with the path separator. For example, a.jar and b.jar give
        // installDir\lib\a.jar;installDir\lib\b.jar.
        command.append(Joiner.on(File.pathSeparator).join(Iterables.transform(Lists.newArrayList(FileUtils.listFiles(new File(serverInstallDirFile, libDirPrefix), new String[] {"jar"}, true)), new Function<File, String>() {
          @Override
          public String apply(File input) {
            return libDirPrefix + File.separator + input.getName();
          }
        }))).append("\n");
        command.append("java -cp %CLASSPATH% ").append(XMX)
            .append(" \"-Denovia.java.commons.root.dir=").append(serverInstallDirFile.getPath()).append("\" ").append(ServerRunner.class.getName());
        FileOutputStream fos = new FileOutputStream(windowsScript);
        // getBytes uses the platform default charset, like writeToFile.
        fos.write(command.toString().getBytes());
        fos.close();
        this.logger.info("Server start script file '{}' generated", windowsScript);
      } else if (SystemUtils.IS_OS_LINUX) {
        this.logger.info("Generating LINUX server script");
        File linuxScript = new File(serverInstallDirFile, "server.sh");
        StringBuilder command = new StringBuilder();
        command.append("export MATRIXHOME=").append(this.matrixHome.getPath()).append("\n");
        command.append("export GALAXYHOME=").append(this.galaxyHomeBin.getPath()).append("\n");
        command.append("export DSLS_CONFIG=").append(this.dslsConfigFilePath).append("\n");
        // The flag is added only when a version was detected and isAfter(V6R2023x) holds for it.
        if(null != this.enoviaServerVersion && this.enoviaServerVersion.isAfter(EnoviaVersions.V6R2023x)) {
          command.append("export MX_MEMORY_PASSTHRU=TRUE\n");
        }
        if(StringUtils.isNotEmpty(this.tnsAdmin)) {
          command.append("export TNS_ADMIN=").append(this.tnsAdmin).append("\n");
        }
        if (this.galaxyHomeBin == null || this.galaxyHomeLib == null) {
          return;
        }

        // The shell form ${LD_LIBRARY_PATH:+:$LD_LIBRARY_PATH} appends the existing value with a
        // colon only when it is set and non-empty, so no empty entry is added.
        command.append("export LD_LIBRARY_PATH=")
            .append(this.galaxyHomeBin.getPath()).append(File.pathSeparator)
            .append(this.galaxyHomeLib.getPath()).append("${LD_LIBRARY_PATH:+").append(File.pathSeparator).append("$LD_LIBRARY_PATH}").append("\n");

        final String libDirPrefix = "installDir" + File.separator + "lib";
        command.append("export CLASSPATH=");
        command.append(Joiner.on(File.pathSeparator).join(Iterables.transform(Lists.newArrayList(FileUtils.listFiles(new File(serverInstallDirFile, libDirPrefix), new String[] {"jar"}, true)), new Function<File, String>() {
          @Override
          public String apply(File input) {
            return libDirPrefix + File.separator + input.getName();
          }
        }))).append("\n");
        command.append("java -cp $CLASSPATH ").append(XMX)
            .append(" \"-Denovia.java.commons.root.dir=").append(serverInstallDirFile.getPath()).append("\" ").append(ServerRunner.class.getName());
        FileOutputStream fos = new FileOutputStream(linuxScript);
        fos.write(command.toString().getBytes());
        fos.close();
        this.logger.info("Server start script file '{}' generated", linuxScript);
      }
    }
  }

  private void writeToFile(File file, String content) throws Exception {
    FileOutputStream fos = new FileOutputStream(file);
    fos.write(content.getBytes());
    fos.close();
  }

  /**
   * Builds the server-config.xml text. The log dir defaults to run/logs under the install dir and
   * is created now. The log level defaults to INFO, and only the exact upper-case DEBUG, INFO,
   * WARN or ERROR is accepted; "info" throws. The enovia-version tag appears only when a version
   * was detected.
   */
  private String getServerConfigFile(File serverInstallDirFile) throws Exception {

    File logDirFile;
    if(StringUtils.isNotEmpty(this.logDir)){
      logDirFile = new File(this.logDir);
    }else{
      logDirFile = new File(serverInstallDirFile,"run"+ File.separator+"logs");
    }
    if(!logDirFile.exists()){
      logDirFile.mkdirs();
    }

    String logLevelStr;
    if(StringUtils.isNotEmpty(this.logLevel)){
      logLevelStr = this.logLevel;
    }else{
      logLevelStr = "INFO";
    }
    if(!("DEBUG".equals(logLevelStr)
        || "INFO".equals(logLevelStr)
        || "WARN".equals(logLevelStr)
        || "ERROR".equals(logLevelStr))) {
      // This exception is not caught by deploy, so the install stops without the configErrors
      // summary.
      throw new Exception("Unsupported log level '"+logLevelStr+"' please specify one of 'DEBUG', 'INFO', 'WARN' or 'ERROR'");
    }


    StringBuilder config = new StringBuilder("<enovia-rest-server-config>\n");
    config.append("\t<http-port>").append(this.serverPort).append("</http-port>\n");
    config.append("\t<log-dir>").append(logDirFile.getPath()).append("</log-dir>\n");
    config.append("\t<log-level>").append(logLevelStr).append("</log-level>\n");
    config.append("\t<log-to-console>").append(this.log2Console).append("</log-to-console>\n");
    if (this.enoviaServerVersion != null) {
      config.append("\t<enovia-version>").append(this.enoviaServerVersion.toString()).append("</enovia-version>\n");
    }
    config.append("</enovia-rest-server-config>");
    return config.toString();
  }

  /**
   * With no arguments, prints the usage from ARGS and exits. Otherwise each ARGS entry takes its
   * value from the last argument starting with "name=". Arguments with unknown keys are ignored,
   * and a missing required value throws before deploy runs.
   */
  public static void main(String[] args) throws Exception {
    if (args.length == 0) {
      System.out.println("Usage StandAloneServerInstaller <KEY>=<VALUE> where keys might be (+ mean mandatory)");
      for (Argument<?> arg : ARGS) {
        System.out.println("    " + arg);
      }
      System.exit(-1);
      return;
    }

    Object[] constructorArgs = new Object[ARGS.length];

    for (Argument<?> arg : ARGS) {
      String argStr = null;
      for (String arg2 : args) {
        // The trailing "=" keeps similar names apart; for example, "logDir" cannot match an
        // argument for a longer key that starts with logDir.
        if (StringUtils.startsWith(arg2, arg.getName() + "=")) {
          argStr = StringUtils.remove(arg2, arg.getName() + "=");
        }
      }
      // The slot index must match the constructor parameter order. A primitive slot (port or flag)
      // left null would make newInstance fail.
      constructorArgs[arg.getConstructorPosition()] = arg.convert(argStr);
    }

    // Reflection unboxes the Integer and Boolean values into the int and boolean parameters.
    StandaloneServerInstaller installer = StandaloneServerInstaller.class
        .getConstructor(String.class, int.class, String.class, String.class, boolean.class, String.class, String.class, String.class, String.class)
        .newInstance(constructorArgs);
    installer.deploy();
  }

  /**
   * Describes one KEY=VALUE option: its key, whether it is mandatory, its constructor slot, an
   * optional usage description, the type to convert to and the default used when no value is
   * given.
   */
  private static class Argument<T> {
    private final String name;
    private final boolean required;
    private final int constructorPosition;
    private final String description;
    private final Class<T> targetType;
    private final T defaultValue;

    public Argument(String name, boolean required, int constructorPosition, Class<T> targetType, T defaultValue) {
      this.name = name;
      this.required = required;
      this.constructorPosition = constructorPosition;
      this.description = null;
      this.targetType = targetType;
      this.defaultValue = defaultValue;
    }

    public Argument(String name, boolean required, int constructorPosition, String description, Class<T> targetType, T defaultValue) {
      this.name = name;
      this.required = required;
      this.constructorPosition = constructorPosition;
      this.description = description;
      this.targetType = targetType;
      this.defaultValue = defaultValue;
    }

    public String getName() {
      return this.name;
    }

    public boolean isRequired() {
      return this.required;
    }

    public int getConstructorPosition() {
      return this.constructorPosition;
    }

    /**
     * Checks in this order: an empty required value throws, an empty optional value gives the
     * default, a String passes through, an int is parsed, and a boolean is true only for exactly
     * "true" (so "TRUE" gives false). Any other type is returned as the raw string.
     */
    public Object convert(String value) throws Exception {
      if (StringUtils.isEmpty(value) && this.isRequired()) {
        throw new Exception("Missing required argument '" + name + "'");
      }
      if (StringUtils.isEmpty(value)) {
        return this.defaultValue;
      }
      if (String.class.equals(this.targetType)) {
        return value;
      } else if (int.class.equals(this.targetType) || Integer.class.equals(this.targetType)) {
        try {
          return Integer.parseInt(value);
        } catch (NumberFormatException e) {
          throw new Exception("Cannot parse int '" + value + "' for argument '" + name + "'");
        }
      } else if (boolean.class.equals(this.targetType)) {
        return "true".equals(value);
      }
      return value;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      if (this.required) {
        sb.append("+ ");
      } else {
        sb.append("* ");
      }
      sb.append(name);
      if (StringUtils.isNotEmpty(description)) {
        sb.append(" (").append(description).append(")");
      }
      return sb.toString();
    }
  }

  /**
   * Array order sets the usage order, while the third field sets the constructor slot: slots 0 to
   * 8 must each appear exactly once in the constructor's parameter order. The studioInstallDir key
   * feeds studioInstallDirPath.
   */
  private static final Argument[] ARGS = new Argument[]{
      new Argument<String>("serverInstallDir", true, 0, String.class, null),
      new Argument<Integer>("serverPort", true, 1, int.class, null),
      new Argument<String>("logDir", false, 2, String.class, null),
      new Argument<String>("logLevel", false, 3, String.class, null),
      new Argument<Boolean>("log2Console", false, 4, boolean.class, false),
      new Argument<String>("studioInstallDir", true, 5, String.class, null),
      new Argument<String>("bootStrapFilePath",  false, 6, "MATRIX-R file path", String.class, null),
      new Argument<String>("dslsConfigFilePath", true, 7, "DSLicSrv.txt file path", String.class, null),
      new Argument<String>("tnsAdmin", false, 8, "TNS admin dir" , String.class, null)
  };
}
