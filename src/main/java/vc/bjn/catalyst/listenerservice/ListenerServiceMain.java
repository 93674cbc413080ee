/*
 * Command-line entry point for a listener service that runs one mode per launch: help, version,
 * password encryption, log upload, setup wizard, key pair generation, mail-server discovery or
 * connection test, proxy detection, auth code wait, or the default long-running listener. Modes
 * that need beans first configure logging under a mode-specific log4j profile, then build the
 * shared static Spring context with their own active profiles; createSpringContext builds it only
 * once per JVM. The default mode reads the config file to pick amqp or webstomp transport and
 * pushes proxy settings into CustomContainerProvider before the context exists. It then starts the
 * AbstractListener bean and blocks on a monitor until interrupt or shutdown releases it, then
 * closes resources and exits with the stored exit code.
 */
package vc.bjn.catalyst.listenerservice;

import com.fasterxml.jackson.core.Base64Variants;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.google.common.collect.Iterators;

import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.file.FileAlreadyExistsException;
import java.security.CodeSource;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.LogManager;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.log4j.Appender;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.Loader;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.common.BuildVersion;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.ConnectionShutdownReason;
import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;
import vc.bjn.catalyst.listenerservice.listener.AbstractListener;
import vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.CustomContainerProvider;
import vc.bjn.catalyst.listenerservice.logging.LogSender;
import vc.bjn.catalyst.listenerservice.logging.PermissionsAwareRollingFileAppender;
import vc.bjn.catalyst.listenerservice.remote.calendar.exchange.discovery.ExchangeDiscoveryResult;
import vc.bjn.catalyst.listenerservice.remote.calendar.exchange.discovery.ExchangeDiscoveryService;
import vc.bjn.catalyst.listenerservice.service.authentication.AuthCodeReceiverService;
import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;
import vc.bjn.catalyst.listenerservice.service.encryption.RSAKeyPairService;
import vc.bjn.catalyst.listenerservice.service.systemproxycheck.ProxyInfo;
import vc.bjn.catalyst.listenerservice.service.systemproxycheck.SystemProxyCheckService;
import vc.bjn.catalyst.listenerservice.service.userswitcher.JnaUserSwitcherService;
import vc.bjn.catalyst.listenerservice.service.userswitcher.UserSwitcherException;
import vc.bjn.catalyst.listenerservice.service.userswitcher.UserSwitcherService;
import vc.bjn.catalyst.listenerservice.wizard.SetupWizard;
import vc.bjn.catalyst.remote.CloseableResourceHolder;

public class ListenerServiceMain {
  private static final Logger LOGGER = LoggerFactory.getLogger(ListenerServiceMain.class);
  /**
   * Shared Spring context, assigned once by createSpringContext and read by every bean-using mode
   * and by listen; null until a mode builds it.
   */
  public static ConfigurableApplicationContext context;

  /**
   * Kept in a static field so showHelp can print the same options that parseArgs registered.
   */
  private static Options options;
  /**
   * Parsed arguments, stored by main so doEncryptPassword can read the encrypt-password values
   * later.
   */
  private static CommandLine commandLine;
  /**
   * Set by interrupt before it notifies; listen's wait loop tests it, so a notify sent before the
   * main thread starts waiting is not lost.
   */
  private static boolean interrupted = false;
  /**
   * Exit status for listen's final System.exit; shutdown sets it from the reason, and it stays 0
   * when interrupt is called directly.
   */
  private static int exitCode = 0;

  /**
   * Monitor that listen waits on and interrupt notifies.
   */
  private static final Object WAITER = new Object();
  /**
   * Computed once from os.name, case-insensitively; it changes help formatting and skips log file
   * ownership setup in initLogging.
   */
  private static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().contains("windows");
  /**
   * Thread blocked in listen, recorded so interrupt can also Thread.interrupt it; null until
   * listen reaches its wait.
   */
  private static Thread mainThread;

  static {
    // Let Java pick up the proxy settings of the operating system.
    System.setProperty("java.net.useSystemProxies", "true");
  }

