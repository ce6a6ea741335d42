/*
 * Orders remote jobs newest first, because the arguments are passed to compareValues in swapped
 * order.
 */
package com.bravonor.biographer.viewmodel

import com.bravonor.biographer.network.RemoteJob

private class MarkCancelledDraftJobsComparator : Comparator<RemoteJob> {
    override fun compare(a: RemoteJob, b: RemoteJob): Int = compareValues(b.createdAt, a.createdAt)
}
