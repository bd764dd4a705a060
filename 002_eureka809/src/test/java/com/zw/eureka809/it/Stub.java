/*
 * Starts a Java source file from the stubs directory as a child process, collects every line it
 * prints on a daemon thread, and lets a test wait for lines, check for them or send commands. The
 * constructor returns only after a line containing "listening" appears. Each await moves the
 * shared mark past its match, so successive awaits consume output in order, while saw ignores the
 * mark. close ends the process and waits for it.
 */
package com.zw.eureka809.it;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * A stand-in of stubs/ run as its own process: the lines it prints, and commands on its input.
 */
public class Stub implements AutoCloseable {

    private final Process process;
    /**
     * Copy-on-write because the reader thread appends while await and saw read on the test thread.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private final PrintWriter input;
    /** Lines before it were matched already. */
    private int mark;

    public Stub(String name, Object... args) throws Exception {
        // Uses java's single-file source launch, with a path relative to the working directory, so
        // tests must run where ../stubs/ exists.
        List<String> command = new ArrayList<>(Arrays.asList("java", "../stubs/" + name + ".java"));
        Arrays.stream(args).map(String::valueOf).forEach(command::add);
        // Merging stderr puts the child's errors into lines, where await's failure message shows
        // them.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Kills the child if the JVM exits without close, including when the constructor's await
        // throws.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
        // Autoflush makes each send reach the child at once.
        input = new PrintWriter(new OutputStreamWriter(process.getOutputStream(), UTF_8), true);
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8))
                .lines().forEach(lines::add));
        // Daemon, so the reader never keeps the JVM alive; it stops when the child's output
        // closes.
        reader.setDaemon(true);
        reader.start();
        await("listening", 60);
    }

    /** The next line matching regex, waiting up to seconds; later awaits look after it. */
    public synchronized String await(String regex, int seconds) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        // Polls every 100 ms from mark; find allows partial matches, e.g. with lines "a", "F3
        // listening 1", "x" and mark 0, await("listening") returns index 1 and sets mark to 2.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            for (int i = mark; i < lines.size(); i++) {
                if (pattern.matcher(lines.get(i)).find()) {
                    mark = i + 1;
                    return lines.get(i);
                }
            }
            Thread.sleep(100);
        }
        // Lists only the unmatched lines after mark.
        throw new AssertionError("no line /" + regex + "/ in:\n" + String.join("\n", lines.subList(mark, lines.size())));
    }

    /** Whether any line so far matches regex. */
    public boolean saw(String regex) {
        Pattern pattern = Pattern.compile(regex);
        return lines.stream().anyMatch(line -> pattern.matcher(line).find());
    }

    public void send(String command) {
        input.println(command);
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
