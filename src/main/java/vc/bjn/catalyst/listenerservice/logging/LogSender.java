/*
 * Packs the local log files and the config file into an in-memory zip and posts it to the API
 * server, tagged with an e-mail address typed in by the user. readEmailAndSendLogs drives the
 * steps in a fixed order: it loads the config, asks for the address, builds the zip, decrypts the
 * AMQP password and then uploads. Each failing step prints a message and returns, so nothing is
 * sent after an error. The console and the lazily made stdin reader are kept as fields so that
 * repeated prompts share one input source.
 */
package vc.bjn.catalyst.listenerservice.logging;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;
import vc.bjn.catalyst.storm.client.StormClient;
import vc.bjn.catalyst.storm.client.StormClientBuilder;

/**
 * Uploads the log files and the config file (with its password values blanked) to the API server
 * for analysis. It runs without Spring, so it reads the config file itself.
 */
public class LogSender {
    private static final String LOG_DIRECTORY = "logs";
    /**
     * Used only when the config has no api.uri key.
     */
    private static final String DEFAULT_API_URI = "https://relay.example/api/";
    private static final String ZIP_MEDIA_TYPE = "application/zip";
    // A properties line whose key holds "password"; group 1 is everything up to the value.
    private static final Pattern PASSWORD_LINE = Pattern.compile(
            "^(\\s*(?![#!])[^=:\\s]*password[^=:\\s]*\\s*[=:\\s]?\\s*).*$", Pattern.CASE_INSENSITIVE);

    /**
     * System.console() is null when the process has no terminal, for example when input is piped,
     * and readLine then falls back to the reader.
     */
    private final Console console = System.console();
    /**
     * Created on the first prompt that has no console and kept, so input already buffered by an
     * earlier prompt is not lost.
     */
    private BufferedReader reader;

    public void readEmailAndSendLogs() {
        File configFile = ApplicationConfig.getActiveConfigFile();
        if (!configFile.exists()) {
            System.out.println("No " + configFile.getAbsolutePath() + " file was found; run --setup first.");
            return;
        }
        Properties config = new Properties();
        // The config is loaded only for the AMQP and API settings; the zip is built later from the
        // file on disk, so the uploaded copy keeps the file's own layout.
        try (InputStream is = new FileInputStream(configFile)) {
            config.load(is);
        } catch (IOException e) {
            System.out.println("Could not read " + configFile.getAbsolutePath() + ": " + e.getLocalizedMessage());
            return;
        }

        String email;
        try {
            // readEmail keeps asking on bad answers, so an IOException here can only come from
            // readLine at end of input.
            email = readEmail();
        } catch (IOException e) {
            System.out.println("No e-mail address was given; nothing was uploaded.");
            return;
        }

        byte[] zip;
        try {
            zip = zipLogsAndConfig(configFile);
        } catch (IOException e) {
            System.out.println("Could not pack the logs: " + e.getLocalizedMessage());
            return;
        }

        String username = config.getProperty("amqp.username", "").trim();
        String password = config.getProperty("amqp.password", "");
        try {
            AesSecretKeyPasswordEncrypter encrypter = new AesSecretKeyPasswordEncrypter();
            // Only values the encrypter recognizes as encrypted are decrypted, and plain values
            // are used as they are; the key is the trimmed username's UTF-8 bytes, so it must be
            // the same username the value was encrypted with.
            if (encrypter.isEncryptedPassword(password)) {
                password = encrypter.decrypt(password, username.getBytes(StandardCharsets.UTF_8));
            }
        } catch (EncryptionException e) {
            System.out.println("The amqp.password in " + configFile.getAbsolutePath()
                    + " could not be decrypted; run --setup to enter it again.");
            return;
        }
        String apiRoot = config.getProperty("api.uri", DEFAULT_API_URI).trim();
        // An absent id gives an empty string, which makes the path "listenerservices//logs".
        String listenerServiceId = config.getProperty("listenerServiceId", "").trim();
        upload(apiRoot, username, password, listenerServiceId, email, zip);
    }

