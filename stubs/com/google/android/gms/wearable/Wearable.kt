// Stand-in for Google Play services' Wear data layer, which no registry here serves: the phone's data
// layer, kept in memory. The paired watch, a device these machines lack, writes into it through put and
// delete; available = false makes getDataItems fail, as when Play services can't be reached.
package com.google.android.gms.wearable

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Task
import java.io.IOException
import java.util.WeakHashMap

object Wearable {
  private val clients = WeakHashMap<Context, DataClient>()

  fun getDataClient(context: Context): DataClient =
      clients.getOrPut(context.applicationContext) { DataClient() }
}

class DataClient {
  interface OnDataChangedListener {
    fun onDataChanged(events: DataEventBuffer)
  }

  private val items = LinkedHashMap<Uri, DataItem>()
  private val listeners = LinkedHashMap<OnDataChangedListener, Uri>()
  var available = true

  /**
   * Ignores filter and always matches the path exactly, like FILTER_LITERAL; Play services with
   * FILTER_PREFIX also matches paths beneath it.
   */
  fun addListener(listener: OnDataChangedListener, uri: Uri, filter: Int): Task<Unit> {
    listeners[listener] = uri
    return Task(Unit)
  }

  fun removeListener(listener: OnDataChangedListener) = Task(listeners.remove(listener) != null)

  fun getDataItems(uri: Uri, filter: Int): Task<DataItemBuffer> =
      if (available) Task(DataItemBuffer(items.values.filter { matches(uri, it.uri) }))
      else Task(null, IOException("The data layer can't be reached"))

  /** The watch puts data at wear://NODE/PATH. */
  fun put(uri: Uri, dataMap: DataMap) {
    val item = DataItem(uri, dataMap)
    items[uri] = item
    send(DataEvent(DataEvent.TYPE_CHANGED, item))
  }

  /** The watch deletes its item. */
  fun delete(uri: Uri) {
    items.remove(uri)?.let { send(DataEvent(DataEvent.TYPE_DELETED, it)) }
  }

  private fun send(event: DataEvent) {
    // Listeners are called synchronously inside put or delete, whereas Play services delivers data
    // events later on the main thread.
    listeners.filter { matches(it.value, event.dataItem.uri) }
        .forEach { it.key.onDataChanged(DataEventBuffer(listOf(event))) }
  }

  /** A host of * matches every node; the path must be equal. */
  private fun matches(pattern: Uri, uri: Uri) =
      (pattern.host == "*" || pattern.host == uri.host) && pattern.path == uri.path

  companion object {
    const val FILTER_LITERAL = 0
  }
}

class DataMap {
  private val values = HashMap<String, Any>()

  fun putDouble(key: String, value: Double) = values.put(key, value)

  fun putLong(key: String, value: Long) = values.put(key, value)

  fun getDouble(key: String) = values[key] as? Double ?: 0.0

  fun getLong(key: String) = values[key] as? Long ?: 0L
}

class DataItem(val uri: Uri, internal val dataMap: DataMap)

class DataMapItem private constructor(val dataMap: DataMap) {
  companion object {
    fun fromDataItem(item: DataItem) = DataMapItem(item.dataMap)
  }
}

class DataEvent(val type: Int, val dataItem: DataItem) {
  companion object {
    const val TYPE_CHANGED = 1
    const val TYPE_DELETED = 2
  }
}

class DataBuffer<T>(entries: List<T>) : Iterable<T> by entries {
  /**
   * Does nothing here; Play services frees the buffer's data.
   */
  fun release() {}
}

typealias DataEventBuffer = DataBuffer<DataEvent>

typealias DataItemBuffer = DataBuffer<DataItem>
