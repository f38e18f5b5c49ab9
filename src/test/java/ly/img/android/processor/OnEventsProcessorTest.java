/*
 * Compiles a library, then an app, with the stubs added to each javac run. Since the generated
 * classes exist only then, tests reach them by reflection through call. Each test builds its own
 * URLClassLoader, so static state such as TestInit.stateHandler starts anew.
 */
package ly.img.android.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs javac with the processor found on the processor path, as users do, then dispatches events
 * through the state handler of stubs/.
 */
class OnEventsProcessorTest {

    private static final String HANDLERS = "package app;\n"
            + "import androidx.annotation.*;\n"
            + "import ly.img.android.pesdk.annotations.*;\n"
            + "@FinalEventCollection\n"
            + "public class Handlers {\n"
            + "    public static class Model { public int value; public java.util.List<String> calls = new java.util.Vector<>(); }\n"
            + "    @MainThread @OnEvent(value = \"image.edit.done\", doInitCall = true)\n"
            + "    public void onMain(Model model) { model.calls.add(\"main \" + model.value); }\n"
            + "    @WorkerThread @OnEvent(\"image.edit.done\")\n"
            + "    public void onWorker(Model model) { model.calls.add(\"worker\"); }\n"
            + "    @OnEvent(value = \"image.edit.done\", ignoreReverts = true)\n"
            + "    public void onSync(Model model) { model.calls.add(\"sync\"); }\n"
            + "    @OnEvent(\"image.edit.done\")\n"
            + "    public void onSyncAlways(Model model) { model.calls.add(\"sync always\"); }\n"
            + "    @UiThread @OnEvent(\"ui\") public void onUi(Model model) {}\n"
            + "    @AnyThread @OnEvent(value = \"later\", triggerDelay = 500)\n"
            + "    public void onLater(Model model) { model.calls.add(\"later \" + model.value); }\n"
            + "}\n";

    /**
     * Lives in ly.img.internal.sdk_init, so the final collection's init, run by the StateHandler
     * constructor, passes the handler to it.
     */
    private static final String INIT = "package ly.img.internal.sdk_init;\n"
            + "public class TestInit {\n"
            + "    public static Object stateHandler;\n"
            + "    public static void init(ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface handler) { stateHandler = handler; }\n"
            + "}\n";

    private static final String LIBRARY = "package lib;\n"
            + "public class Handlers {\n"
            + "    @ly.img.android.pesdk.annotations.OnEvent(\"library\") public void on() {}\n"
            + "}\n";

    @TempDir
    static Path dir;
    private static URL[] compiled;

    @BeforeAll
    static void compile() throws IOException {
        // The library goes first because the app's run needs its output on the class path to merge
        // lib.Handlers.
        Path library = compile("library", "", LIBRARY);
        Path app = compile("app", File.pathSeparator + library, HANDLERS, INIT);
        compiled = new URL[]{app.toUri().toURL(), library.toUri().toURL()};
    }

    /**
     * Uses the test's class path, plus extra, both as class path and processor path. out receives
     * the classes (-d) and the generated sources (-s).
     */
    private static Path compile(String name, String classpath, String... sources) throws IOException {
        Path out = Files.createDirectories(dir.resolve(name));
        List<String> args = new ArrayList<>(List.of("-cp", System.getProperty("java.class.path") + classpath,
                "-processorpath", System.getProperty("java.class.path"), "-d", out.toString(), "-s", out.toString()));
        for (String source : sources) {
            // Takes the first public class name, because javac needs it as the file name; Model,
            // declared public static class, does not match.
            Matcher className = Pattern.compile("public class (\\w+)").matcher(source);
            className.find();
            Path file = Files.createDirectories(dir.resolve(name + "-src")).resolve(className.group(1) + ".java");
            args.add(Files.writeString(file, source).toString());
        }
        // Each file under stubs, relative to the working directory, is compiled into out.
        try (Stream<Path> stubs = Files.walk(Path.of("stubs"))) {
            args.addAll(stubs.filter(Files::isRegularFile).map(Path::toString).collect(Collectors.toList()));
        }
        // javac returns 0 only on success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        return out;
    }

    /**
     * Picks the first public method, inherited ones included, by name and argument count only. A
     * primitive such as false arrives boxed and invoke unboxes it.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * A state handler with the Handlers object registered, in a class loader of its own.
     */
    private static Object stateHandler(ClassLoader loader, String... eventsBefore) throws Exception {
        Object stateHandler = loader.loadClass("ly.img.android.pesdk.backend.model.state.manager.StateHandler")
                .getConstructor().newInstance();
        // Dispatched before register, these events reach no handler but are recorded, so the init
        // call at register can see them.
        for (String event : eventsBefore) {
            call(stateHandler, "dispatch", event, false);
        }
        call(stateHandler, "register", loader.loadClass("app.Handlers").getConstructor().newInstance());
        return stateHandler;
    }