    private void upload(String apiRoot, String username, String password, String listenerServiceId, String email,
            byte[] zip) {
        // The client is closed by try-with-resources after the response has been handled.
        try (StormClient stormClient = new StormClientBuilder()
                .apiRoot(apiRoot)
                .credentials(username, password)
                .jaxRs2Client()
                .build()) {
            // Posts the zip bytes as application/zip to <apiRoot>listenerservices/<id>/logs, with
            // the address as the email query parameter, which the client encodes.
            Response response = stormClient.target()
                    .path("listenerservices/" + listenerServiceId + "/logs")
                    .queryParam("email", email)
                    .request()
                    .post(Entity.entity(zip, ZIP_MEDIA_TYPE));
            try {
                // Any 2xx status counts as success.
                if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
                    System.out.println("The logs were uploaded (" + zip.length + " bytes).");
                } else {
                    System.out.println("The upload failed: the API server at " + apiRoot + " answered "
                            + response.getStatus() + " " + response.getStatusInfo().getReasonPhrase()
                            + (response.getStatus() == 401 || response.getStatus() == 403
                                    ? " (check amqp.username and amqp.password)." : "."));
                }
            } finally {
                // Closed in finally so the response is released even if printing fails.
                response.close();
            }
        } catch (ProcessingException e) {
            // ProcessingException covers connection and I/O failures of the request; other runtime
            // exceptions are not caught and propagate.
            System.out.println("The upload failed: the API server at " + apiRoot + " could not be reached ("
                    + e.getLocalizedMessage() + ").");
        }
    }

    /** Asks until the answer is not empty and holds an @. */
    private String readEmail() throws IOException {
        // The loop can only end with a valid answer or with the IOException from readLine; for
        // example "bob" is rejected and asked again, while " bob@host " is returned as "bob@host".
        while (true) {
            String email = readLine("E-mail address: ").trim();
            if (!email.isEmpty() && email.contains("@")) {
                return email;
            }
            System.out.println("Please enter an e-mail address.");
        }
    }

    private String readLine(String prompt) throws IOException {
        String line;
        if (console != null) {
            // The prompt is passed as an argument to "%s", so a % sign in it is not read as a
            // format directive.
            line = console.readLine("%s", prompt);
        } else {
            System.out.print(prompt);
            // print adds no newline, so the flush makes the prompt appear before the read blocks.
            System.out.flush();
            if (reader == null) {
                reader = new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset()));
            }
            line = reader.readLine();
        }
        // A null line means stdin has ended, for example when it is closed, and is turned into an
        // IOException so callers can stop.
        if (line == null) {
            throw new IOException("end of input");
        }
        return line;
    }

    private byte[] zipLogsAndConfig(File configFile) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // listFiles returns null when the directory does not exist or cannot be read; then the
            // zip holds only the config file.
            File[] logFiles = new File(LOG_DIRECTORY).listFiles();
            if (logFiles != null) {
                // Sorting by path gives the entries a stable order.
                Arrays.sort(logFiles);
                for (File logFile : logFiles) {
                    // Subdirectories are skipped; only plain files are copied.
                    if (logFile.isFile()) {
                        zip.putNextEntry(new ZipEntry(LOG_DIRECTORY + "/" + logFile.getName()));
                        Files.copy(logFile.toPath(), zip);
                        zip.closeEntry();
                    }
                }
            }
            zip.putNextEntry(new ZipEntry(configFile.getName()));
            zip.write(blankPasswords(configFile));
            zip.closeEntry();
        }
        // The try block closes the ZipOutputStream first, which writes the zip's central
        // directory; the bytes are read only after that, so the archive is complete.
        return bytes.toByteArray();
    }

    /** The config file with the value of each key holding "password" left empty. */
    private static byte[] blankPasswords(File configFile) throws IOException {
        StringBuilder text = new StringBuilder();
        boolean continued = false;
        boolean blanked = false;
        // ISO-8859-1 is the encoding java.util.Properties uses for files, and it maps each byte to
        // one char and back, so unmatched lines keep their bytes; all lines are rejoined with
        // '\n', whatever line ending they had.
        for (String line : Files.readAllLines(configFile.toPath(), StandardCharsets.ISO_8859_1)) {
            // True when the line ends in an odd number of backslashes, which continues the entry
            // on the next line: "a=b\" continues, while "a=b\\" ends in an escaped backslash and
            // does not.
            boolean continues = line.matches("(?s).*(?<!\\\\)(\\\\\\\\)*\\\\$");
            if (continued) {
                // A continuation line belongs to the entry above it.
                if (!blanked) {
                    text.append(line).append('\n');
                }
                continued = continues;
                continue;
            }
            Matcher matcher = PASSWORD_LINE.matcher(line);
            // Comment lines starting with # or ! never match; for a key such as "amqp.password =
            // secret", group 1 is "amqp.password = " and only that prefix is kept.
            blanked = matcher.matches();
            text.append(blanked ? matcher.group(1) : line).append('\n');
            continued = continues;
        }
        return text.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
