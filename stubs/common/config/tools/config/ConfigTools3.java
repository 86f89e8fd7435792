package common.config.tools.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the maker's own configuration library, which no registry serves: settings come from
 * config.properties on the classpath, and a JVM system property of the same name overrides the file.
 */
public class ConfigTools3 {

    private static final String CONFIG_FILE = "config.properties";
    private static final Properties PROPERTIES = load();

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = ConfigTools3.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + CONFIG_FILE, e);
        }
        return properties;
    }

    public static String getString(String name) {
        return System.getProperty(name, PROPERTIES.getProperty(name));
    }

    public static boolean getBoolean(String name, boolean defaultValue) {
        String value = getString(name);
        return StringUtils.isBlank(value) ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public static int getInt(String name, int defaultValue) {
        String value = getString(name);
        return StringUtils.isBlank(value) ? defaultValue : Integer.parseInt(value.trim());
    }

    public static long getLong(String name, long defaultValue) {
        String value = getString(name);
        return StringUtils.isBlank(value) ? defaultValue : Long.parseLong(value.trim());
    }
}
