/*
 * Generates Java source at compile time for methods annotated with OnEvent. process groups those
 * methods by declaring class, builds Java fragments per event and thread type in nested TreeMaps
 * of AccessorValues, then writes one `$Name_EventAccessor` class per class that maps event names
 * to lambdas calling the methods. It then writes one collection class that registers every
 * accessor of the round. When an element annotated with FinalEventCollection appears in the round,
 * it also writes SDK_INIT, SDK_INIT_UI_STATE and IMGLYEventAccessors from classes found in fixed
 * packages. init must run first, since every file goes through the cached Filer.
 */
package ly.img.android.processor

import com.sun.jdi.InternalException

import java.io.IOException
import java.util.TreeMap

import javax.annotation.processing.AbstractProcessor
import javax.annotation.processing.Filer
import javax.annotation.processing.ProcessingEnvironment
import javax.annotation.processing.RoundEnvironment
import javax.annotation.processing.SupportedAnnotationTypes
import javax.annotation.processing.SupportedSourceVersion
import javax.lang.model.SourceVersion
import javax.lang.model.element.Element
import javax.lang.model.element.ExecutableElement
import javax.lang.model.element.TypeElement
import javax.lang.model.util.ElementFilter

import ly.img.android.pesdk.annotations.FinalEventCollection
import ly.img.android.pesdk.annotations.OnEvent

import org.intellij.lang.annotations.Language

@SupportedAnnotationTypes(
        "ly.img.android.pesdk.annotations.OnEvent",
        "ly.img.android.pesdk.annotations.FinalEventCollection"
)
@SupportedSourceVersion(SourceVersion.RELEASE_8)
class OnEventsProcessor : AbstractProcessor() {

    /**
     * Holds one generated method name and a Java fragment that grows; process appends with += so
     * several annotated methods of one class can share one entry.
     */
    private class AccessorValues {
        @Language("JAVA")
        var methodName: String = ""
        @Language("JAVA")
        var methodSource: String = ""
    }

    private lateinit var filer: Filer
    private lateinit var processingEnvCache: ProcessingEnvironment


    /**
     * super.init must run first because it sets the inherited processingEnv, which process reads
     * when it looks up packages.
     */
    @Synchronized
    override fun init(processingEnv: ProcessingEnvironment) {
        super.init(processingEnv)
        filer = processingEnv.filer
        processingEnvCache = processingEnv
    }

    /**
     * Declares the processor to Gradle as aggregating, which fits because the collection and init
     * classes each draw on elements from many classes.
     */
    override fun getSupportedOptions(): Set<String> {
        return setOf(
                "org.gradle.annotation.processing.aggregation"
        )
    }

    /**
     * Copies one method's OnEvent values; it assumes the element carries OnEvent, which holds
     * because process builds it only for methods returned by getElementsAnnotatedWith(OnEvent).
     */
    inner class Config(element: ExecutableElement) {
        var doInitCall: Boolean
        var eventNames: MutableList<String>
        var triggerDelay: Int
        var ignoreReverts: Boolean

        init {
            val annotation = element.getAnnotation(OnEvent::class.java)
            eventNames = mutableListOf(*annotation.value)
            doInitCall = annotation.doInitCall
            triggerDelay = annotation.triggerDelay
            ignoreReverts = annotation.ignoreReverts
        }
    }

    /**
     * The first matching annotation in declaration order wins, so a method with WorkerThread
     * before UiThread gets WorkerThread; UiThread and MainThread both give MainThread, and no
     * match gives Synchrony.
     */
    private fun getElementThreadTypeByAnnotation(elem: Element): ThreadType {
        for (annotationMirror in elem.annotationMirrors) {
            when (annotationMirror.annotationType.toString()) {
                "androidx.annotation.UiThread",
                "androidx.annotation.MainThread" -> return ThreadType.MainThread
                "androidx.annotation.AnyThread" -> return ThreadType.Synchrony
                "androidx.annotation.WorkerThread" -> return ThreadType.WorkerThread
            }
        }

        return ThreadType.Synchrony
    }

