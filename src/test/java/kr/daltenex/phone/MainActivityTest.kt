/*
 * Checks MainActivity's reading screen against the in-memory data layer, one scenario per test.
 * Each test writes items with put or delete, opens the activity with Robolectric, and compares the
 * card's four lines with strings built from the app's resources. The stub delivers data events
 * synchronously but posts load results to the main looper. So assertions right after a put need no
 * idle, while those after a load or refresh do.
 */
package kr.daltenex.phone

import android.os.Looper
import android.widget.TextView
import com.google.android.gms.wearable.Wearable
import java.text.DateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val app get() = RuntimeEnvironment.getApplication()
  private val watch get() = Wearable.getDataClient(app)
  private val looper get() = shadowOf(Looper.getMainLooper())
  /**
   * The card with no reading is the placeholder value with blank measured and sent lines, and
   * tests append the expected status.
   */
  private val none get() = listOf(app.getString(R.string.empty_reading), "", "")

  private fun put(node: String, bpm: Double, measuredAt: Long, sentAt: Long = 0) =
      watch.put(nodeUri(node), reading(bpm, measuredAt, sentAt))

  private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup()

  private fun text(id: Int, at: Long? = null) =
      app.getString(id, at?.let { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(Date(it)) })

  private fun refresh(activity: MainActivity) {
    refreshButton(activity).performClick()
    looper.idle()
  }

  @Test
  fun openShowsLoadingThenWaiting() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().get()
    val ids = listOf(R.string.app_name, R.string.watch_reading, R.string.setup_help, R.string.refresh)
    assertEquals(ids.map { text(it) }, listOf(0, 1, 3, 4).map { (content(activity).getChildAt(it) as TextView).text })
    assertNull(activity.actionBar)
    assertEquals(none + text(R.string.loading), shown(activity))
    looper.idle()
    assertEquals(none + text(R.string.waiting), shown(activity))
  }

  @Test
  fun openShowsTheNewestReadingOfAllWatches() {
    put("watch2", 71.6, 2_000_000, 2_500_000)
    put("watch1", 61.0, 1_000_000, 1_500_000)
    // watch2 wins because its measured time is later, though it was put first, and 71.6 is
    // expected to appear rounded as 72.
    val expected = listOf("72 bpm", text(R.string.measured_at, 2_000_000), text(R.string.sent_at, 2_500_000))
    assertEquals(expected + text(R.string.received), shown(open().get()))
  }

  @Test
  fun changesWhileShownReplaceAndDelete() {
    put("watch1", 60.0, 1_000)
    val activity = open().get()
    put("watch1", 65.0, 2_000)
    assertEquals("65 bpm", shown(activity)[0])
    watch.delete(nodeUri("watch1"))
    assertEquals(none + text(R.string.waiting), shown(activity))
  }

  @Test
  fun refreshButtonLoadsTheSnapshotAgain() {
    put("watch1", 60.0, 1_000)
    watch.available = false
    val activity = open().get()
    watch.available = true
    refresh(activity)
    // The sent line stays blank because put defaults sentAt to 0.
    assertEquals(listOf("60 bpm", text(R.string.measured_at, 1_000), "", text(R.string.received)), shown(activity))
  }

  @Test
  fun failedLoadShowsUnavailableBesideTheOlderReading() {
    put("watch1", 60.0, 1_000)
    val activity = open().get()
    watch.available = false
    refresh(activity)
    assertEquals(listOf("60 bpm", text(R.string.unavailable)), shown(activity).slice(listOf(0, 3)))
  }

  @Test
  fun hiddenScreenIgnoresTheWatchAndCatchesUpOnStart() {
    put("watch1", 60.0, 1_000)
    put("watch2", 70.0, 2_000)
    val screen = open().stop()
    watch.delete(nodeUri("watch2"))
    put("watch1", 62.0, 1_500)
    looper.idle()
    // While the screen is stopped, neither change reaches it; on restart a fresh load finds only
    // watch1 at 62, so the earlier 70 is gone.
    assertEquals("70 bpm", shown(screen.get())[0])
    screen.restart()
    looper.idle()
    assertEquals("62 bpm", shown(screen.get())[0])
  }

  @Test
  fun aReadingReplacesTheStoredOneOnlyWhenMeasuredOrSentLater() {
    put("watch1", 60.0, 1_000, 100)
    val activity = open().get()
    put("watch1", 61.0, 1_000, 200)
    assertEquals("61 bpm", shown(activity)[0])
    // Traced: 61 replaced 60 because the sent time rose from 100 to 200 at the same measured time.
    // 62 repeats both times, and 63 is measured earlier despite a later sent time, so 61 stays.
    put("watch1", 62.0, 1_000, 200)
    put("watch1", 63.0, 500, 300)
    assertEquals("61 bpm", shown(activity)[0])
  }

  @Test
  fun itemsWithoutAPositiveFiniteBpmOrMeasuredTimeAreNoReading() {
    put("watch1", 0.0, 1_000)
    put("watch2", Double.POSITIVE_INFINITY, 1_000)
    put("watch3", 70.0, 0)
    assertEquals(none + text(R.string.waiting), shown(open().get()))
  }

  @Test
  fun dataEventsDuringALoadWinOverItsSnapshot() {
    put("watch1", 60.0, 1_000)
    val screen = open()
    // The click starts a load while watch1 still exists; the delete event arrives before that load
    // finishes and must not be undone by it.
    refreshButton(screen.get()).performClick()
    watch.delete(nodeUri("watch1"))
    looper.idle()
    assertEquals(none[0], shown(screen.get())[0])

    put("watch1", 60.0, 1_000)
    screen.stop()
    watch.delete(nodeUri("watch1"))
    screen.restart()
    // Only one posted task runs before the put, so the 65 event arrives while the restart's load
    // is unfinished and must survive its snapshot taken after the delete.
    looper.runOneTask()
    put("watch1", 65.0, 2_000)
    looper.idle()
    assertEquals("65 bpm", shown(screen.get())[0])
  }

  @Test
  fun aLoadStillInFlightWhenHiddenIsDropped() {
    put("watch1", 60.0, 1_000)
    watch.available = false
    val screen = open()
    watch.available = true
    // The refresh's result runs only after stop, and the screen is expected to keep the loading
    // status and empty card.
    refreshButton(screen.get()).performClick()
    screen.stop()
    looper.idle()
    assertEquals(none + text(R.string.loading), shown(screen.get()))
  }
}
