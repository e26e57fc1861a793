package fr.caltanor.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import kotlin.coroutines.cancellation.CancellationException
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * A small stand-in for ui-test-junit4's createAndroidComposeRule (androidx.compose.ui:ui-test* is
 * not served by this registry). It starts [activityClass] under Robolectric and finds Compose
 * nodes through the test hooks androidx.compose.ui itself ships (ViewRootForTest, semantics), in
 * every window (dialogs and popups too). Like ui-test, it turns infinite animations off:
 * otherwise a Popup's endless frame loop never lets the main looper go idle.
 */
@OptIn(InternalComposeUiApi::class)
class ComposeActivityRule<A : Activity>(
    private val activityClass: Class<A>,
    /** The launch intent, read when the activity starts (a deep link, say). */
    private val intent: () -> Intent? = { null },
) : TestRule {
    private val roots = mutableListOf<ViewRootForTest>()
    lateinit var activity: A
        private set
    lateinit var controller: ActivityController<A>
        private set

    private object NoInfiniteAnimations : InfiniteAnimationPolicy {
        override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R =
            throw CancellationException("infinite animations are off in tests")
    }

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            ViewRootForTest.onViewCreatedCallback = { roots += it }
            val previous = WindowRecomposerPolicy.getAndSetFactory { view ->
                view.createLifecycleAwareWindowRecomposer(NoInfiniteAnimations)
            }
            try {
                controller = Robolectric.buildActivity(activityClass, intent()).setup()
                activity = controller.get()
                waitForIdle()
                base.evaluate()
            } finally {
                if (::controller.isInitialized) runCatching { controller.pause().stop().destroy() }
                // Compose's dispatcher keeps a frame it asked for pending: let it run before
                // Robolectric clears the looper, or the next test in this JVM never recomposes.
                waitForIdle()
                ViewRootForTest.onViewCreatedCallback = null
                WindowRecomposerPolicy.setFactory(previous)
            }
        }
    }

    fun waitForIdle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    /** Every merged semantics node of every attached Compose window. */
    fun allNodes(): List<SemanticsNode> {
        waitForIdle()
        return roots.filter { it.view.isAttachedToWindow }.flatMap { root ->
            root.measureAndLayoutForTest()
            val out = mutableListOf<SemanticsNode>()
            fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
            walk(root.semanticsOwner.rootSemanticsNode)
            out
        }
    }

    fun onNodeWithText(text: String) = Node("text '$text'") {
        (it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } +
            listOfNotNull(it.config.getOrNull(SemanticsProperties.EditableText)?.text)).contains(text)
    }

    fun onNodeWithTag(tag: String) = Node("tag '$tag'") { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    inner class Node(private val what: String, private val matches: (SemanticsNode) -> Boolean) {
        fun find(): List<SemanticsNode> = allNodes().filter(matches)
        fun assertExists() = apply { check(find().isNotEmpty()) { "no node with $what" } }
        fun assertDoesNotExist() = apply { check(find().isEmpty()) { "a node with $what exists" } }
        fun assertIsDisplayed() = apply {
            check(find().any { it.size.width > 0 && it.size.height > 0 }) { "no node with $what is displayed" }
        }
        fun performClick() = apply {
            val node = find().firstOrNull { it.config.contains(SemanticsActions.OnClick) }
                ?: error("no clickable node with $what")
            node.config[SemanticsActions.OnClick].action!!.invoke()
            waitForIdle()
        }
        fun performLongClick() = apply {
            val node = find().firstOrNull { it.config.contains(SemanticsActions.OnLongClick) }
                ?: error("no long-clickable node with $what")
            node.config[SemanticsActions.OnLongClick].action!!.invoke()
            waitForIdle()
        }
        fun assertIsNotEnabled() = apply {
            check(find().isNotEmpty() && find().all { it.config.contains(SemanticsProperties.Disabled) }) { "a node with $what is enabled" }
        }
        fun performTextReplacement(text: String) = apply {
            val node = find().firstOrNull { it.config.contains(SemanticsActions.SetText) }
                ?: error("no text field with $what")
            node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
            waitForIdle()
        }
    }
}
