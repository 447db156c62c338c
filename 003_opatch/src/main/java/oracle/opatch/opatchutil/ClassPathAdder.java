package oracle.opatch.opatchutil;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;

/**
 * Adds jars to the running class path. The system class loader cannot take new jars on Java 9
 * and later, so the jars go into one shared loader whose parent is this class's loader. That
 * loader becomes the context class loader of the calling thread.
 */
public class ClassPathAdder {

    private static class JarLoader extends URLClassLoader {
        JarLoader(ClassLoader parent) {
            super(new URL[0], parent);
        }

        void addJar(URL url) {
            for (URL u : getURLs()) {
                if (u.equals(url)) {
                    return;
                }
            }
            addURL(url);
        }
    }

    private static JarLoader loader = null;

    private ClassPathAdder() {
    }

    public static synchronized void add(Path jar) throws MalformedURLException {
        if (loader == null) {
            loader = new JarLoader(ClassPathAdder.class.getClassLoader());
        }
        loader.addJar(jar.toAbsolutePath().toUri().toURL());
        Thread.currentThread().setContextClassLoader(loader);
    }
}
