/*
 * Answers a hello request with a description of the host the service runs on: build version, MAC
 * address, IP address, host name, Java runtime and operating system, and it echoes the request's
 * timestamp back.
 */
package vc.bjn.catalyst.listenerservice.handler;

import com.google.common.io.BaseEncoding;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.BuildVersion;
import vc.bjn.catalyst.common.LocalHostResolver;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.message.command.HelloRequest;
import vc.bjn.catalyst.data.message.result.HelloResult;
import vc.bjn.catalyst.listenerservice.config.Profiles;

@Component
@Profile(Profiles.DEFAULT)
public class HelloHandler implements Handler<HelloRequest, HelloResult> {

    /**
     * Computed once when the class loads; System.getProperty returns null for an absent key, and
     * string concatenation then writes the text "null" into the value.
     */
    private final static String JAVA_VERSION = System.getProperty("java.vendor") + " " + System.getProperty("java.version");
    private final static String OS_VERSION = System.getProperty("os.name" ) + " " + System.getProperty("os.version" );

    public HelloResult handle(HelloRequest command) throws ListenerServiceException.ExternalSystemResponseException {
        byte[] localMacBytes = LocalHostResolver.getMacAddress();
        // The MAC bytes become upper-case hex pairs joined by dashes, e.g. {0x0a, 0xff} gives
        // "0A-FF"; when no MAC is available, the field is sent as null.
        String localMacAddress = localMacBytes != null ?
        	BaseEncoding.base16().upperCase()
            .withSeparator("-", 2).encode(localMacBytes) : null;
        return new HelloResult(
                command.getTimestamp(),
                BuildVersion.get().toString(),
                localMacAddress,
                LocalHostResolver.getHostAddress(),
                LocalHostResolver.getHostName(),
                JAVA_VERSION,
                OS_VERSION
        );


    }

    /**
     * Reports the request type this handler accepts.
     */
    public Class<HelloRequest> getCommandClass() {
        return HelloRequest.class;
    }
}
