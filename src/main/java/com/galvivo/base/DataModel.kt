package com.galvivo.base

/**
 * Marks the SDK's data classes that callers receive.
 */
interface DataModel