  /*
   * Main entry point of code.
   */
  public static void main(String[] args) {
    // An unrecognized option makes parseArgs print the message and exit with status 1 before any
    // mode runs.
    commandLine = parseArgs(args);
    Properties systemProperties = System.getProperties();
    // Command-line options are tested before system properties and the first match wins, so
    // "--version -DgenerateKeyPair" only prints the version.
    if (commandLine.hasOption("help")) {
      showHelp();
    } else if (commandLine.hasOption("version")) {
      showVersion();
    } else if (commandLine.hasOption("encrypt-password")) {
      doEncryptPassword();
    } else if (commandLine.hasOption("upload-logs")) {
      doUploadLogs();
    } else if (commandLine.hasOption("setup")) {
      setup();
    } else if (systemProperties.containsKey("generateKeyPair")) {
      generateKeypair();
    } else if (systemProperties.containsKey("autodiscoverExchange")){
      autodiscoverExchange();
    } else if (systemProperties.containsKey("testExchange")){
      testExchange();
    } else if (systemProperties.containsKey("detectProxy")) {
      detectProxy();
    } else if (systemProperties.containsKey("waitForCode")) {
      waitForCode();
    } else {
      // With no option and none of the properties, the long-running listener starts.
      start();
    }
  }

  protected static void setup() {
    // Logging is set up before the context so bean startup output follows the setup log4j profile;
    // the process exits 0 once the wizard returns.
    initLogging("setup");
    createSpringContext("setup");
    SetupWizard wizard = context.getBean(SetupWizard.class);

    wizard.start();

    System.exit(0);
  }

  protected static void start() {
    // Checked before logging or Spring start so a missing config gives plain console guidance and
    // exit status 1.
    if (!ApplicationConfig.getActiveConfigFile().exists()) {
      printSetupHelp();
      System.exit(1);
    }

    initLogging(null);
    String version = BuildVersion.get().getVersion();
    LOGGER.info("Blue Jeans Relay Listener Service {} starting.", version == null ? "dev" : version);

    // amqp is the fallback: only "webstomp" or "auto" (any case) change it, and a missing, empty
    // or other value keeps amqp.
    String transport = "amqp";
    File activeConfigFile = ApplicationConfig.getActiveConfigFile();
    try (InputStream is = new FileInputStream(activeConfigFile)) {
      Properties properties = new Properties();
      properties.load(is);

      String propFileTransport = properties.getProperty("transport", "").trim();
      if ("webstomp".equalsIgnoreCase(propFileTransport)) {
        transport = "webstomp";
      } else if ("auto".equalsIgnoreCase(propFileTransport)) {
        String amqpHost = properties.getProperty("amqp.host", "relay.example").trim();
        String amqpPortRaw = properties.getProperty("amqp.port", "5671").trim();
        int amqpPort = NumberUtils.toInt(amqpPortRaw, -1);
        boolean amqpPing = pingTelnet(amqpHost, amqpPort);
        transport = amqpPing ? "amqp" : "webstomp";
        LOGGER.info("Auto detecting transport: amqp.host: {}, amqp.port: {}, success: {}, using: {}",
            amqpHost, amqpPing ? amqpPort : amqpPortRaw, amqpPing, transport);
      } else {
        transport = "amqp";
      }

      // Proxy settings go into CustomContainerProvider's static state here, before
      // createSpringContext runs.
      initSPIproxySettings(properties);
    } catch (IOException | URISyntaxException e) {
      // An unreadable config file or a malformed proxy.uri both end here with exit status 1.
      LOGGER.warn("Failed to process {}. Please fix errors to continue.", activeConfigFile, e);
      System.exit(1);
    }
    LOGGER.info("Using transport {}", transport);

    // Activates both the default profile and a profile named after the chosen transport, e.g.
    // "default" and "webstomp".
    createSpringContext("default", transport);

    LOGGER.debug("Initializing SPI");
    // Tell the spi container provider bean about our password decryption service.
    CustomContainerProvider.setPasswordDecryptionService(context.getBean(PasswordDecryptionService.class));
    LOGGER.debug("Starting listener.");
    listen();
  }

