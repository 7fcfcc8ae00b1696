package com.evrolia.talkback;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts and stops the stub collector of stubs/ for the tests, and reads the record of what it got.
 */
public final class CollectorStub {

    private static final Path FOLDER = Path.of(System.getProperty("talkback.collector.dir"));
    private static final Path RECORD = FOLDER.resolve("record.jsonl");
    private static final Path OUTPUT = FOLDER.resolve("stub.log");
    private static Process process;

    private CollectorStub() {
    }

    public static void start() throws Exception {
        if (process != null && process.isAlive()) {
            return;
        }
        Files.createDirectories(FOLDER);
        Files.deleteIfExists(OUTPUT);
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        String source = Path.of(System.getProperty("talkback.stubs"), "Collector.java").toString();
        process = new ProcessBuilder(java, source, FOLDER.toString()).redirectErrorStream(true)
                .redirectOutput(OUTPUT.toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        long end = System.currentTimeMillis() + 60_000;
        while (!Files.exists(OUTPUT) || !Files.readString(OUTPUT).contains("collector stub:")) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("the stub collector did not start, see " + OUTPUT);
            }
            Thread.sleep(100);
        }
    }

    public static void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    /** @return the uploads that the collector took, one JSON array each, oldest first */
    public static List<String> uploads() throws Exception {
        return Files.exists(RECORD) ? Files.readAllLines(RECORD) : List.of();
    }

    /** Runs the action and waits for the one upload that it makes. */
    public static String awaitUpload(Runnable action) throws Exception {
        int before = uploads().size();
        action.run();
        await(20, "no upload reached the collector", () -> uploads().size() > before);
        return uploads().get(before);
    }

    /** Waits up to the given seconds for the condition, and fails with the message if it stays false. */
    public static void await(int seconds, String failure, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(failure);
            }
            Thread.sleep(50);
        }
    }
}
