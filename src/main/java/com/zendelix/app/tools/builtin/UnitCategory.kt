package com.zendelix.app.tools.builtin

/* ===== 单位换算分类：名称与各单位及其数值 ===== */

data class UnitCategory(val name: String, val units: List<Pair<String, Double>>)
