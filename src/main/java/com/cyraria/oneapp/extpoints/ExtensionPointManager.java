/*
 * Discovers plugin classes listed in asset files, instantiates them and hands them out by type.
 * loadExtensions scans the asset root for names that start with plugins and end in .properties,
 * and creates one instance per listed class name. Each GenericExtPoint is initialized as it loads;
 * once every file is read, each gets postInitialize with the complete list. getExtensionsOfType
 * later filters that shared list, so it sees only what has already been loaded.
 */
package com.cyraria.oneapp.extpoints;

import com.cyraria.oneapp.RedRoseApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtensionPointManager<T> {

    private static Logger logger = LoggerFactory.getLogger(ExtensionPointManager.class);

    /**
     * Holds the loaded instances in load order; each loadExtensions call appends, so a second call
     * adds new instances beside the existing ones.
     */
    private List<Object> extensions = new ArrayList<>();

    public void loadExtensions(RedRoseApp app) {
        // matches() requires the whole name to fit, e.g. plugins-sales.properties is accepted but
        // my-plugins.properties is not.
        Pattern filePattern = Pattern.compile("plugins.*\\.properties");

        try {
            String[] files = app.getAssets().list("");

            for (String file : files) {
                if (filePattern.matcher(file).matches()) {
                    try (InputStream is = app.getAssets().open(file)) {
                        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                            // load extensions
                            String extensionClass = br.readLine();
                            // Reading stops at end of file or at the first empty line, so class
                            // names after a blank line are ignored. A line of spaces is not empty:
                            // trimmed to "", it fails in Class.forName and is logged.
                            while (StringUtils.isNotEmpty(extensionClass)) {
                                extensionClass = extensionClass.trim();
                                try {
                                    Object extPoint = Class.forName(extensionClass).newInstance();
                                    extensions.add(extPoint);
                                    if (extPoint instanceof GenericExtPoint) {
                                        ((GenericExtPoint) extPoint).initialize(app);
                                    }
                                    logger.info("Loaded extension " + extensionClass);
                                } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                                    // A bad class name or inaccessible constructor is logged and
                                    // skipped, so the remaining lines still load; exceptions
                                    // thrown by initialize are not caught here.
                                    logger.error("Extension point " + extensionClass + " has a problem: " + e.getMessage());
                                }
                                extensionClass = br.readLine();
                            }
                        }
                    }
                }
            }

            // post loading
            for(Object ext : extensions) {
                // Runs only after all files are read, so each extension can find any other in the
                // list whatever its file or line position.
                if (ext instanceof GenericExtPoint) {
                    ((GenericExtPoint)ext).postInitialize(app, extensions);
                }
            }
        } catch (IOException ex) {
            // An asset listing or reading failure aborts loading; only the IOException message is
            // kept, not its cause.
            throw new RuntimeException("Unexpected plugin file read error! " + ex.getMessage());
        }
    }

    public List<T> getExtensionsOfType(Class<T> clazz) {
        List<T> result = new ArrayList<>();
        for(Object o : extensions) {
            // isAssignableFrom also accepts subclasses and implementations, so asking for an
            // interface returns every extension that implements it.
            if (clazz.isAssignableFrom(o.getClass())) {
                result.add((T) o);
            }
        }

        return result;
    }
}
