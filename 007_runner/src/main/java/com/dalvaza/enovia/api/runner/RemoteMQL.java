package com.dalvaza.enovia.api.runner;

import com.dalvaza.enovia.api.client.Client;
import com.dalvaza.enovia.api.client.ClientFactory;
import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.impl.RunMQLCommandBuilder;
import com.dalvaza.enovia.api.container.MQLCommandResult;
import com.dalvaza.enovia.api.container.indexation.impl.DefaultCVGraphManager;
import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfig;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfigurationHelper;
import com.dalvaza.papi.enovia.commons.utils.JAXBUtils;
import com.dalvaza.papi.enovia.commons.utils.Pair;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class RemoteMQL {
    /**
     * Incremented once per readCommand call, so the first prompt is "MQL<1>" and a command typed
     * over several lines still uses a single number.
     */
    private final AtomicInteger lineCounter = new AtomicInteger(0);

    /**
     * Read when there is no console, as in an IDE or with redirected input.
     */
    private static final BufferedReader STANDARD_INPUT = new BufferedReader(new InputStreamReader(System.in));

    /**
     * Loops until "quit;" is typed or the input ends. Any Throwable from one command is logged and the next prompt
     * follows, so a failing command never ends the session.
     */
    private void run(Client client) throws Exception {
        LoggerWrapper logger = LoggerWrapper.getLogger(this.getClass());

        while (true) {
            try {
                String command = readCommand();
                // The whole joined command must equal "quit;" apart from case, so "quit ;" is sent
                // to the server as MQL. readCommand also returns "quit;" at end of input, so end
                // of input exits here as well.
                if ("quit;".equalsIgnoreCase(command)) {
                    System.exit(0);
                }
                // An unparseable file name throws IllegalArgumentException here; the outer catch
                // logs it and the next prompt follows.
                Optional<Pair<String, File>> outputFile = getOutputFileFromQuery(command);
                // Starts as System.out so the finally block can tell, by identity, whether a file
                // stream was opened and must be closed.
                PrintStream outPrintStream = System.out;
                CommandResult responseGen = null;
                try {
                if (outputFile.isPresent()) {
                    // If the file cannot be opened, for example because its directory does not
                    // exist, the command is not sent; responseGen stays null and the result loop
                    // below is skipped.
                    boolean error = false;
                    try {
                        outPrintStream = new PrintStream(outputFile.get().getValue1());
                    } catch (FileNotFoundException e) {
                        error = true;
                        System.out.println("Cannot find file '" + outputFile.get().getValue1() + "'");
                        e.printStackTrace();
                    }
                    if (!error) {
                        // Sends the command with the output clause removed (the first value of the
                        // pair), not the raw input.
                        responseGen = client.run(new RunMQLCommandBuilder().withMQL(outputFile.get().getValue0()).build());
                    }
                } else {
                    outPrintStream = System.out;
                    responseGen = client.run(new RunMQLCommandBuilder().withMQL(command).build());
                }
                // The null check covers the case where nothing was sent. Results are taken one at
                // a time until hasNext is false.
                while (responseGen != null && responseGen.hasNext()) {
                    MQLCommandResult result = (MQLCommandResult) responseGen.next();
                    // An error result gives its single message line; otherwise the data stream is
                    // read to the end as lines, using the platform default charset.
                    for (String line : result.isError() ? Collections.singletonList(result.getErrorMessage()) : IOUtils.readLines(result.getData())) {
                        outPrintStream.println(line);
                    }
                }
                } finally {
                // Only a stream opened for an output file is closed; closing System.out would hide
                // every later prompt and result.
                if (outPrintStream != System.out) {
                    outPrintStream.close();
                }
                }

            } catch (Throwable e) {
                logger.error("Failed to run command", e);
                // Printed as well as logged, so the trace appears at the prompt whatever the log
                // configuration does with the error.
                e.printStackTrace();
            }
        }

    }

    /**
     * Case-sensitive search for the first "output" anywhere in the command, even inside another
     * word. Example: print bus X output "a b.txt"; leaves the rest ' "a b.txt";', gives the file a
     * b.txt and the command "print bus X ;".
     */
    private Optional<Pair<String, File>> getOutputFileFromQuery(String command) {
        if (!StringUtils.contains(command, "output")) {
            return Optional.absent();
        }
        String result = command;
        String modifiedCommand = command;
        int outputStartIndex = StringUtils.indexOf(command, "output");
        String filename = StringUtils.substring(command, outputStartIndex + "output".length());
        // The quoted form needs exactly one space before the quote. The name runs up to the last
        // quote in the remaining text, so it may contain spaces.
        if (StringUtils.startsWith(filename, " \"")) {
            // filename between "
            filename = StringUtils.substring(filename, 2, StringUtils.lastIndexOf(filename, "\""));
            // Pattern.quote makes dots and other characters in the name literal, and \s+ matches
            // the space that precedes it; every matching clause is removed.
            modifiedCommand = modifiedCommand.replaceAll("output\\s+\"" + Pattern.quote(filename) + "\"", "");
        } else if (StringUtils.startsWith(filename, " ")) {
            // up to a space
            if (StringUtils.indexOf(filename, " ", /* start at 1 to skip the leading space */ 1) > 0) {
                // Example: the rest " out.txt select name;" gives out.txt, and the command keeps "
                // select name;".
                filename = StringUtils.substring(filename, 1, StringUtils.indexOf(filename, " ", /* start at 1 to skip the leading space */ 1));
                modifiedCommand = modifiedCommand.replaceAll("output\\s+" + Pattern.quote(filename), "");
            }
            // we check if there is a ';'
            else if (StringUtils.indexOf(filename, ";") > 0) {
                // With no further space the name ends at the first ';'. Example: the rest "
                // out.txt;" gives out.txt, and the command keeps the ';'.
                filename = StringUtils.substring(filename, 1, StringUtils.indexOf(filename, ";", /* start at 1 to skip the leading space */ 1));
                modifiedCommand = modifiedCommand.replaceAll("output\\s+" + Pattern.quote(filename), "");
            }
        } else {
            // Reached when "output" is followed by neither a space nor a space and a quote, as in
            // "output;" or a word such as "outputs". run catches the exception and sends nothing.
            throw new IllegalArgumentException("Cannot parse file name '" + filename + "'");
        }
        result = modifiedCommand;
        // A relative name resolves against the working directory.
        return Optional.of(Pair.of(result, new File(filename)));
    }

    /**
     * Reads one command across as many lines as needed, until a line ends with ';'. Lines are
     * joined with no separator, so a line break between two words needs a trailing space. Without a
     * console, the lines come from the standard input.
     */
    private String readCommand() throws IOException {

        // Null when there is no interactive console; readLine then switches to STANDARD_INPUT.
        Console console = System.console();
        // print, not println, so typed input follows the prompt on the same line.
        System.out.print("MQL<" + lineCounter.incrementAndGet() + ">");
        StringBuilder result = new StringBuilder();
        String line = readLine(console);
        // StringUtils.endsWith returns false for null, so end of input enters the loop and is
        // handled by the check below.
        while (!StringUtils.endsWith(line, ";")) {
            if (line == null) {
                // Lines already typed for this command are dropped and the session ends through
                // run's quit check.
                return "quit;";
            }
            result.append(line);
            line = readLine(console);
        }
        // The final line keeps its ';', and the ';' is part of the command sent to the server.
        result.append(line);
        return result.toString();
    }

    public static void main(String[] args) throws Exception {
        // Logs at INFO to connectivityTest.log in the run directory.
        LogConfig conf = new LogConfig("INFO", ConnectorsEnvironment.getInstance().getRunDir().getPath(),
                "connectivityTest.log", false);
        LogConfigurationHelper helper = new LogConfigurationHelper(conf);
        helper.configure();
        LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(ConnectivityTest.class);
        File f = new File(ConnectorsEnvironment.getInstance().getConfigDir(), "connectivity.xml");
        if (!f.exists()) {
            // The template holds placeholders for both URLs, the mode choices and the login. The
            // process then exits with -1 so the user can fill it in before running again.
            JAXBUtils.marshal(
                    new ConnectivityTestConfig(
                            "http(s)://<your_enovia_host>:<your_enovia_port>/enovia/emxLogin.jsp",
                            "http(s)://<your_er_agent_host>:<your_er_agent_port>/enovia-api",
                            "<" + ClientFactory.Mode.DMP + "|" + ClientFactory.Mode.REST + "|" + ClientFactory.Mode.REST_ENOVIA + ">",
                            "<your_enovia_login>"),
                    f,
                    true);
            logger.error("Please fill file '{}' before making the test", f);
            System.exit(-1);
        }
        ConnectivityTestConfig config = JAXBUtils.unmarshal(ConnectivityTestConfig.class, f);

        String dmpConfigString = config.getConnectionMode();
        // An empty mode is rejected with the list of valid modes.
        if (StringUtils.isEmpty(dmpConfigString)) {
            logger.error(
                    "Please provide one of the following values for connection mode : '{}' (empty)",
                    Joiner.on("', '")
                            .join(Lists.newArrayList(ClientFactory.Mode.values())));
            System.exit(-1);
        }
        try {
            // Only the exception matters: valueOf accepts nothing but an exact, case-sensitive
            // enum constant name, and its result is discarded.
            ClientFactory.Mode.valueOf(dmpConfigString);
        } catch (Throwable e) {
            logger.error("Please provide one of the following values for connection mode : '{}'", e,
                    Joiner.on("', '")
                            .join(Lists.newArrayList(ClientFactory.Mode.values())));
            System.exit(-1);
            return;
        }

        // Setting both URLs is rejected. One URL is taken below; with none, the client is direct.
        if (StringUtils.isNotEmpty(config.getEnoviaXmlServletURL()) && StringUtils.isNotEmpty(config.getErRemoteAPIURL())) {
            logger.error("You have set EnoviaXmlServletURL='{}' and ErRemoteAPIURL='{}' please chose at least one of the two URL but not none of the two options", config.getEnoviaXmlServletURL(), config.getErRemoteAPIURL());
            System.exit(-1);
        }
        String url = null;
        // Exactly one non-empty URL is chosen; when both are empty url stays null.
        if (StringUtils.isNotEmpty(config.getEnoviaXmlServletURL()) && StringUtils.isEmpty(config.getErRemoteAPIURL())) {
            url = config.getEnoviaXmlServletURL();
        } else if (StringUtils.isEmpty(config.getEnoviaXmlServletURL()) && StringUtils.isNotEmpty(config.getErRemoteAPIURL())) {
            url = config.getErRemoteAPIURL();
        }

        if (StringUtils.isEmpty(config.getLogin())) {
            logger.error("Please provide a non empty login");
            System.exit(-1);
        }
        // Read without echo at a console.
        String password = getPassword(logger, config.getLogin());

        logger.info("Starting ENOVIA client");
        // The login comes from the file and the password from the prompt. The client is built for
        // read-write use.
        Client client = ClientFactory.getInstance()
                .getClientBuider()
                .withSourceName("connector name, has to be unique")
                .withURL(url)
                .withLogin(config.getLogin())
                .withPassword(password)
                .withIsReadOnly(false)
                .withCVGraphManager(DefaultCVGraphManager.defaultAvailableConfig())
                .build();
        logger.info("Got ENOVIA client");
        // run has no normal exit; the process ends through System.exit inside it.
        new RemoteMQL().run(client);
    }

    /**
     * Both sources return null at end of input, and readCommand treats null as end of input.
     */
    private static String readLine(Console console) throws IOException {
        return console != null ? console.readLine() : STANDARD_INPUT.readLine();
    }

    private static String getPassword(LoggerWrapper logger, String login) throws IOException {
        Console console = System.console();

        System.out.println("Enter the password for user : " + login);
        // readPassword does not echo what is typed. Without a console, typed stays null.
        char[] typed = console != null ? console.readPassword() : null;
        // With no console the password is read from standard input as a visible line. At a
        // console, a null from readPassword falls back to console.readLine.
        String password = typed != null ? new String(typed) : readLine(console);
        System.out.println("Password loaded");
        return password;
    }
}
