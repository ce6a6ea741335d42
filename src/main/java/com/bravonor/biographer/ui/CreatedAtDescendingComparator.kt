/*
 * Builds a comparator that orders remote jobs by createdAt, from largest value to smallest.
 */
package com.bravonor.biographer.ui

import com.bravonor.biographer.network.RemoteJob

fun CreatedAtDescendingComparator(): Comparator<RemoteJob> = compareByDescending { it.createdAt }