  /**
   * Returns true only when a telnet connection to host and port opens and disconnects without an
   * IOException, using a 5000 ms default timeout; a negative port, such as the -1 from an
   * unparsable amqp.port, returns false without connecting.
   */
  public static boolean pingTelnet(String host, int port) {
    if (port < 0) {
      return false;
    }
    TelnetClient telnetClient = new TelnetClient("vt200");
    telnetClient.setDefaultTimeout(5000);
    try {
      telnetClient.connect(host, port);
      telnetClient.disconnect();
    } catch (IOException e) {
      return false;
    }
    return true;
  }

  /**
   * Parses proxy.uri to reject bad syntax by throwing URISyntaxException, which start turns into
   * exit status 1, then copies the proxy relay flag, username and password into
   * CustomContainerProvider. Only "true" in any case makes proxy.relay true, and the password
   * alone is not trimmed, so surrounding spaces are kept.
   */
  private static void initSPIproxySettings(Properties properties) throws URISyntaxException {
    String proxyUri = properties.getProperty("proxy.uri", "").trim();
    if (!StringUtils.isEmpty(proxyUri)) {
      // Validate the configured proxy URI.
      new URI(proxyUri);
    }

    boolean proxyRelay = Boolean.valueOf(properties.getProperty("proxy.relay", "false").trim());
    String proxyUsername = properties.getProperty("proxy.username", "").trim();
    String proxyPassword = properties.getProperty("proxy.password", "");
    if (proxyUri != null) {
      LOGGER.info("Configuring Websocket proxy settings");
      CustomContainerProvider.setShouldUseProxy(proxyRelay);
      CustomContainerProvider.setProxyUri(new URI(proxyUri));
      CustomContainerProvider.setProxyUsername(proxyUsername);
      CustomContainerProvider.setProxyPassword(proxyPassword);
    }
  }

  /**
   * Prints the resolved config path, the config.file property and the missing file's absolute
   * path, then a setup hint naming the jar when the class was loaded from one. A missing code
   * source ends it silently after the first three lines.
   */
  private static void printSetupHelp() {
    System.out.println("Property file is " + ApplicationConfig.getActiveConfigFile());
    System.out.println("File property is " + System.getProperty("config.file"));
    System.out.println("No " + ApplicationConfig.getActiveConfigFile().getAbsolutePath() + " file was found. ");

    try {
      CodeSource codeSource = ListenerServiceMain.class.getProtectionDomain().getCodeSource();
      if (codeSource == null || codeSource.getLocation() == null) {
        return;
      }
      String path = codeSource.getLocation().getPath();
      // The location is URL-encoded, so decoding turns e.g. "%20" into a space before the file
      // name is taken.
      path = URLDecoder.decode(path, "UTF-8");
      path = new File(path).getName();
      if (path.endsWith(".jar")) {
        System.out.println("You can run  java -jar " + path + " --setup  to run the setup wizard.");
      }
    } catch (UnsupportedEncodingException e) {
      // Ignored.
    }
  }

  /**
   * Parse command-line args.
   */
  protected static CommandLine parseArgs(String[] args) {
    // The e option takes up to two optional values, so "-e", "-e alice" and "-e alice secret" all
    // parse.
    options = new Options();
    options.addOption(OptionBuilder
        .withArgName("username> <password")
        .hasOptionalArgs(2)
        .withDescription("encrypt Relay password to store in config.properties")
        .withLongOpt("encrypt-password")
        .create("e"));
    options.addOption("u", "upload-logs", false, "upload recent log files and config data for analysis");
    options.addOption("s", "setup", false, "run the first-time setup wizard");
    options.addOption("v", "version", false, "show version information");
    options.addOption("h", "help", false, "show this help");

    try {
      return new PosixParser().parse(options, args);
    } catch (UnrecognizedOptionException e) {
      System.out.println(e.getLocalizedMessage());
      System.exit(1);
      throw new RuntimeException(e);
    } catch (ParseException e) {
      // Other parse failures are wrapped unchecked and propagate out of main.
      throw new RuntimeException(e);
    }
  }

