package com.prilavo.stocktracker.ui

/** 表头列：名称 + 对齐方向 + 布局权重。 */
internal data class Col(val label: String, val grav: Int, val wt: Float)
