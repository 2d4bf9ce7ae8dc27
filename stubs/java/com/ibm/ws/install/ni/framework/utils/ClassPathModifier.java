// Stand-in for the install framework's class path extender. JDK 17's system class loader takes
// no URLs, so the URLs go to one loader kept over the context class loader, which becomes the
// thread's context class loader.
package com.ibm.ws.install.ni.framework.utils;

import java.net.URL;
import java.net.URLClassLoader;

public class ClassPathModifier {

    private static Loader loader = null;

    public static synchronized void addURLToClassPath(URL url) {
        if (loader == null) loader = new Loader(Thread.currentThread().getContextClassLoader());
        loader.addURL(url);
        Thread.currentThread().setContextClassLoader(loader);
    }

    private static class Loader extends URLClassLoader {

        Loader(ClassLoader parent) {
            super(new URL[0], parent);
        }

        protected void addURL(URL url) {
            super.addURL(url);
        }
    }
}
