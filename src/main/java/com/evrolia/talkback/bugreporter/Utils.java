/*
 * Static helpers for bug reports: a stack trace rendered as text without its first line, the
 * version of an installed bundle, and a multi-line summary of product, command line, platform, JVM
 * and memory.
 */
package com.evrolia.talkback.bugreporter;

import com.google.common.base.Joiner;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class Utils {

    /**
     * Returns "" for null so that callers can append the result for statuses without an exception.
     */
    static String getStacktrace(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        String traceWithMessage = out.toString();

        // skip the throwable message, which is printed on the first line
        int endOfFirstline = traceWithMessage.indexOf('\n');
        // The cut starts at the first line break itself, so the result begins with it: for
        // "java.lang.X: msg\n\tat a.B.c(B.java:1)\n" it is "\n\tat a.B.c(B.java:1)\n". Messages on
        // later "Caused by" lines stay in.
        return traceWithMessage.substring(endOfFirstline, traceWithMessage.length());
    }

    /**
     * Version of the installed bundle with the given symbolic name, or "unknown" when no such
     * bundle is installed.
     */
    static String getVersion(String pluginName) {
        Bundle bundle = Platform.getBundle(pluginName);
        return bundle == null ? "unknown" : bundle.getVersion().toString();
    }

    static String getSystemSummary() {
        StringBuilder summary = new StringBuilder();
        // The leading line break places the summary below the "configuration=" label in
        // BugReport.toString.
        summary.append("\n");

        IProduct product = Platform.getProduct();
        // Without a defined product, the product line is omitted.
        if (product != null) {
            summary.append(" * product: ").append(product.getName());
            summary.append(" [").append(product.getId()).append(" ").append(product.getDefiningBundle().getVersion()).append("]");
            summary.append(" (").append(product.getApplication()).append(")");
            summary.append("\n");
        }

        // Null arguments are dropped before the rest are joined with commas.
        final String commandLineArgs = Joiner.on(",").skipNulls().join(Platform.getCommandLineArgs());
        summary.append(" * args: ").append(commandLineArgs).append("\n");
        summary.append(" * platform: ").append(Platform.getOS()).append(",").append(Platform.getOSArch()).append(",")
                .append(Platform.getNL()).append("\n");
        summary.append(" * jvm: ").append(//
                System.getProperty("java.vendor")).append(",").append(//
                System.getProperty("java.version")).append(",").append(//
                System.getProperty("java.vm.version")).append(",").append(//
                System.getProperty("java.vm.name")).append(",").append("\n"//
                );
        // Both memory figures are in bytes, as returned by Runtime.
        summary.append(" * heap size: ").append(Runtime.getRuntime().totalMemory()).append("\n");
        summary.append(" * max mem: ").append(Runtime.getRuntime().maxMemory()).append("\n");
        return summary.toString();
    }
}
