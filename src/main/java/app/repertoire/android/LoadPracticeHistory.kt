/*
 * Appends the next page of practice history, using the count of records already held as the
 * offset.
 */
package app.repertoire.android

import androidx.compose.runtime.MutableState

private suspend fun loadPracticeHistory(model: RepertoireModel, records: MutableState<List<PracticeRecord>>, hasMore: MutableState<Boolean>) {
    val history = History(model.api.obj("practice/history", query = mapOf("limit" to "30", "offset" to records.value.size.toString())))
    records.value += history.records
    // Only a full page of 30 leaves hasMore true.
    hasMore.value = history.records.size == 30
}