  protected static void doEncryptPassword() {
    String username;
    String password;
    String[] optionValues = commandLine.getOptionValues("encrypt-password");
    // Only exactly two values are used directly; with zero or one the user is prompted for both,
    // so "-e alice" ignores "alice" and asks for the username again.
    if (optionValues != null && optionValues.length == 2) {
      password = optionValues[1];
      username = optionValues[0];
    } else {
      // The user didn't provide both parameters, so prompt for them.
      Console console = System.console();
      console.printf("username: ");
      username = console.readLine();
      console.printf("password: ");
      // readPassword reads without echoing the typed characters.
      password = new String(console.readPassword());
    }

    try {
      // The username's UTF-8 bytes go in as the second argument to encrypt; the result is printed
      // to stdout, while a failure is only logged and main returns normally.
      String encrypted = new AesSecretKeyPasswordEncrypter().encrypt(password, username.getBytes("UTF-8"));
      System.out.println(encrypted);
    } catch (EncryptionException | UnsupportedEncodingException e) {
      LOGGER.error("Unexpected error", e);
    }
  }

  protected static void doUploadLogs() {
    new LogSender().readEmailAndSendLogs();
  }

  /**
   * Writes the private key to privateKeyDestination, default "private.der" relative to the working
   * directory, and prints the public key as one base64 line. Exit codes: 0 success, 1 insufficient
   * crypto strength, 2 file exists, 3 unsupported algorithm, 4 other I/O error.
   */
  protected static void generateKeypair() {
    initLogging("setup");
    createSpringContext("keypair");
    RSAKeyPairService service = context.getBean(RSAKeyPairService.class);
    String cmdLinePath = System.getProperty("privateKeyDestination", "private.der");
    File privateKeyFile = new File(cmdLinePath);
    try {
      byte[] publicKey = service.createKeyPair(privateKeyFile);
      String encodedPublicKey = Base64Variants.MIME_NO_LINEFEEDS.encode(publicKey);
      System.out.println(encodedPublicKey);
      System.exit(0);
    } catch (InvalidKeyException e) {
      System.out.println("Crypto strength is insufficient. Please install the unlimited strength crypto policy files.");
      System.exit(1);
    } catch (FileAlreadyExistsException e) {
      System.out.println("File already exists.");
      System.exit(2);
    } catch (NoSuchAlgorithmException e) {
      System.out.println("Crypto algorithm is not supported with this installation of Java; key pair generation is unavailable.");
      System.exit(3);
    } catch (IOException e) {
      System.out.println(e.getLocalizedMessage());
      System.exit(4);
    }
  }

  protected static void autodiscoverExchange(){
    initLogging("none");
    createSpringContext("exchange-autodiscover");

    String exampleMinimalUsage = "e.g. java -DautodiscoverExchange -Dusername=user@corp.com -Dpassword=Password123 "
        + "-Ddomain=corp -jar listenerservice.jar";
    String username = System.getProperty("username");
    String password = System.getProperty("password");
    // emptyToNull turns only an empty string into null; a whitespace-only domain is passed through
    // unchanged.
    String domain = Strings.emptyToNull(System.getProperty("domain"));

    // hasText rejects null, empty and whitespace-only values, so a missing -Dusername fails here
    // with exit status 1.
    if (!StringUtils.hasText(username)){
      System.out.println("Error: username is required, " + exampleMinimalUsage);
      System.exit(1);
      return;
    } else if(!StringUtils.hasText(password)){
      System.out.println("Error: password is required, " + exampleMinimalUsage);
      System.exit(1);
      return;
    } else {
      ExchangeDiscoveryService exchangeDiscoveryService = context.getBean(ExchangeDiscoveryService.class);
      try {
        ExchangeDiscoveryResult discoveryResult = exchangeDiscoveryService.autodiscoverSoapUri(username, password, domain);
        // The discovery result is written to stdout as JSON by the context's ObjectMapper.
        context.getBean(ObjectMapper.class).writeValue(System.out, discoveryResult);
        // The context's scheduler thread would keep the JVM running, so the tool ends it here.
        System.exit(0);
      } catch (ListenerServiceException.ExchangeDiscoveryException e) {
        System.out.println("Error: unable to autodiscover Exchange server");
        System.exit(1);
      } catch (IOException | EncryptionException e) {
        // I/O or encryption failures escape as unchecked exceptions, unlike a discovery failure,
        // which exits with status 1.
        throw new RuntimeException(e);
      }
    }
  }