    @SuppressWarnings("unchecked")
    private static List<String> calls(Object stateHandler, ClassLoader loader) throws Exception {
        // The same Model instance that the handler methods receive; getStateModel creates it on
        // first request.
        Object model = call(stateHandler, "getStateModel", loader.loadClass("app.Handlers$Model"));
        return (List<String>) model.getClass().getField("calls").get(model);
    }

    @Test
    void dispatchedEventCallsHandlersWithTheirStateModels() throws Exception {
        ClassLoader loader = new URLClassLoader(compiled);
        Object stateHandler = stateHandler(loader);
        Object model = call(stateHandler, "getStateModel", loader.loadClass("app.Handlers$Model"));
        model.getClass().getField("value").set(model, 7);

        call(stateHandler, "dispatch", "image.edit.done", false);

        // Has only one main entry because register ran before any dispatch. The order follows the
        // stub's pass over the main, synchrony and worker maps, and 7 shows that the handlers got
        // this model.
        assertEquals(List.of("main 7", "sync", "sync always", "worker"), calls(stateHandler, loader));
    }

    @Test
    void finalCollectionMergesClassPathCollectionsAndInitsSdkInitClasses() throws Exception {
        ClassLoader loader = new URLClassLoader(compiled);
        Object stateHandler = stateHandler(loader);

        Map<?, ?> accessors = (Map<?, ?>) loader.loadClass("ly.img.android.sdk.IMGLYEventAccessors").getField("eventWrapper").get(null);
        // Sorts the names because map order is not fixed; lib.Handlers comes from the separate
        // library compile.
        assertEquals(List.of("app.Handlers", "lib.Handlers"), accessors.keySet().stream()
                .map(type -> ((Class<?>) type).getName()).sorted().collect(Collectors.toList()));
        assertSame(stateHandler, loader.loadClass("ly.img.internal.sdk_init.TestInit").getField("stateHandler").get(null));
    }

    @Test
    void threadAnnotationsRouteCallsToTheirMaps() throws Exception {
        // The accessor for app.Handlers is $Handlers_EventAccessor, in the same package.
        Object accessor = new URLClassLoader(compiled).loadClass("app.$Handlers_EventAccessor").getConstructor().newInstance();

        assertEquals(List.of("image.edit.done", "ui"), events(call(accessor, "getMainThreadCalls")));
        assertEquals(List.of("image.edit.done", "later"), events(call(accessor, "getSynchronyCalls")));
        assertEquals(List.of("image.edit.done"), events(call(accessor, "getWorkerThreadCalls")));
    }

    private static List<Object> events(Object calls) {
        return ((Map<?, ?>) calls).keySet().stream().sorted().collect(Collectors.toList());
    }

    @Test
    void revertSkipsOnlyTheHandlersThatIgnoreReverts() throws Exception {
        ClassLoader loader = new URLClassLoader(compiled);
        Object stateHandler = stateHandler(loader);

        call(stateHandler, "dispatch", "image.edit.done", true);

        // Only onSync, the one with ignoreReverts, is skipped; value was never set, so onMain
        // records 0.
        assertEquals(List.of("main 0", "sync always", "worker"), calls(stateHandler, loader));
    }

    @Test
    void triggerDelayCallsAfterTheDelay() throws Exception {
        ClassLoader loader = new URLClassLoader(compiled);
        Object stateHandler = stateHandler(loader);

        call(stateHandler, "dispatch", "later", false);
        // Stays empty at once because onLater waits for its 500 ms delay.
        assertEquals(List.of(), calls(stateHandler, loader));

        // Polls every 50 ms, for at most 100 rounds (about 5 s).
        for (int wait = 0; wait < 100 && calls(stateHandler, loader).isEmpty(); wait++) {
            Thread.sleep(50);
        }
        assertEquals(List.of("later 0"), calls(stateHandler, loader));
    }

    @Test
    void initCallRunsOnlyHandlersWithDoInitCallForEventsAlreadyDispatched() throws Exception {
        ClassLoader loader = new URLClassLoader(compiled);
        // later was dispatched before register, but onLater lacks doInitCall, so nothing runs.
        assertTrue(calls(stateHandler(loader, "later"), loader).isEmpty());

        loader = new URLClassLoader(compiled);
        // With image.edit.done dispatched first, only onMain, the one handler with doInitCall,
        // runs at register.
        assertEquals(List.of("main 0"), calls(stateHandler(loader, "image.edit.done"), loader));
    }
}
