package com.melvenor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.startup.InitializationProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.melvenor.core.data.repository.AuthRepository
import com.melvenor.stub.GameServerStub
import com.russhwolf.settings.Settings
import java.io.File
import java.time.Duration
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Runs the app as Robolectric hosts it, against a fresh stand-in server, and drives its Compose
 * screens through the semantics tree.
 */
class AppDriver {
    /**
     * Each driver starts its own server, so tests share no server data.
     */
    val server: GameServerStub = GameServerStub.start()
    private var controller = run {
        // Set before the activity is built, since the app reads the URL while starting.
        System.setProperty("melvenor.api.url", server.url)
        // Android starts the manifest's providers with the app; Robolectric leaves that to the caller.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.melvenor.androidx-startup")
        // androidx.startup keeps the first test's context for the whole run: start each test unsigned.
        koin<Settings>().clear()
        // setup() takes the activity through create, start and resume.
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }
    /**
     * A getter, so it follows the current controller after a restart or restore.
     */
    val activity: MainActivity get() = controller.get()

    /** A new MainActivity in the same process, as after the user reopens the app. */
    fun restartActivity() {
        // The old activity is taken down before the new one is built.
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** A new MainActivity given the old one's saved state, as after Android ends and restores the app. */
    fun restoreActivity() {
        val state = Bundle()
        // The state is saved before pausing, so the bundle holds what Android would keep.
        controller.saveInstanceState(state).pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup(state)
    }

    /** An object of the app's own Koin graph. */
    inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    /** Waits for the session the app opens at its start. */
    fun waitForSession() = waitUntil("a session") { koin<AuthRepository>().userId != null }

    fun close() {
        controller.pause().stop().destroy()
        // Compose's UI dispatcher outlives the test: let its pending frame run, or Robolectric's
        // reset drops it and no later test gets a frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Server and Koin are stopped last, so the next driver can start Koin afresh.
        server.stop()
        stopKoin()
    }

    /** Runs the main looper; Robolectric draws no frames, so Compose's layout pass is run here. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun idle(ms: Long = 50) {
        // Advances Robolectric's clock by ms and runs what falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // Null until Compose has a root view, so this is safe to call before the first screen.
        composeRoot(activity.window.decorView)?.measureAndLayoutForTest()
    }

    /**
     * Depth-first search; the first Compose root found wins.
     */
    private fun composeRoot(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    private fun nodes(): List<SemanticsNode> {
        val root = composeRoot(activity.window.decorView) ?: return emptyList()
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        // The unmerged tree keeps each Text as its own node, so texts match exactly.
        return walk(root.semanticsOwner.unmergedRootSemanticsNode)
    }

    /**
     * A node without text gives an empty list.
     */
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /** Every text on the screen, top to bottom as composed. */
    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /** Waits, letting the main looper and the server work, until [condition] holds. */
    fun waitUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        // The timeout runs on wall-clock time, while idle() advances the looper's clock.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // The failure message lists what the screen shows at that moment.
            check(System.currentTimeMillis() < end) { "Not shown: $what; the screen shows ${texts()}" }
            // The pause lets the server's threads answer between looper runs.
            Thread.sleep(5)
            idle()
        }
    }

    fun waitFor(text: String) = waitUntil(text) { texts().any { it == text } }

    fun waitForPrefix(prefix: String): String {
        waitUntil("$prefix…") { texts().any { it.startsWith(prefix) } }
        // With several matches the first in composition order is returned.
        return texts().first { it.startsWith(prefix) }
    }

    private fun nodeWith(text: String, index: Int = 0): SemanticsNode {
        waitFor(text)
        // index picks among equal texts and throws if fewer nodes carry it.
        return nodes().filter { text in it.texts() }[index]
    }

    private fun SemanticsNode.ancestorWith(key: Any): SemanticsNode {
        var node: SemanticsNode? = this
        // Walks up from the text, since the clickable or editable element is usually its ancestor.
        while (node != null && node.config.none { it.key == key }) node = node.parent
        return checkNotNull(node) { "No ancestor of ${texts()} has $key" }
    }

    /** Taps the clickable element that shows [text]; [index] picks among equal texts. */
    fun click(text: String, index: Int = 0) {
        // The !! throws if the action holds no handler.
        nodeWith(text, index).ancestorWith(SemanticsActions.OnClick).config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Types into the text field labelled [label]. */
    fun type(label: String, value: String) {
        // The text field replaces its whole value with the given text.
        nodeWith(label).ancestorWith(SemanticsActions.SetText).config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
    }

    fun pressBack() {
        // Goes through the back dispatcher, as the system back does.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    fun screenshot(file: File) {
        val view = activity.window.decorView
        // createBitmap throws if the view has no size yet, so call this after a layout pass.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
