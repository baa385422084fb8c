/*
 * Upload stages of one transfer file: waiting, in progress, finished or failed.
 */
package com.zendelix.app.util

enum class TransferFileStatus { PENDING, UPLOADING, DONE, ERROR }
