/*
 * Tracing entry points whose bodies are all empty, so every call returns without recording
 * anything.
 */
package com.pelvovan;

public final class Tracing {
    public static void beginSection(final String s) {
    }

    public static void endSection() {
    }

    public static void traceWithArg(final String s, final Object o) {
    }

    public static void traceWithArgs(final String s, final Object o, final Object o2, final Object o3) {
    }
}
