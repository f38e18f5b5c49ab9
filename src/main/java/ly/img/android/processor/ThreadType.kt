package ly.img.android.processor

/**
 * The thread an @OnEvent method is called on. [id] names the generated calls map, [interfaceName]
 * ends the event key and holds no dot, [suffixName] ends the generated method name.
 */
enum class ThreadType(val id: String, val interfaceName: String, val suffixName: String) {
    MainThread("mainThread", "MainThreadCall", "_MainThread"),
    Synchrony("synchrony", "SynchronyCall", "_Synchrony"),
    WorkerThread("workerThread", "WorkerThreadCall", "_WorkerThread")
}
