package com.galvivo.ui

/**
 * HiveUiActivity on an opaque window (HiveNonClearTheme in the manifest); launch picks it when the
 * intent carries IS_HIVE_UI_NOT_CLEAR_BACKGROUND.
 */
open class HiveUiNonClearActivity : HiveUiActivity()
