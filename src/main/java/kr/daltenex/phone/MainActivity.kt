/*
 * Shows the latest heart-rate reading that a watch publishes through the Wearable Data Layer, on a
 * screen built in code. While the activity is started, it listens for data events on one literal
 * URI and, once the listener is added, also fetches a snapshot of the stored items. Both paths
 * merge readings into a map keyed by item URI, keeping the newer reading for each URI, and render
 * shows the one with the latest measuredAt. A sequence counter and the visible flag make callbacks
 * from an outdated refresh, or from one that finishes after onStop, do nothing. buildScreen must
 * run before render, because render writes to the lateinit views.
 */
package kr.daltenex.phone

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.Wearable
import java.text.DateFormat
import java.util.Date
import kotlin.math.roundToInt

class MainActivity : Activity(), DataClient.OnDataChangedListener {
  /**
   * A sentAt of 0 hides the sent-time line in render.
   */
  private data class Reading(val bpm: Double, val measuredAt: Long, val sentAt: Long)

  private val client by lazy { Wearable.getDataClient(this) }
  /**
   * The wildcard host matches items from any node, and FILTER_LITERAL limits matches to this exact
   * path.
   */
  private val dataUri = Uri.parse("wear://*/daltenex/heart-rate/latest")
  private val readings = LinkedHashMap<Uri, Reading>()
  private lateinit var value: TextView
  private lateinit var time: TextView
  private lateinit var sentTime: TextView
  private lateinit var status: TextView
  private var visible = false
  /**
   * Each refresh and each onStop increments this, and callbacks compare it with the value they
   * captured, so only the newest fetch may change the screen.
   */
  private var refreshSequence = 0

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(buildScreen())
    render(R.string.loading)
  }

  override fun onStart() {
    super.onStart()
    visible = true
    // Fetching only after the listener is registered means no event can fall between the snapshot
    // and the start of listening; visible is checked again because onStop may run before this
    // completes.
    client.addListener(this, dataUri, DataClient.FILTER_LITERAL)
        .addOnCompleteListener { if (visible) refresh() }
  }

  override fun onStop() {
    visible = false
    refreshSequence++
    client.removeListener(this)
    super.onStop()
  }

  private fun refresh() {
    val sequence = ++refreshSequence
    // This copy taken before fetching lets the success handler tell which entries data events
    // changed while the fetch was running.
    val retained = readings.toMap()
    render(R.string.loading)
    client.getDataItems(dataUri, DataClient.FILTER_LITERAL)
        .addOnSuccessListener { buffer ->
          try {
            if (!visible || sequence != refreshSequence) return@addOnSuccessListener
            // Items that fail to parse are left out, so the next step treats them as missing from
            // the snapshot.
            val received = buffer.mapNotNull { item -> parse(item)?.let { item.uri to it } }.toMap()
            // Drop readings missing from the snapshot unless they changed while loading.
            retained.forEach { (uri, reading) ->
              if (!received.containsKey(uri) && readings[uri] == reading) {
                readings.remove(uri)
              }
            }
            // Skip readings that were deleted by a data event while loading.
            received.forEach { (uri, reading) ->
              if (!(retained.containsKey(uri) && !readings.containsKey(uri))) {
                // applyReading still compares timestamps, so a snapshot reading older than one an
                // event delivered during loading does not replace it.
                applyReading(uri, reading)
              }
            }
            render(R.string.waiting)
          } finally {
            // Released in finally so the buffer is also freed on the early return.
            buffer.release()
          }
        }
        .addOnFailureListener {
          // Stored readings are kept on failure, but render shows the unavailable status even when
          // a reading is on screen.
          if (visible && sequence == refreshSequence) render(R.string.unavailable)
        }
  }

  override fun onDataChanged(events: DataEventBuffer) {
    // Events that arrive while stopped are dropped; the refresh on the next onStart picks up the
    // current state.
    if (!visible) return
    events.forEach { event ->
      val item = event.dataItem
      when (event.type) {
        DataEvent.TYPE_CHANGED -> {
          parse(item)?.also { applyReading(item.uri, it) }
        }
        DataEvent.TYPE_DELETED -> readings.remove(item.uri)
      }
    }
    render(R.string.waiting)
  }

  private fun parse(item: DataItem): Reading? {
    // Items that cannot be read as a DataMap count as no reading; missing keys read as zero and
    // fail the check below.
    val data = runCatching { DataMapItem.fromDataItem(item).dataMap }.getOrNull() ?: return null
    val bpm = data.getDouble("bpm")
    val measuredAt = data.getLong("measuredAt")
    val sentAt = data.getLong("sentAt")
    // For example, bpm 72.4 with measuredAt 0 is rejected, and so are NaN, infinite or negative
    // bpm values.
    return if (bpm.isFinite() && bpm > 0.0 && measuredAt > 0L) {
      Reading(bpm, measuredAt, sentAt)
    } else {
      null
    }
  }

  private fun applyReading(uri: Uri, reading: Reading) {
    val current = readings[uri]
    // A later measuredAt wins, and sentAt only breaks ties. Current (70, 1000, 1005) against new
    // (71, 1000, 1010) is replaced, and an exact repeat of both times keeps the current reading.
    if (
        current == null ||
            reading.measuredAt > current.measuredAt ||
            reading.measuredAt == current.measuredAt && reading.sentAt > current.sentAt
    ) {
      readings[uri] = reading
    }
  }

  private fun render(emptyStatus: Int) {
    // When two readings share the latest measuredAt, the first one in insertion order is shown.
    val reading = readings.values.maxByOrNull { it.measuredAt }
    value.text = reading?.let { getString(R.string.bpm, it.bpm.roundToInt()) }
        ?: getString(R.string.empty_reading)
    val format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM)
    time.text = reading?.let { getString(R.string.measured_at, format.format(Date(it.measuredAt))) }
        .orEmpty()
    sentTime.text = reading
        ?.takeIf { it.sentAt > 0L }
        ?.let { getString(R.string.sent_at, format.format(Date(it.sentAt))) }
        .orEmpty()
    // With a reading present the status is received, unless the fetch failed; with no reading the
    // caller's status is shown.
    status.setText(if (reading == null || emptyStatus == R.string.unavailable) emptyStatus else R.string.received)
  }

  private fun buildScreen(): ScrollView {
    val content = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(24), dp(30), dp(24), dp(24))
    }
    content.addView(label(getString(R.string.app_name), 21f, "#1B624F", true))
    content.addView(label(getString(R.string.watch_reading), 32f, "#16342B", true), row(24))

    val card = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(22), dp(20), dp(22), dp(20))
      background = GradientDrawable().apply {
        setColor(Color.WHITE)
        cornerRadius = dp(24).toFloat()
      }
    }
    value = label("", 46f, "#16342B", true).apply {
      // A polite live region has accessibility services announce each new bpm value.
      accessibilityLiveRegion = android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    time = label("", 15f, "#416158")
    sentTime = label("", 15f, "#416158")
    status = label("", 16f, "#416158")
    card.addView(value)
    card.addView(time, row(8))
    card.addView(sentTime, row(6))
    card.addView(status, row(12))
    content.addView(card, row(20))

    content.addView(label(getString(R.string.setup_help), 16f, "#416158"), row(20))
    val refresh = Button(this).apply {
      text = getString(R.string.refresh)
      setTextColor(Color.WHITE)
      isAllCaps = false
      minHeight = dp(48)
      backgroundTintList = ColorStateList.valueOf(Color.parseColor("#1B624F"))
      setOnClickListener { refresh() }
    }
    content.addView(refresh, row(18))

    return ScrollView(this).apply {
      isFillViewport = true
      setBackgroundColor(Color.parseColor("#F1F8F4"))
      addView(content)
      // Pads the scroll view by the system window insets so content stays clear of system bars;
      // the insets are returned unconsumed.
      setOnApplyWindowInsetsListener { view, insets ->
        view.setPadding(
            insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
            insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
        insets
      }
    }
  }

  private fun label(text: String, size: Float, color: String, bold: Boolean = false) =
      TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(Color.parseColor(color))
        gravity = Gravity.START
        if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
      }

  private fun row(top: Int) = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT)
      .apply { topMargin = dp(top) }

  /**
   * Converts dp to pixels, for example 24 dp at density 2.75 gives 66 px.
   */
  private fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()
}
