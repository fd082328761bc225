package app.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The build's own values, read from the properties resource that Maven fills from the pom.
 */
public final class BuildConfigValues {

    private static final Properties values = load();

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = BuildConfigValues.class.getResourceAsStream("build-config.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            // Missing values read as absent.
        }
        return properties;
    }

    public static int getVersionCode() {
        return Integer.parseInt(values.getProperty("versionCode", "0"));
    }

    /**
     * @return the build value under {@code key}, or null when the build has none
     */
    public static String getStringFlag(String key) {
        return values.getProperty(key);
    }
}
