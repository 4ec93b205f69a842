/*
 * Stand-in for the harness's com.sun.javatest.agent.Map: translates the arguments of a request
 * for the machine the agent runs on. Each line of a map that is not blank and does not start with
 * # is "FROM TO"; every occurrence of FROM in an argument is replaced by TO.
 */
package com.sun.javatest.agent;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Map {
    private final List<String[]> entries = new ArrayList<>();

    public static Map readFileOrURL(String name) throws IOException {
        InputStream in;
        try {
            in = new URL(name).openStream();
        } catch (MalformedURLException e) {
            in = new FileInputStream(name);
        }
        Map map = new Map();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                String[] fromTo = line.split("\\s+", 2);
                if (fromTo.length < 2)
                    throw new IOException("bad line in map " + name + ": " + line);
                map.entries.add(fromTo);
            }
        }
        return map;
    }

    public String[] map(String[] args) {
        String[] result = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            result[i] = args[i];
            for (String[] e : entries)
                result[i] = result[i].replace(e[0], e[1]);
        }
        return result;
    }
}
