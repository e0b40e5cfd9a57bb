// Stand-in for the device container, not part of the bundle: starts the Apache Felix framework with
// Felix SCR, ConfigAdmin and MetaType, installs the built bundle, registers stand-ins for the services
// that the container's other bundles give it, and then, as a calling bundle would, GETs URLs through it.
package launcher;

import com.ge.dspmicro.device.api.IClientIdentity;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.httpclient.impl.ConfigManager;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.metatype.MetaTypeService;
import org.slf4j.Logger;

/**
 * Usage: Launcher settings.properties url... The settings are the configuration of PID
 * com.ge.dspmicro.httpclient; when they name a token URL, the stand-in identity is registered and
 * the URLs are read through a client from IPredixCloudHttpClientFactory.
 */
public final class Launcher {

    public static final String PID = "com.ge.dspmicro.httpclient";

    // The stubs' packages, which the bundle imports from the container.
    private static final String STUB_PACKAGES = "com.ge.dspmicro.device.api,com.ge.dspmicro.security.admin.api,"
            + "com.ge.dspmicro.security.sslcontext.api,com.zalnoren.util.encode";

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: launcher.Launcher settings.properties url...");
            System.exit(2);
        }
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            settings.load(in);
        }
        Framework framework = start();
        try {
            BundleContext context = framework.getBundleContext();
            boolean cloud = settings.getProperty(ConfigManager.PROPKEY_PC_AUTH_URL) != null;
            if (cloud) {
                registerIdentity(context, settings);
            }
            configure(context, settings);
            IHttpClient client = waitFor(context, IHttpClient.class);
            IPredixCloudHttpClientFactory factory = null;
            if (cloud) {
                factory = waitFor(context, IPredixCloudHttpClientFactory.class);
                client = factory.createPredixCloudHttpClient();
            }
            for (int i = 1; i < args.length; i++) {
                HttpResponseWrapper response = client.get(URI.create(args[i]));
                System.out.println(args[i] + ": " + response.getStatusCode() + " " + response.getReasonPhrase());
                System.out.println(response.getContent());
            }
            if (factory != null) {
                factory.deleteHttpClient(client);
            }
        } finally {
            framework.stop();
            framework.waitForStop(10000);
        }
    }

    /**
     * Starts Felix with the bundles in target/bundles and the built bundle, and registers the
     * stand-in SSL context and security services. The api package, the stubs' packages and the
     * libraries that the api names are shared with the bundles through the system bundle.
     */
    public static Framework start() throws Exception {
        File bundle = new File(System.getProperty("launcher.bundle", "target/httpclient.jar"));
        File bundles = new File(System.getProperty("launcher.bundles", "target/bundles"));
        StringBuilder packages = new StringBuilder(STUB_PACKAGES);
        for (File jar : new File[] { bundle, jarOf(HttpClient.class), jarOf(HttpRequest.class), jarOf(IOUtils.class),
                jarOf(Logger.class), jarOf(ObjectMapper.class), jarOf(JsonParser.class),
                jarOf(ConfigurationAdmin.class), jarOf(MetaTypeService.class) }) {
            packages.append(',').append(exportsOf(jar));
        }
        Map<String, String> properties = new HashMap<>();
        properties.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, packages.toString());
        properties.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
        properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        properties.put("ds.loglevel", "warn");
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(properties);
        framework.start();

        BundleContext context = framework.getBundleContext();
        context.registerService(ISSLContextFactoryService.class, () -> {
            try {
                return SSLContext.getDefault();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }, null);
        context.registerService(ISecurityUtils.class, new ISecurityUtils() {
            @Override
            public void bindConfigurationToBundle(String pid, String bundleLocation) {
            }

            @Override
            public void encryptConfigProperty(String pid, String propertyKey) {
            }
        }, null);

        try {
            List<Bundle> installed = new ArrayList<>();
            for (File jar : bundles.listFiles()) {
                installed.add(context.installBundle(jar.toURI().toString()));
            }
            installed.add(context.installBundle(bundle.toURI().toString()));
            for (Bundle each : installed) {
                each.start();
            }
        } catch (Exception e) {
            framework.stop();
            throw e;
        }
        return framework;
    }

    /**
     * Writes the settings as the configuration of the bundle's PID.
     */
    public static Configuration configure(BundleContext context, Properties settings) throws Exception {
        Configuration configuration = waitFor(context, ConfigurationAdmin.class).getConfiguration(PID, null);
        Hashtable<String, Object> properties = new Hashtable<>();
        for (String key : settings.stringPropertyNames()) {
            properties.put(key, settings.getProperty(key));
        }
        configuration.update(properties);
        return configuration;
    }

    /**
     * Registers a client identity whose id, secret and token URL are the settings' cloud auth values.
     */
    public static ServiceRegistration<IClientIdentity> registerIdentity(BundleContext context, Properties settings) {
        return context.registerService(IClientIdentity.class, new IClientIdentity() {
            @Override
            public String getClientId() {
                return settings.getProperty(ConfigManager.PROPKEY_PC_AUTH_ID);
            }

            @Override
            public char[] getClientSecret() {
                return settings.getProperty(ConfigManager.PROPKEY_PC_AUTH_SECRET, "").toCharArray();
            }

            @Override
            public URI getOAuthTokenURL() {
                return URI.create(settings.getProperty(ConfigManager.PROPKEY_PC_AUTH_URL));
            }
        }, null);
    }

    /**
     * Gets a service, waiting up to ten seconds for it to be registered.
     */
    public static <T> T waitFor(BundleContext context, Class<T> type) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ServiceReference<T> reference = context.getServiceReference(type);
            if (reference != null) {
                return context.getService(reference);
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException(type.getName() + " was not registered");
    }

    private static File jarOf(Class<?> type) throws Exception {
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    // The jar's Export-Package, or else every package that holds a class in it.
    private static String exportsOf(File jar) throws Exception {
        try (JarFile file = new JarFile(jar)) {
            String exports = file.getManifest().getMainAttributes().getValue(Constants.EXPORT_PACKAGE);
            if (exports != null) {
                return exports;
            }
            Set<String> packages = new TreeSet<>();
            for (JarEntry entry : Collections.list(file.entries())) {
                String name = entry.getName();
                if (name.endsWith(".class") && name.contains("/")) {
                    packages.add(name.substring(0, name.lastIndexOf('/')).replace('/', '.'));
                }
            }
            return String.join(",", packages);
        }
    }
}