  protected static void testExchange(){
    initLogging("none");
    createSpringContext("exchange-autodiscover");

    String exampleMinimalUsage = "e.g. java -DtestExchange -Dusername=user@corp.com -Dpassword=Password123 " +
        "-Ddomain=corp -DsoapUri=https://mail.corp.com/EWS/Exchange.asmx -jar listenerservice.jar";
    String username = System.getProperty("username");
    String password = System.getProperty("password");
    String domain = Strings.emptyToNull(System.getProperty("domain"));
    URI soapUri;
    try {
      // A missing soapUri defaults to "", which parses as an empty URI and is caught by the
      // hasText check below; only malformed syntax fails here.
      soapUri = new URI(System.getProperty("soapUri", ""));
    } catch (URISyntaxException e) {
      System.out.println("Error: soapUri is required, " + exampleMinimalUsage);
      System.exit(1);
      return;
    }

    if (!StringUtils.hasText(username)){
      System.out.println("Error: username is required, " + exampleMinimalUsage);
      System.exit(1);
      return;
    } else if(!StringUtils.hasText(password)){
      System.out.println("Error: password is required, " + exampleMinimalUsage);
      System.exit(1);
      return;
    } else if(!StringUtils.hasText(soapUri.toString())){
      System.out.println("Error: soapUri is required, " + exampleMinimalUsage);
      System.exit(1);
      return;
    } else {
      ExchangeDiscoveryService exchangeDiscoveryService = context.getBean(ExchangeDiscoveryService.class);
      try {
        // Success means no exception was thrown, giving exit status 0; a failed test exits with
        // status 1.
        exchangeDiscoveryService.testExchangeClient(username, password, domain, soapUri);
        System.exit(0);
      } catch (ListenerServiceException.ExchangeDiscoveryException e) {
        System.out.println("Error: Exchange server connection test failed");
        System.exit(1);
      }
    }
  }

  protected static void detectProxy() {
    initLogging("none");
    createSpringContext("proxycheck");
    SystemProxyCheckService service = context.getBean(SystemProxyCheckService.class);
    ProxyInfo proxyInfo = service.getSystemProxyInfo();
    // A null result is replaced by a ProxyInfo with proxyRelay false, so some JSON is always
    // written; if serialization fails the literal "null" is printed instead, and either way the
    // exit status is 0.
    if (proxyInfo == null) {
      proxyInfo = new ProxyInfo();
      proxyInfo.setProxyRelay(false);
    }
    try {
      context.getBean(ObjectMapper.class).writeValue(System.out, proxyInfo);
    } catch (BeansException | IOException e) {
      System.out.println("null");
    }
    // The context's scheduler thread would keep the JVM running, so the tool ends it here.
    System.exit(0);
  }

  protected static void waitForCode() {
    initLogging("setup");
    createSpringContext("codereceive");
    AuthCodeReceiverService service = context.getBean(AuthCodeReceiverService.class);
    try {
      // Blocks inside the service until it returns; exits 0 then, or 1 after logging an
      // IOException.
      service.waitForCode();
      System.exit(0);
    } catch (IOException e) {
      LOGGER.error("Unable to wait for code due to error", e);
      System.exit(1);
    }
  }

  protected static void showVersion() {
    BuildVersion buildVersion = BuildVersion.get();
    DateTime date = buildVersion.getDate();
    System.out.println("Blue Jeans Relay Listener Service");
    System.out.println("version:   " + buildVersion.getVersion());
    System.out.println("revision:  " + buildVersion.getRevision());
    System.out.println("build:     " + buildVersion.getBuild());
    // The build date is shown in the America/Los_Angeles zone; a null date prints "null".
    System.out.println("date:      " + (date == null ? date : date.withZone(DateTimeZone.forID("America/Los_Angeles"))));
  }

  protected static void showHelp() {
    // Outside Windows, force the blank lines with a non-breaking space so they are kept.
    String forceNewline;
    if (IS_WINDOWS) {
      forceNewline = "";
    } else {
      forceNewline = "\u00a0\n";
    }

    String jarFilename = "listenerservice.jar";
    String cmdLineSyntax = "java -jar " + jarFilename;
    String header = "\n" +
        "With no additional options, the Listener Service will connect to Relay and listen for commands.\n" +
        forceNewline +
        "options:\n" +
        forceNewline;

    String footer = "\n" +
        "Configuration settings will be read from config.properties in the same directory as the JAR.\n" +
        "An alternate path to config.properties may be specified with\n" +
        "java -Dconfig.file=../myconfig.properties -jar " + jarFilename;

    // Hard-code the help width to 78 characters.
    HelpFormatter formatter = new HelpFormatter();

    // Prints the usage line, header, option list and footer wrapped at 78 columns.
    formatter.printHelp(78, cmdLineSyntax, header, options, footer);
  }

