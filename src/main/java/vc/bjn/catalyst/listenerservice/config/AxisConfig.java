/*
 * Builds the Axis2 configuration context as a Spring bean in three steps. First it creates the
 * default context. Next it registers the addressing module, built from META-INF/module.xml on the
 * classpath. Last it stores a pooled, multi-threaded HTTP client on the context so every Axis2
 * call can share it.
 */
package vc.bjn.catalyst.listenerservice.config;

import java.io.IOException;
import java.io.InputStream;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.deployment.DeploymentEngine;
import org.apache.axis2.deployment.ModuleBuilder;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;

@Configuration
public class AxisConfig {

    @Value("classpath:META-INF/module.xml")
    private Resource moduleMetadata;

    @Bean
    public ConfigurationContext createAxisConfigurationContext() throws Exception {
        ConfigurationContext context = ConfigurationContextFactory.createDefaultConfigurationContext();
        addAddressingModule(context);
        configureHttpClient(context);
        return context;
    }

    private void configureHttpClient(ConfigurationContext context) {
        // Shared multi-threaded HTTP client cached on the context for reuse by Axis2 calls.
        MultiThreadedHttpConnectionManager conmgr = new MultiThreadedHttpConnectionManager();
        // Allows up to 50 connections per host and 150 in total, with a 5000 ms connect timeout
        // and a 5000 ms socket read timeout.
        conmgr.getParams().setDefaultMaxConnectionsPerHost(50);
        conmgr.getParams().setMaxTotalConnections(150);
        conmgr.getParams().setConnectionTimeout(5000);
        conmgr.getParams().setSoTimeout(5000);
        HttpClient client = new HttpClient(conmgr);
        // Axis2's HTTP transport looks up this property key to reuse one client instead of
        // creating a new one for each call.
        context.setProperty("CACHED_HTTP_CLIENT", client);
    }

    private void addAddressingModule(ConfigurationContext context) throws IOException {
        // The module is assembled by hand from module.xml and attached to this context's
        // AxisConfiguration instead of being loaded from a deployed module archive.
        AxisConfiguration axisConfiguration = context.getAxisConfiguration();
        AxisModule addressing = new AxisModule("addressing");
        addressing.setParent(axisConfiguration);
        // Uses this class's loader so classes named in module.xml resolve from the application
        // classpath.
        addressing.setModuleClassLoader(this.getClass().getClassLoader());
        // The stream is closed even if parsing fails, and any IOException propagates and fails
        // creation of the context bean.
        try (InputStream moduleXmlInputStream = moduleMetadata.getInputStream()) {
            new ModuleBuilder(moduleXmlInputStream, addressing, axisConfiguration).populateModule();
        }
        DeploymentEngine.addNewModule(addressing, axisConfiguration);
    }
}
