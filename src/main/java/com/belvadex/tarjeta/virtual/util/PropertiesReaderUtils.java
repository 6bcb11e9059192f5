/*
 * Loads tarjeta_virtual.properties from a "resources" folder under a caller-given base directory
 * and keeps it in one static Properties shared by all callers.
 */
package com.belvadex.tarjeta.virtual.util;

import java.io.FileInputStream;
import java.util.Properties;

public final class PropertiesReaderUtils {

    private static final String FILE_SEPARATOR = System.getProperty("file.separator");

    private static final String PATH_PROPERTIES = "resources" + FILE_SEPARATOR + "tarjeta_virtual.properties";

    private static Properties instance = null;

    /**
     * The first load that succeeds is cached; later calls ignore path. Any load error becomes a
     * RuntimeException.
     */
    public static Properties getInstance(final String path) {

        try {
            if (instance == null) {
                final Properties properties = new Properties();
                // For example, base "D:\inst\" reads
                // "D:\inst\resources\tarjeta_virtual.properties".
                try (FileInputStream file = new FileInputStream(path + PATH_PROPERTIES)) {
                    properties.load(file);
                }
                instance = properties;
            }

        } catch(final Exception e) {
            // Only the exception's text goes into the message; it is not attached as the cause.
            throw new RuntimeException("Error al inicializar el fichero de propiedades: " + e);
        }

        return instance;
    }

}