  /**
   * The synchronized null check makes this one-shot: later calls, even with other profiles, do
   * nothing. The varargs become the active profiles; a missing config.properties, or an encryption
   * or discovery failure anywhere in a bean's cause chain, exits with status 1, and other errors
   * are logged and rethrown.
   */
  private static synchronized void createSpringContext(String... profile) {
    if (context == null) {
      try {

        context = new AnnotationConfigApplicationContext();
        if (profile != null) {
          context.getEnvironment().setActiveProfiles(profile);
        }
        ((AnnotationConfigApplicationContext) context).register(ApplicationConfig.class);
        context.refresh();
        // The shutdown hook closes the context when the JVM exits, including through the
        // System.exit calls in each mode.
        context.registerShutdownHook();
        LOGGER.debug("Finished setting up context.");
      } catch (BeanDefinitionStoreException e) {
        if (e.getCause().getClass().equals(FileNotFoundException.class) &&
            e.getCause().getMessage().contains("config.properties")) {
          LOGGER.error("missing {}", "config.properties");
          System.exit(1);
        } else {
          LOGGER.error("Unexpected error", e);
          throw e;
        }
      } catch (BeanCreationException e) {
        // indexOfThrowable returns -1 when no throwable in the chain has exactly that class;
        // subclasses do not match.
        if (-1 != ExceptionUtils.indexOfThrowable(e, EncryptionException.class)) {
          System.exit(1);
        } else if (-1 != ExceptionUtils.indexOfThrowable(e, ListenerServiceException.ExchangeDiscoveryException.class)) {
          System.exit(1);
        } else {
          LOGGER.error("Unexpected error", e);
          throw e;
        }
      }
    }
  }

  /**
   * Callable from any thread. The flag is set before notify, so listen stops whether it is already
   * waiting or not; interrupting the recorded main thread also breaks the wait through
   * InterruptedException.
   */
  public static void interrupt() {
    interrupted = true;
    synchronized (WAITER) {
      WAITER.notify();
    }
    if (mainThread != null && mainThread.isAlive()) {
      mainThread.interrupt();
    }
  }

  /*
   * Starts the listener and blocks until shutdown is requested.
   */
  private static void listen() {
    // Trigger the listener to start up.
    try {
      // Bean creation failures caused by an EncryptionException exit with status 1; any other
      // creation failure propagates.
      context.getBean(AbstractListener.class).listen();
    } catch (BeanCreationException e) {
      if (-1 == ExceptionUtils.indexOfThrowable(e, EncryptionException.class)) {
        throw e;
      } else {
        System.exit(1);
      }
    }

    // Recorded before waiting so interrupt can reach this thread.
    mainThread = Thread.currentThread();
    try {
      synchronized (WAITER) {
        // The loop re-checks the flag after each wakeup, so a spurious wakeup does not end the
        // wait.
        while (!interrupted) {
          WAITER.wait();
        }
      }
    } catch (InterruptedException e) {
      LOGGER.info("Interrupted, exiting");
    }
    LOGGER.info("Shutting down Listener Service.");
    // Closes each CloseableResourceHolder bean; a failure on one is ignored so the rest still
    // close.
    Map<String, CloseableResourceHolder> connections = context.getBeansOfType(CloseableResourceHolder.class);
    if (connections != null) {
      for (CloseableResourceHolder connection : connections.values()) {
        try {
          connection.close();
        } catch (Throwable e) {
        }
      }
    }
    // Other threads are interrupted, then the context is closed, then the JVM exits with the code
    // shutdown set, or 0.
    interruptAllThreads();
    context.close();
    LOGGER.info("Exiting with exit code {}", exitCode);
    System.exit(exitCode);
  }

