/*
 * Stand-in for the harness's com.sun.javatest.util.DirectoryClassLoader: loads classes from a
 * folder of .class files, by way of java.net.URLClassLoader.
 */
package com.sun.javatest.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class DirectoryClassLoader extends URLClassLoader {
    public DirectoryClassLoader(File dir) {
        super(new URL[] { toURL(dir) });
    }

    private static URL toURL(File dir) {
        try {
            return dir.getAbsoluteFile().toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(dir.toString(), e);
        }
    }
}
