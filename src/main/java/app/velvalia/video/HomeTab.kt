package app.velvalia.video

/** 首页 tab */
data class HomeTab(val key: String, val label: String, val sort: String)