  /**
   * Climbs to the root thread group and enumerates every thread recursively, doubling the array
   * while it comes back full, since a full result may be truncated. With 10 active threads the
   * first array has 20 slots; if all 20 fill, it retries with 40. It then interrupts each live,
   * non-daemon thread except the current one.
   */
  private static void interruptAllThreads() {
    ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
    while (threadGroup.getParent() != null) {
      threadGroup = threadGroup.getParent();
    }
    Thread[] threads = new Thread[threadGroup.activeCount() * 2];
    while (threadGroup.enumerate(threads, true) == threads.length) {
      threads = new Thread[threads.length * 2];
    }
    for (Thread thread : threads) {
      // enumerate fills the array from the start, so the first null marks the end of the threads
      // found.
      if (thread == null) {
        break;
      }
      if (thread.isAlive() && !thread.isDaemon() && thread != Thread.currentThread()) {
        LOGGER.debug("Interrupting thread {}", thread.getName());
        thread.interrupt();
      }
    }
  }

  /**
   * A null profile means "default". java.util.logging is configured from logging.properties on the
   * classpath; a missing resource, failed read or security error only prints a console message.
   */
  private static void initLogging(String profile) {
    if (profile == null) {
      profile = "default";
    }
    try {
      InputStream julProperties = ListenerServiceMain.class.getClassLoader()
          .getResourceAsStream("logging.properties");
      LogManager.getLogManager().readConfiguration(julProperties);
    } catch (SecurityException |IOException |NullPointerException e) {
      System.out.println("Failed to suck in java.util.logging configuration (needed for Grizzly).");
    }

    // Stops log4j's automatic default configuration so only the explicit configure calls below
    // apply.
    System.setProperty("log4j.defaultInitOverride", "true");

    PropertyConfigurator.configure(Loader.getResource("log4j.properties"));
    // The profile file is applied over the base file, e.g. profile "setup" loads
    // log4j-setup.properties after log4j.properties.
    PropertyConfigurator.configure(Loader.getResource("log4j-" + profile + ".properties"));

    // Make Java Util Logging messages go through SLF4J.
    SLF4JBridgeHandler.removeHandlersForRootLogger();
    SLF4JBridgeHandler.install();

    // On non-Windows systems with runas.user set, each PermissionsAwareRollingFileAppender on the
    // root logger gets mode rw-rw-r--, that user as owner and the user's primary group, applied to
    // the current log file as well.
    if (!IS_WINDOWS) {
      String runAsUser = System.getProperty("runas.user");
      if (StringUtils.hasText(runAsUser)) {
        // Look up the user's primary group for the log file ownership.
        String runAsGroup;
        try {
          UserSwitcherService userSwitcherService = new JnaUserSwitcherService();
          runAsGroup = userSwitcherService.getUser(runAsUser).getPrimaryGroup().getName();
        } catch (UserSwitcherException | UnsupportedOperationException e) {
          // If there's an error getting group name from username, assume
          // they're the same.
          runAsGroup = runAsUser;
        }
        Enumeration<Appender> allAppenders = org.apache.log4j.Logger.getRootLogger().getAllAppenders();
        Iterator<Appender> iterator = Iterators.forEnumeration(allAppenders);
        while (iterator.hasNext()) {
          Appender appender = iterator.next();
          if (PermissionsAwareRollingFileAppender.class.isAssignableFrom(appender.getClass())) {
            PermissionsAwareRollingFileAppender fileAppender = (PermissionsAwareRollingFileAppender) appender;
            // Make log files group-readable.
            fileAppender.setFilePermissions("rw-rw-r--");
            fileAppender.setFileOwner(runAsUser);
            fileAppender.setFileGroup(runAsGroup);
            fileAppender.applyPermissionsToCurrentLogFile();
          }
        }
      }
    }
  }

  /**
   * Tells the listener service to shutdown.
   * @param reason The reason the listener responsibility was shutdown.
   */
  public static void shutdown(ConnectionShutdownReason reason) {
    LOGGER.info("Shutting down with reason: {}", reason);
    // The exit code is stored before interrupt so listen reads the new value when it wakes and
    // exits with it.
    exitCode = reason.getAction().getExitCode();
    interrupt();
  }
}
