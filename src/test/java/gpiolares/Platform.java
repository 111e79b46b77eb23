package gpiolares;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import com.raldabex.SystemState;
import com.raldabex.raldabex;

// the platform started in this JVM from a raldabex.ini written into a test folder
public class Platform {
    public static Path ini(Path dir, String... lines) throws Exception {
        return Files.write(dir.resolve("raldabex.ini"), String.join("\n", lines).getBytes());
    }

    public static void start(Path dir, String... lines) throws Exception {
        raldabex.start(ini(dir, lines).toString());
    }

    public static void stop() {
        raldabex.stop();
    }

    // waits up to 20 s for a value, then asserts it
    public static <T> void await(T expected, Supplier<T> actual) throws InterruptedException {
        for (int i = 0; i < 200 && !expected.equals(actual.get()); i++)
            Thread.sleep(100);
        assertEquals(expected, actual.get());
    }

    public static void awaitIo(String name, String expected) throws InterruptedException {
        await(expected, () -> SystemState.ioGet(name));
    }
}
