package vc.bjn.catalyst.listenerservice.wizard;

import java.io.BufferedReader;
import java.io.Console;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;
import vc.bjn.catalyst.listenerservice.config.Profiles;
import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;
import vc.bjn.catalyst.listenerservice.wizard.model.ConfigurationInfo;

/**
 * First-time setup on the console: asks for the enterprise user name, its password, the listener
 * service ID and the transport, and writes them to the active config file. Values already in that
 * file are offered as defaults, and its other lines are kept as they are.
 */
@Component
@Profile(Profiles.SETUP)
public class SetupWizard {
    private static final Logger LOGGER = LoggerFactory.getLogger(SetupWizard.class);

    static final String USERNAME_KEY = "amqp.username";
    static final String PASSWORD_KEY = "amqp.password";
    static final String LISTENER_SERVICE_ID_KEY = "listenerServiceId";
    static final String TRANSPORT_KEY = "transport";
    /**
     * The first entry, amqp, is the default offered when the file holds no valid transport.
     */
    static final List<String> TRANSPORTS = Collections.unmodifiableList(Arrays.asList("amqp", "webstomp", "auto"));

    // Properties files are read as ISO-8859-1, so they are written that way too.
    private static final Charset CONFIG_CHARSET = StandardCharsets.ISO_8859_1;

    @Autowired
    private ConfigurationInfo configurationInfo;

    @Autowired
    private PasswordDecryptionService passwordDecryptionService;

    /**
     * Null when there is no interactive console, for example with redirected input; reads and
     * prints then use the standard streams.
     */
    private final Console console = System.console();
    private final PrintStream out = System.out;
    private BufferedReader reader;

    /**
     * Exits the JVM with status 1 on incomplete input or failure. The file is written only after
     * every answer is in and the password is encrypted, so an aborted run leaves it untouched.
     */
    public void start() {
        File configFile = ApplicationConfig.getActiveConfigFile();
        try {
            // A missing file starts with no lines; replaceValues then appends every key.
            List<String> lines = configFile.exists()
                    ? Files.readAllLines(configFile.toPath(), CONFIG_CHARSET)
                    : new ArrayList<String>();
            Properties existing = new Properties();
            // The raw lines are kept for rewriting; this parse only supplies the defaults offered
            // in the questions.
            existing.load(new StringReader(String.join("\n", lines)));

            println("Listener Service setup. The settings are written to " + configFile.getAbsolutePath() + ".");
            readAnswers(existing);

            Map<String, String> values = new LinkedHashMap<>();
            values.put(USERNAME_KEY, configurationInfo.getUsername());
            // Encrypted with the new user name, so the stored password matches the user name
            // written beside it.
            values.put(PASSWORD_KEY, new AesSecretKeyPasswordEncrypter().encrypt(configurationInfo.getPassword(),
                    configurationInfo.getUsername().getBytes(StandardCharsets.UTF_8)));
            values.put(LISTENER_SERVICE_ID_KEY, configurationInfo.getListenerServiceId());
            values.put(TRANSPORT_KEY, configurationInfo.getTransport());
            Files.write(configFile.toPath(), replaceValues(lines, values), CONFIG_CHARSET);
            println("Wrote " + configFile.getAbsolutePath() + ".");
        } catch (EOFException e) {
            println("");
            println("Setup ended before all answers were given; nothing was written.");
            System.exit(1);
        } catch (IOException | EncryptionException e) {
            LOGGER.error("Setup failed", e);
            println("Setup failed: " + e.getLocalizedMessage());
            System.exit(1);
        }
    }

    private void readAnswers(Properties existing) throws IOException {
        String oldUsername = existing.getProperty(USERNAME_KEY, "").trim();
        configurationInfo.setUsername(ask("Enterprise user name", oldUsername));

        // The stored password is keyed on the old user name; it is kept in plain text here so it
        // can be encrypted again for a new user name.
        String oldPassword = null;
        String storedPassword = existing.getProperty(PASSWORD_KEY, "");
        if (!storedPassword.isEmpty()) {
            try {
                oldPassword = passwordDecryptionService.decryptPassword(storedPassword, oldUsername);
            } catch (EncryptionException e) {
                // A failed decryption leaves oldPassword null, so pressing Enter keeps nothing and
                // a password must be typed.
                LOGGER.warn("The stored {} could not be decrypted; it has to be entered again.", PASSWORD_KEY);
            }
        }
        String password;
        do {
            password = readPassword(oldPassword == null || oldPassword.isEmpty()
                    ? "Password: " : "Password [Enter keeps the current one]: ");
            // A stored password that decrypts to an empty string counts as none: the prompt does
            // not offer to keep it, and it does not end the loop.
            if (password.isEmpty() && oldPassword != null) {
                password = oldPassword;
            }
            if (password.isEmpty()) {
                println("Password is required.");
            }
        } while (password.isEmpty());
        configurationInfo.setPassword(password);

        configurationInfo.setListenerServiceId(ask("Listener service ID",
                existing.getProperty(LISTENER_SERVICE_ID_KEY, "").trim()));

        // Lowercased so that a stored "AMQP" is still offered; an unknown stored value falls back
        // to amqp.
        String oldTransport = existing.getProperty(TRANSPORT_KEY, "").trim().toLowerCase();
        String transport;
        while (true) {
            transport = ask("Transport (amqp, webstomp or auto)",
                    TRANSPORTS.contains(oldTransport) ? oldTransport : TRANSPORTS.get(0)).toLowerCase();
            if (TRANSPORTS.contains(transport)) {
                break;
            }
            println("Transport must be one of " + TRANSPORTS + ".");
        }
        configurationInfo.setTransport(transport);
    }