    override fun process(set: MutableSet<out TypeElement>, roundEnvironment: RoundEnvironment): Boolean {

        // Maps a qualified class name to keys of the form "event.interfaceName", plus the special
        // keys "Variables" and "initCalls". The TreeMap order keeps generated code and the
        // collection hash the same across builds.
        val accessorMap = TreeMap<String, TreeMap<String, AccessorValues>>()
        val processedElements = TreeMap<String, HashSet<Element>>()

        // methodsIn keeps only methods, so OnEvent on any other kind of element is ignored.
        for (elem in ElementFilter.methodsIn(roundEnvironment.getElementsAnnotatedWith(OnEvent::class.java))) {
            val classElem = elem.enclosingElement as TypeElement
            val classPath = classElem.qualifiedName.toString()

            val threadType = getElementThreadTypeByAnnotation(elem)

            val classTreeMap = accessorMap.getOrPut(classPath) { TreeMap() }
            val annotation = Config(elem)

            // Each parameter is supplied by the caller's state model of its type, e.g. foo(A a, B
            // b) becomes object.foo(caller.getStateModel(A.class), caller.getStateModel(B.class));
            val parameterString = elem.parameters.joinToString(separator = ", ") {
                "caller.getStateModel(${it.asType()}.class)"
            }
            var methodCall = "object.${elem.simpleName}($parameterString);"

            // With a positive delay, the direct call moves into a static TimeOutCallback field
            // named after the method and placed in the class's "Variables" block, so every later
            // use schedules the method instead of calling it.
            if (annotation.triggerDelay > 0) {
                val variables = classTreeMap.getOrPut("Variables") { AccessorValues() }
                variables.methodSource += """
                |    private final static EventSetInterface.TimeOutCallback ${elem.simpleName} = (caller, rawObject) -> {     
                |       final $classPath object = ($classPath) rawObject;
                |       $methodCall
                |    };
                """
                // For triggerDelay 100 on method onX this yields caller.setTimeOut(100, object,
                // onX); which both the event and init fragments then use.
                methodCall = """
                |               caller.setTimeOut(${annotation.triggerDelay}, object, ${elem.simpleName});
                """
            }


            val blacklistedMethods = HashSet<String>()
            val eventNameList = annotation.eventNames

            for (eventName: String in eventNameList) {
                // The key joins event name and thread interface name, so one event heard on two
                // thread types gets two entries, which the class template later routes into
                // separate maps by suffix.
                val eventMethod = classTreeMap.getOrPut("$eventName.${threadType.interfaceName}") { AccessorValues() }

                // Dots in the event name become underscores, e.g. "Foo.BAR" gives
                // "$callEvent_Foo_BAR" followed by the thread suffix.
                eventMethod.methodName = "\$callEvent_" + eventName.replace('.', '_') + threadType.suffixName

                // Every method of this class that listens to the same event on the same thread
                // type is appended to one shared source block. The revert check emitted for
                // ignoreReverts guards only this method's call.
                eventMethod.methodSource += if (annotation.ignoreReverts)
                    "if (!isRevert) {\n    $methodCall\n}" else methodCall
            }

            // Init calls are emitted only when doInitCall is set and at least one event is named;
            // the call fires if the caller reports an init call for any of those events.
            if (annotation.doInitCall) {
                if (eventNameList.isNotEmpty()) {

                    val initCalls = classTreeMap.getOrPut("initCalls") { AccessorValues() }

                    val eventCheck = eventNameList.joinToString(separator = " || ") { "caller.hasInitCall(\"$it\")" }

                    initCalls.methodSource += """
                |        if ($eventCheck) {
                ${when (threadType) {
                        ThreadType.MainThread -> """
                |               ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                |                   @Override
                |                   public void run() {
                |                      $methodCall      
                |                   }
                |               });
                    """
                        ThreadType.Synchrony, ThreadType.WorkerThread -> """
                |               $methodCall
                    """
                    }}
                |        }"""
                }
            }


            for (eventName: String in blacklistedMethods) {
                val eventMethod = classTreeMap.getOrPut("$eventName.${ThreadType.Synchrony.interfaceName}") { AccessorValues() }

                eventMethod.methodName = "\$callEvent_" + eventName.substringBefore(".").replace('.', '_') + ThreadType.Synchrony.suffixName

                eventMethod.methodSource += methodCall
            }

