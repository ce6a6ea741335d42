package com.bravonor.biographer

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.bravonor.biographer.db.EventEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class TimelineTest {
    @get:Rule(order = 0)
    val fresh = FreshApp()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Takes only the first emission of the timeline flow, which is the current rows, and blocks
     * the test thread until it arrives.
     */
    private fun events() = runBlocking { rule.dao().observeTimelineEvents().first() }

    /**
     * Polls events() for up to 15 seconds until check passes, because the app writes Room on other
     * threads after each click.
     */
    private fun eventsWhen(check: (List<EventEntity>) -> Boolean) = rule.readWhen(::events, check)

    @Test
    fun changeAnEventsTimeDeleteAnEventAndDeleteANoteKeepTheRest() {
        // The two notes should give three events, 1969 and 1975 from the first note and 1980 from
        // the second.
        rule.signUp()
        rule.saveMemory("In 1969 we watched the moon landing on television. In 1975 I started school in Leeds.")
        rule.saveMemory("In 1980 we bought our first car.")
        rule.onNodeWithText("Timeline").performClick()
        rule.waitForText("In 1975 I started school in Leeds")
        rule.waitForJobs()

        rule.buttonBeside("Change time", "In 1969 we watched").performClick()
        rule.onNodeWithText("Start date").performTextReplacement("1970")
        rule.onNodeWithText("Age from").performTextInput("6")
        rule.onNodeWithText("Save time").performClick()
        rule.waitForText("1970 · age 6–6")
        // Only Age from is typed, yet the row must end up with ageStart and ageEnd both 6. The
        // first row is taken as the moon event, which relies on the timeline listing 1970 ahead of
        // 1975 and 1980.
        val moon = eventsWhen { it.size == 3 }.first()
        assertEquals(listOf("1970", 6, 6), listOf(moon.startDate, moon.ageStart, moon.ageEnd))

        // Waits for three rows and three Delete event buttons, so that the click lands on a list
        // that has been fully redrawn.
        eventsWhen { it.size == 3 && rule.onAllNodesWithText("Delete event").fetchSemanticsNodes().size == 3 }
        rule.buttonBeside("Delete event", "In 1975 I started school in Leeds").performClick()
        assertEquals(
            listOf("In 1969 we watched the moon landing on television", "In 1980 we bought our first car"),
            eventsWhen { it.size == 2 }.map { it.title }
        )
        rule.onNodeWithText("In 1975 I started school in Leeds").assertDoesNotExist()

        // Deleting the car note takes only its own event off the timeline.
        rule.onNodeWithText("Notes").performClick()
        // Taking the first note as the car note holds only if observeNotes lists the later note
        // first.
        val carNote = runBlocking { rule.dao().observeNotes().first() }.first()
        rule.onNodeWithText(carNote.recordedAt).performClick()
        rule.onNodeWithText("Delete Recording").performClick()
        rule.onNodeWithText("Delete note").performClick()
        rule.waitForText("Deleted note ${carNote.id}")
        // Only the car note's own event goes; the edited moon event from the other note stays.
        assertEquals(listOf("In 1969 we watched the moon landing on television"), eventsWhen { it.size == 1 }.map { it.title })
        rule.onNodeWithText("Timeline").performClick()
        // The edited time still shows after the timeline is opened again.
        rule.waitForText("1970 · age 6–6")
        rule.onNodeWithText("In 1980 we bought our first car").assertDoesNotExist()
    }

    @Test
    fun indexListsThePeopleAndPlacesOfTheNotes() {
        rule.signUp()
        rule.saveMemory("My friend Maria Lopez drove me from Madrid to Valencia.")
        rule.onNodeWithText("Index").performClick()
        rule.waitForText("People and places")
        // Waits for one name only; Madrid and Valencia are then expected to be shown already,
        // without a further wait.
        rule.waitForText("Maria Lopez")
        rule.onNodeWithText("Madrid").assertExists()
        rule.onNodeWithText("Valencia").assertExists()
        // Read once, without readWhen, because the screen already shows the names.
        val people = runBlocking { rule.dao().observePeople().first() }
        val places = runBlocking { rule.dao().observePlaces().first() }
        assertEquals(listOf("Maria Lopez"), people.map { it.canonicalName })
        // The places are compared as a set, so the order in which the DAO lists them does not
        // matter.
        assertEquals(setOf("Madrid", "Valencia"), places.map { it.canonicalName }.toSet())
    }
}