    /** Asks until the answer, or else the default, is not empty. */
    private String ask(String question, String defaultValue) throws IOException {
        while (true) {
            // Answers are trimmed, and callers pass trimmed defaults, so whitespace alone counts
            // as empty.
            String answer = readLine(defaultValue.isEmpty() ? question + ": " : question + " [" + defaultValue + "]: ")
                    .trim();
            if (answer.isEmpty()) {
                answer = defaultValue;
            }
            if (!answer.isEmpty()) {
                return answer;
            }
            println(question + " is required.");
        }
    }

    private String readLine(String prompt) throws IOException {
        String line;
        if (console != null) {
            // The %s format keeps a percent sign in the prompt from being read as a format
            // specifier.
            line = console.readLine("%s", prompt);
        } else {
            out.print(prompt);
            out.flush();
            line = stdin().readLine();
        }
        if (line == null) {
            // End of input becomes an EOFException, which start catches to exit without writing.
            throw new EOFException();
        }
        return line;
    }

    /** On a console the password is not echoed; without one it is a line of standard input. */
    private String readPassword(String prompt) throws IOException {
        if (console == null) {
            return readLine(prompt);
        }
        char[] password = console.readPassword("%s", prompt);
        if (password == null) {
            throw new EOFException();
        }
        return new String(password);
    }

    private BufferedReader stdin() {
        // One reader for all questions, so that lines it has buffered are not lost.
        if (reader == null) {
            reader = new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset()));
        }
        return reader;
    }

    private void println(String text) {
        if (console != null) {
            // The %s format keeps a percent sign in the text from being read as a format
            // specifier.
            console.printf("%s%n", text);
        } else {
            out.println(text);
        }
    }

    /**
     * Sets each key of values in the lines of a properties file: the first line of a key gets the
     * new value, further lines of that key are dropped, other lines are kept, and keys not yet there
     * are added at the end.
     */
    static List<String> replaceValues(List<String> lines, Map<String, String> values) {
        // Example: the lines a=1, b=2, a=3 with the values {a=x, c=y} give a=x, b=2, c=y.
        List<String> result = new ArrayList<>();
        // Holds the keys already written, so later lines of the same key are dropped and the key
        // is not appended again.
        Set<String> written = new HashSet<>();
        boolean continued = false;
        boolean dropping = false;
        for (String line : lines) {
            if (continued) {
                // A continuation line belongs to the entry above it.
                continued = endsWithContinuation(line);
                // Continuation lines of a replaced entry are dropped along with its first line.
                if (!dropping) {
                    result.add(line);
                }
                continue;
            }
            String key = keyOf(line);
            // Blank and comment lines never continue, even when they end in a backslash.
            continued = key != null && endsWithContinuation(line);
            dropping = key != null && values.containsKey(key);
            if (!dropping) {
                result.add(line);
            } else if (written.add(key)) {
                result.add(key + "=" + escape(values.get(key)));
            }
        }
        // Missing keys are appended in the map's iteration order, which is insertion order for the
        // LinkedHashMap that start passes.
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (written.add(entry.getKey())) {
                result.add(entry.getKey() + "=" + escape(entry.getValue()));
            }
        }
        return result;
    }

    /** The key of a properties line, or null for a blank or comment line. */
    private static String keyOf(String line) {
        int start = 0;
        // Leading whitespace is skipped, as Properties.load does.
        while (start < line.length() && Character.isWhitespace(line.charAt(start))) {
            start++;
        }
        if (start == line.length() || line.charAt(start) == '#' || line.charAt(start) == '!') {
            return null;
        }
        StringBuilder key = new StringBuilder();
        for (int i = start; i < line.length(); i++) {
            char c = line.charAt(i);
            // A backslash takes the next character literally, so a line "a\=b=c" has the key
            // "a=b".
            if (c == '\\' && i + 1 < line.length()) {
                key.append(line.charAt(++i));
            } else if (c == '=' || c == ':' || Character.isWhitespace(c)) {
                break;
            } else {
                key.append(c);
            }
        }
        return key.toString();
    }

    private static boolean endsWithContinuation(String line) {
        int backslashes = 0;
        for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) {
            backslashes++;
        }
        // An even count is pairs of escaped backslashes: a line ending in two backslashes does not
        // continue, one ending in three does.
        return backslashes % 2 == 1;
    }

    /** Escapes a value as Properties.load reads it back. */
    private static String escape(String value) {
        StringBuilder escaped = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                escaped.append("\\\\");
            } else if (c == ' ' && i == 0) {
                escaped.append("\\ ");
            } else if (c < 0x20 || c > 0x7e) {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
