/*
 * Replays a script of watch and screen steps against MainActivity under Robolectric, printing the
 * reading card after each step. Each non-blank line of the file named by the steps property is
 * split on whitespace. Its first word acts either on the in-memory data client shared through the
 * application context or on the single activity controller. After every step the main looper is
 * drained, so posted task listeners run before the card is read.
 */
package kr.daltenex.phone

import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.Wearable
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Hosts MainActivity and plays the steps in the file that -Dsteps names (see README). */
@RunWith(RobolectricTestRunner::class)
class Launch {
  @Test
  fun run() {
    val watch = Wearable.getDataClient(RuntimeEnvironment.getApplication())
    var screen: ActivityController<MainActivity>? = null
    File(System.getProperty("steps")).readLines().filter { it.isNotBlank() }.forEach { line ->
      val step = line.trim().split(Regex("\\s+"))
      when (step[0]) {
        "put" -> watch.put(nodeUri(step[1]), reading(step[2].toDouble(), step[3].toLong(), step[4].toLong()))
        "delete" -> watch.delete(nodeUri(step[1]))
        "offline" -> watch.available = false
        "online" -> watch.available = true
        "start" -> screen = screen?.restart() ?: Robolectric.buildActivity(MainActivity::class.java).setup()
        "stop" -> screen!!.stop()
        "refresh" -> refreshButton(screen!!.get()).performClick()
        else -> error("Unknown step: $line")
      }
      shadowOf(Looper.getMainLooper()).idle()
      println("${line.trim()} -> ${screen?.get()?.let(::shown)?.joinToString(" | ") ?: "(not started)"}")
    }
  }
}

fun nodeUri(node: String): Uri = Uri.parse("wear://$node/daltenex/heart-rate/latest")

fun reading(bpm: Double, measuredAt: Long, sentAt: Long) =
    DataMap().apply {
      putDouble("bpm", bpm)
      putLong("measuredAt", measuredAt)
      putLong("sentAt", sentAt)
    }

/**
 * Children 0 to 4 of the returned group are the title, label, reading card, help text and refresh
 * button.
 */
fun content(activity: MainActivity) =
    (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup)
        .getChildAt(0) as ViewGroup

/** The reading card's lines: value, measured time, sent time and status. */
fun shown(activity: MainActivity): List<String> {
  val card = content(activity).getChildAt(2) as ViewGroup
  return (0 until card.childCount).map { (card.getChildAt(it) as TextView).text.toString() }
}

fun refreshButton(activity: MainActivity) = content(activity).getChildAt(4)
