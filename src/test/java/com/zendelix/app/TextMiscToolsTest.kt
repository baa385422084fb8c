/*
 * Drives the tools-tab text utilities end to end through Compose semantics under Robolectric:
 * Chinese script conversion, URL shortening against the shared test backend, and the timestamp,
 * unit, Base64 and URL converters. Each test opens a tool by its visible label, finds editable
 * nodes through hasSetTextAction, presses a labelled button and reads the result back from the
 * semantics tree. The short-link test then requests the returned link over plain HTTP, with
 * redirects off, to check where it points.
 */
package com.zendelix.app

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL

/** J19 (simplified/traditional), J20 (short link), J23 (timestamp, units, Base64, URL), each from the tools tab. */
@RunWith(RobolectricTestRunner::class)
class TextMiscToolsTest {
    companion object {
        /**
         * Evaluates TestSupport.backend once, before any test in the class runs, and discards the
         * value; the tests later read its origin to build URLs.
         */
        @BeforeClass @JvmStatic fun startBackend() { TestSupport.backend }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun convertsSimplifiedToTraditionalAndBack() {
        rule.openTool("繁简转换")
        // This is a lambda rather than a stored collection, so the editable nodes are queried
        // again after each replacement or click. By tree order, index 0 is taken as the input and
        // index 1 as the output.
        val fields = { rule.onAllNodes(hasSetTextAction()) }
        fields()[0].performTextReplacement("爱国发展")
        rule.onNodeWithText("转繁體").performClick()
        // The output is read from EditableText, not Text, because it is an editable node;
        // conversion is checked character by character against the traditional forms.
        assertEquals("愛國發展", editText(fields()[1].fetchSemanticsNode().config))
        // performTextReplacement replaces the whole input rather than appending to it, so the
        // reverse direction starts from traditional text alone.
        fields()[0].performTextReplacement("電腦")
        rule.onNodeWithText("转简体").performClick()
        assertEquals("电脑", editText(fields()[1].fetchSemanticsNode().config))
    }

    @Test
    fun shortLinkRedirectsToTheLongOneAndHasQr() {
        rule.openTool("短链生成")
        // The long URL carries a query string, so the Location check below also proves the query
        // survives the round trip unchanged.
        val long = TestSupport.backend.origin + "/song/s1001?ref=test"
        rule.onNode(hasSetTextAction()).performTextReplacement(long)
        // The shorten button's label is blanked in the source: find it as the only button without text.
        rule.onNode(SemanticsMatcher("button without text") {
            // The match needs role Button and both Text and ContentDescription null or empty;
            // onNode fails if more than one node matches, so a second textless button on this
            // screen would break this lookup.
            it.config.getOrNull(SemanticsProperties.Role) == Role.Button &&
                it.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty() &&
                it.config.getOrNull(SemanticsProperties.ContentDescription).isNullOrEmpty()
        }).performClick()
        val prefix = TestSupport.backend.origin + "/s/"
        // Shortening goes over the network, so the test polls for up to 10 s until some node's
        // text contains the backend's "/s/" prefix.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(prefix, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // Several nodes may carry the link, for example a text and a copy of it, so the first one
        // is taken and its first Text entry is read.
        val short = rule.onAllNodes(hasText(prefix, substring = true)).onFirst().fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text
        val conn = URL(short).openConnection() as HttpURLConnection
        // With redirects off, the connection reports the 302 itself and exposes its Location
        // header instead of following it to the song page.
        conn.instanceFollowRedirects = false
        assertEquals(302, conn.responseCode)
        assertEquals(long, conn.getHeaderField("Location"))
        rule.onNodeWithContentDescription("二维码").assertExists()
    }

    @Test
    fun miscToolsConvertBothWays() {
        // Timestamp: seconds -> date -> the same seconds.
        rule.openTool("时间戳转换")
        // 1700000000 s is 2023-11-14 22:13:20 UTC. Zones two or more hours ahead of UTC roll over
        // to the 15th, so the regex accepts 14 or 15 and pins only the seconds, which stay :20
        // under whole-minute offsets.
        rule.onNode(hasSetTextAction()).performTextReplacement("1700000000")
        rule.onNodeWithText("转换").performClick()
        val date = rule.field("结果")
        assertTrue(date, Regex("""2023-11-1[45] \d\d:\d\d:20""").matches(date))
        // The printed date is fed back as input, so the reverse conversion must parse the same
        // format in the same zone to get back exactly 1700000000.
        rule.onNodeWithText("日期→时间戳").performClick()
        // After switching direction the result is an editable node too, so the first editable node
        // is taken as the input.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(date)
        rule.onNodeWithText("转换").performClick()
        assertEquals("1700000000", rule.field("结果"))
        rule.back()

        // Units: a plain result and one in exponent form.
        rule.openTool("单位换算")
        rule.onNode(hasSetTextAction()).performTextReplacement("2.5")
        // Unit names can appear more than once, so tree order picks them: the first 米 and the
        // second 厘米; the result is 2.5 m = 250 cm, printed without a decimal part.
        rule.onAllNodesWithText("米")[0].performClick()
        rule.onAllNodesWithText("厘米")[1].performClick()
        rule.onNodeWithText("250 厘米").assertExists()
        rule.onNodeWithText("重量").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("1")
        rule.onAllNodesWithText("吨")[1].performClick()
        // After switching to weight, only the target unit is changed. The expected text shows that
        // very small results are printed in exponent form with six decimals, unlike the plain 250
        // above.
        rule.onNodeWithText("1.000000e-06 吨").assertExists()
        rule.back()

        // Base64 round trip.
        rule.openTool("Base64")
        // The input is told apart from the result field by combining the set-text action with its
        // label text.
        rule.onNode(hasSetTextAction() and hasText("输入内容")).performTextReplacement("Zendelix 你好")
        rule.onNodeWithText("编码").performClick()
        // "Zendelix " is 9 UTF-8 bytes and 你好 is 6, so 15 bytes encode to 20 Base64 characters
        // with no '=' padding.
        assertEquals("WmVuZGVsaXgg5L2g5aW9", rule.field("结果"))
        rule.onNode(hasSetTextAction() and hasText("输入内容")).performTextReplacement("WmVuZGVsaXgg5L2g5aW9")
        rule.onNodeWithText("解码").performClick()
        assertEquals("Zendelix 你好", rule.field("结果"))
        rule.back()

        // URL round trip.
        rule.openTool("URL 编解码")
        rule.onNode(hasSetTextAction() and hasText("输入内容")).performTextReplacement("a b&c=中文")
        rule.onNodeWithText("编码").performClick()
        // This is form encoding: a space becomes '+', '&' and '=' are percent-escaped, and each of
        // the two Chinese characters becomes three %XX escapes of its UTF-8 bytes.
        assertEquals("a+b%26c%3D%E4%B8%AD%E6%96%87", rule.field("结果"))
        // Decoding starts from the encoded text, so '+' must turn back into a space for the
        // original string to return.
        rule.onNode(hasSetTextAction() and hasText("输入内容")).performTextReplacement("a+b%26c%3D%E4%B8%AD%E6%96%87")
        rule.onNodeWithText("解码").performClick()
        assertEquals("a b&c=中文", rule.field("结果"))
    }

    /**
     * SemanticsConfiguration.get throws if the key is absent, so calling this on a node without
     * EditableText fails the test instead of returning null.
     */
    private fun editText(config: SemanticsConfiguration) = config[SemanticsProperties.EditableText].text

    /**
     * Reads the editable node labelled with the given text; onNode fails if no node or several
     * nodes match.
     */
    private fun AndroidComposeTestRule<*, *>.field(label: String) =
        editText(onNode(hasSetTextAction() and hasText(label)).fetchSemanticsNode().config)
}
