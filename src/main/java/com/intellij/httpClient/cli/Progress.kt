/*
 * Pairs a progress count with the status text shown beside it.
 */
package com.intellij.httpClient.cli

data class Progress(val value: Int, val text: String)
