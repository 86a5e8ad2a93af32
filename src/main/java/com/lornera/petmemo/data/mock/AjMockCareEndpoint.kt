/*
 * Simulates a remote care service locally. Each submit method wraps receipt construction in a
 * lambda from simulateAsync and passes it to runWithDelay. runWithDelay runs that lambda on one
 * shared background thread and posts the result to the main looper, so onResult always runs on the
 * main thread. Drafts are stored separately as JSON strings under keys built from DRAFT_PREFIX and
 * the caller's draft key.
 */
package com.lornera.petmemo.data.mock

import android.os.Handler
import android.os.Looper
import com.lornera.petmemo.util.AjJsonStore
import com.lornera.petmemo.util.MMKVStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.random.Random

object AjMockCareEndpoint {

    /**
     * statusCode and message default to "OK" and an empty string, but every method here sets both
     * explicitly.
     */
    data class AjCareReceipt(
        val traceNo: String,
        val timestamp: Long,
        val audited: Boolean,
        val statusCode: String = "OK",
        val message: String = ""
    )

    fun createHandoverPacket(
        petId: String,
        packetTitle: String,
        onResult: (AjCareReceipt) -> Unit
    ) {
        val producer = simulateAsync(prefix = "HO") { trace, ts ->
            AjCareReceipt(
                traceNo = trace,
                timestamp = ts,
                audited = true,
                statusCode = "HO_ISSUED",
                message = "已为 $petId 生成交接单《$packetTitle》"
            )
        }
        runWithDelay(producer, onResult)
    }

    fun auditPassport(
        petId: String,
        activeCount: Int,
        expiringCount: Int,
        overdueCount: Int,
        onResult: (AjCareReceipt) -> Unit
    ) {
        // Overdue outranks expiring; for example, overdue 1 and expiring 2 gives PASS-RED with
        // audited false. Overdue 0 and expiring 2 gives PASS-AMBER.
        val status = when {
            overdueCount > 0 -> "PASS-RED"
            expiringCount > 0 -> "PASS-AMBER"
            else -> "PASS-GREEN"
        }
        val producer = simulateAsync(prefix = "IP") { trace, ts ->
            AjCareReceipt(
                traceNo = trace,
                timestamp = ts,
                audited = overdueCount == 0,
                statusCode = status,
                message = "生效 $activeCount · 临期 $expiringCount · 风险 $overdueCount"
            )
        }
        runWithDelay(producer, onResult)
    }

    fun submitCareCompletion(
        taskId: String,
        note: String,
        onResult: (AjCareReceipt) -> Unit
    ) {
        val producer = simulateAsync(prefix = "CT") { trace, ts ->
            AjCareReceipt(
                traceNo = trace,
                timestamp = ts,
                audited = true,
                statusCode = "TASK_LOGGED",
                message = if (note.isNotBlank()) note else "已完成打卡 ($taskId)"
            )
        }
        runWithDelay(producer, onResult)
    }

    fun submitArchiveRecord(
        moduleTag: String,
        summary: String,
        onResult: (AjCareReceipt) -> Unit
    ) {
        // The trace prefix comes from the caller, so moduleTag "vac" produces traces like
        // AJ-VAC-<date>-<digits>.
        val producer = simulateAsync(prefix = moduleTag.uppercase()) { trace, ts ->
            AjCareReceipt(
                traceNo = trace,
                timestamp = ts,
                audited = true,
                statusCode = "ARCHIVE_SAVED",
                message = if (summary.isNotBlank()) summary else "档案已同步"
            )
        }
        runWithDelay(producer, onResult)
    }

    data class DraftEntry(
        val key: String,
        val payloadJson: String,
        val savedAt: Long
    )

    private const val DRAFT_PREFIX = "aj_mock_draft_"
    /**
     * A single thread runs the queued requests one at a time. Their sleeps add up, and receipts
     * arrive in submission order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Callbacks are posted through this handler, so they can touch UI state.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun saveDraft(draftKey: String, payloadJson: String) {
        val entry = DraftEntry(
            key = draftKey,
            payloadJson = payloadJson,
            savedAt = System.currentTimeMillis()
        )
        AjJsonStore.writeObject(DRAFT_PREFIX + draftKey, entry)
    }

    fun loadDraft(draftKey: String): DraftEntry? {
        val raw = MMKVStore.getString(DRAFT_PREFIX + draftKey)
        // A blank stored string counts as no draft. Malformed JSON also yields null, through
        // runCatching.
        if (raw.isBlank()) return null
        return runCatching { AjJsonStore.gson.fromJson(raw, DraftEntry::class.java) }.getOrNull()
    }

    /**
     * This parses the whole stored draft, so a corrupt entry reports false.
     */
    fun hasDraft(draftKey: String): Boolean = loadDraft(draftKey) != null

    fun clearDraft(draftKey: String) {
        MMKVStore.remove(DRAFT_PREFIX + draftKey)
    }

    fun formatSavedTime(savedAt: Long): String {
        // The time is formatted in the device's default time zone, for example 03-07 14:05. A new
        // formatter is built on each call.
        return SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(savedAt))
    }

    // Trace number format: AJ-<prefix>-<yyyyMMdd>-<random 4 digits>
    private fun simulateAsync(
        prefix: String,
        builder: (trace: String, timestamp: Long) -> AjCareReceipt
    ): () -> AjCareReceipt {
        return {
            // This runs only when runWithDelay invokes the lambda, after the sleep. The trace date
            // and timestamp therefore reflect delivery time, not request time.
            val now = System.currentTimeMillis()
            val stamp = SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(Date(now))
            val trace = "AJ-$prefix-$stamp-${Random.nextInt(1000, 9999)}"
            builder(trace, now)
        }
    }

    // Builds the receipt off the main thread after a random 250–400 ms delay, then delivers it on the main thread.
    private fun runWithDelay(
        producer: () -> AjCareReceipt,
        onResult: (AjCareReceipt) -> Unit
    ) {
        // The upper bound is exclusive, so the delay ranges from 250 to 400 ms inclusive.
        val delay = Random.nextLong(250, 401)
        executor.execute {
            try {
                Thread.sleep(delay)
            } catch (e: InterruptedException) {
            }
            val receipt = producer()
            mainHandler.post { onResult(receipt) }
        }
    }
}