            // Records the method as an originating element, so the generated files of its class
            // are tied back to it.
            processedElements.getOrPut(classPath) { HashSet() }.add(elem)

        }

        // Each class with at least one annotated method gets its own accessor class in the same
        // package.
        for ((classPath, classTreeMap) in accessorMap) {
            // For "com.x.Foo" this gives class "Foo", package "com.x" and accessor
            // "com.x.$Foo_EventAccessor".
            val className = classPath.parseClassName()
            val packageName = classPath.parsePackageName()

            val sdkClass = "\$${className}_EventAccessor"
            val sdkClassPath = packageName + "." + sdkClass
            // "initCalls" and "Variables" are special keys, not events
            val eventNameList = classTreeMap.keys.filter { it != "initCalls" && it != "Variables" }
            // Every class in accessorMap had an element recorded in the same loop iteration, so
            // the throw only fires if the two maps fall out of step.
            val originatingElements = processedElements[classPath]?.toTypedArray()
                    ?: throw InternalException("No ProcessedElements for $classPath so $sdkClass should not be created.")

            // Lines beginning with "|" lose their indentation through trimMargin in
            // writeClassFile. For each ThreadType, the generated class gets a static map and its
            // getter. Its static block puts each key ending in ".interfaceName" under the event
            // name with that suffix removed, and the lambda runs the accumulated fragment on the
            // cast object. The "Variables" and "initCalls" fragments go to the class top and the
            // initCall lambda; if they are absent, those places are left empty.
            val classSource = """
                |package $packageName;
                |
                |import java.util.HashMap;
                |import java.util.Map;
                |
                |import androidx.annotation.NonNull;
                |
                |import ly.img.android.pesdk.utils.ThreadUtils;
                |import ly.img.android.pesdk.backend.model.EventSetInterface;
                |import ly.img.android.pesdk.backend.model.EventAccessorInterface;
                |
                |public class $sdkClass implements EventAccessorInterface {
                |
                |    ${classTreeMap["Variables"]?.methodSource ?: ""}
                |
${ThreadType.values().joinToString("") { type ->
                """
                |    private static final HashMap<String, Call> ${type.id}Calls = new HashMap<>();
                |    @NonNull @Override public Map<String, Call> get${type.id.cap()}Calls() { return ${type.id}Calls; }
                |    static {
    ${eventNameList.filter { it.endsWith(".${type.interfaceName}") }
                        .joinToString("") { eventName -> """
                |        ${type.id}Calls.put("${eventName.substringBeforeLast(".")}", (caller, rawObject, isRevert) -> {
                |               final $className object = ($className) rawObject;
                |               ${classTreeMap[eventName]?.methodSource ?: ""}
                |        });
    """
            }}
                |    };
"""
            }}
                |
                |    private static Call initCall = (caller, rawObject, isRevert) -> {
                |        final $className object = ($className) rawObject;
                |        ${classTreeMap["initCalls"]?.methodSource ?: ""}
                |    };
                |    @NonNull @Override public Call getInitCall() { return initCall; }
                | 
                |}
                |"""

            // Passing the class's methods as originating elements links this output to exactly
            // those inputs.
            writeClassFile(sdkClassPath, classSource, *originatingElements)
        }

        // Null when no class in this round had an OnEvent method, in which case
        // IMGLYEventAccessors adds no line for this round.
        val latestEventCollector = createEventCollectionClass(accessorMap, processedElements)

        val elementFinalCollection = roundEnvironment.getElementsAnnotatedWith(FinalEventCollection::class.java)
        // The three final classes are written only in a round that contains a FinalEventCollection
        // element.
        if (elementFinalCollection.isNotEmpty()) {

            // A package that cannot be found yields an empty list, so the generated static blocks
            // and init methods simply have no entries.
            val accessorCollections = processingEnv.elementUtils.getPackageElement(ACCESSOR_COLLECTION_PACKAGE)?.enclosedElements
                    ?: arrayListOf()

            val eventInitClasses = processingEnv.elementUtils.getPackageElement(INIT_COLLECTION_PACKAGE)?.enclosedElements
                    ?: arrayListOf()

            // SDK_INIT calls the static init of each class in the init package, naming it by
            // simple name, which needs no import because the generated class lives in that same
            // package.
            writeClassFile("ly.img.internal.sdk_init.SDK_INIT",
                    """
           |package $INIT_COLLECTION_PACKAGE;
           |
           |import java.util.HashMap;
           |import ly.img.android.pesdk.backend.model.EventAccessorInterface;
           |import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
           |public class SDK_INIT {
           |    public static void init(Object object) {
           |        SettingsHolderInterface stateHandler = (SettingsHolderInterface) object;
${eventInitClasses.joinToString("") { "\n           |        ${it.simpleName}.init(stateHandler);\n" }}
           |     }
           |}
            """.trimIndent(), *eventInitClasses.toTypedArray()
            )

            // SDK_INIT_UI_STATE forces each init class's static initializer to run through
            // Class.forName with initialize set to true; a ClassNotFoundException is ignored.
            writeClassFile("ly.img.internal.sdk_init.SDK_INIT_UI_STATE",
                    """
           |package $INIT_COLLECTION_PACKAGE;
           |
           |public class SDK_INIT_UI_STATE {
           |    public static void init() {
${eventInitClasses.joinToString("") { "\n           |        forceInit(${it.simpleName}.class);\n" }}
           |    }
           |
           |    private static <T> void forceInit(Class<T> klass) {
           |        try {
           |            Class.forName(klass.getName(), true, klass.getClassLoader());
           |        } catch (ClassNotFoundException e) {
           |        }
           |    }
           |}
            """.trimIndent(), *eventInitClasses.toTypedArray()
            )

            // IMGLYEventAccessors merges the eventWrapper maps of the found collection classes and
            // then this round's collector with putAll, so for the same class key the later map's
            // accessor replaces the earlier one.
            writeClassFile("ly.img.android.sdk.IMGLYEventAccessors",
                    """
           |package ly.img.android.sdk;
           |
           |import java.util.HashMap;
           |import ly.img.android.pesdk.backend.model.EventAccessorInterface;
           |public class IMGLYEventAccessors {
           |    public static Object eventWrapper = new HashMap<Class<?>, EventAccessorInterface>();
           |    public static HashMap<Class<?>, EventAccessorInterface> typedEventWrapper = (HashMap<Class<?>, EventAccessorInterface>) eventWrapper;
           |    static {
${accessorCollections.joinToString("") { "\n           |        typedEventWrapper.putAll($it.eventWrapper);\n" }}${latestEventCollector?.let { "\n           |        typedEventWrapper.putAll($it.eventWrapper);\n" } ?: ""} 
           |    }
           |    public static void init(Object object) {
           |        ly.img.internal.sdk_init.SDK_INIT.init(object);
           |    }
           |
           |    public static void initUiStatePanels() {
           |        ly.img.internal.sdk_init.SDK_INIT_UI_STATE.init();
           |    }
           |}
            """.trimIndent(), *accessorCollections.toTypedArray()
            )
        }

        // Returning true claims OnEvent and FinalEventCollection, so later processors are not
        // asked to handle them.
        return true
    }

    /**
     * Writes one class whose static block registers each class's accessor, keyed by the class
     * literal, and returns that class's qualified name, or null for an empty map.
     */
    private fun createEventCollectionClass(accessorMap: TreeMap<String, TreeMap<String, AccessorValues>>, potentialElements: Map<String, Set<Element>>): String? {

        if (accessorMap.isEmpty()) {
            return null
        }
        val classPaths = accessorMap.keys

        // This hashes the qualified class names, each followed by a newline, in the TreeMap's
        // sorted order. The same set of classes therefore always yields the same collection class
        // name, and modules whose classes only share simple names get different ones.
        val id = classPaths
                .joinToString("") { "$it\n" }
                .toMD5Hash()

        val className = "AccessorCollection_$id"

        // Every recorded method of every class becomes an originating element; the shared empty
        // set stands in for a class with no recorded methods.
        val potentialElementList = classPaths
                .flatMap { classPath -> potentialElements[classPath] ?: emptyElementSet }
                .toTypedArray()

        val classPath = "$ACCESSOR_COLLECTION_PACKAGE.$className"
        val classSource = """
               |package $ACCESSOR_COLLECTION_PACKAGE;
               |import java.util.HashMap;
               |import ly.img.android.pesdk.backend.model.EventAccessorInterface;
               |public class $className {
               |    public static HashMap<Class<?>, EventAccessorInterface> eventWrapper = new HashMap<Class<?>, EventAccessorInterface>();
               |    static {
${
        classPaths.joinToString("") {
            """
               |        eventWrapper.put($it.class, new ${it.parsePackageName()}.$${it.parseClassName()}_EventAccessor());
"""
        }
        }
               |    }
               |}
            """.trimIndent()

        writeClassFile(classPath, classSource, *potentialElementList)
        return "$ACCESSOR_COLLECTION_PACKAGE.$className"
    }

    /**
     * Trailing empty segments are dropped, so "a.b.C." still gives "C"; text up to the first "$"
     * is removed, so "a.Outer$Inner" gives "Inner", and a name without "$" is returned whole.
     */
    private fun String.parseClassName(): String {
        val split = this.split(".").dropLastWhile { it.isEmpty() }
        return split[split.lastIndex].substringAfter("$")
    }

    /**
     * Drops the last dot segment, e.g. "a.b.C" gives "a.b"; a name without dots gives an empty
     * package.
     */
    private fun String.parsePackageName(): String {
        val split = this.split(".").dropLastWhile { it.isEmpty() }
        return split.dropLast(1).joinToString(".")
    }

    /**
     * trimMargin strips each line up to its "|" and drops a blank first and last line. The writer
     * is closed by use, and an IOException, such as the FilerException raised when a name is
     * created twice in one build, is caught, so that file is skipped and processing goes on.
     */
    private fun writeClassFile(name: String, @Language("JAVA") source: String, vararg elements: Element) {
        try {
            val jfo = if (elements.isEmpty()) filer.createSourceFile(name)
            else filer.createSourceFile(name, *elements)

            val writer = jfo.openWriter()
            writer.use {
                it.write(source.trimMargin())
            }
        } catch (e: IOException) {
        }

    }

    /**
     * Both package names are used to generate classes and, later, to look up previously generated
     * ones, so the two sides must keep the same values.
     */
    companion object {
        const val INIT_COLLECTION_PACKAGE = "ly.img.internal.sdk_init"
        const val ACCESSOR_COLLECTION_PACKAGE = "ly.img.autogenerated.sdk_event_accessors"
        /**
         * Shared by every call as a read-only fallback; adding to it would leak elements into
         * other classes' originating lists.
         */
        val emptyElementSet = hashSetOf<Element>()
    }
}
