/*
 * One entry of an action list: label, red styling flag, click handler.
 */
package com.lornera.petmemo.ui.widget

data class AjActionItem(
    val label: String,
    val destructive: Boolean = false,
    val onClick: () -> Unit,
)
