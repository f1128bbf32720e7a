/*
 * Top-level constants shared across the package, such as a base address, length and count limits,
 * two timings and two image caps.
 */
package com.beldelin.tea.mobile.tea

/** 线上 Web 根地址 */
const val TEA_BASE = "https://server.example"

const val TEA_COMMENT_MAX_LEN = 500

const val TEA_COMMENT_PREVIEW = 3

const val TEA_DISCOVER_FETCH_MIN_MS = 15000L

/** 发现页轮询间隔（毫秒） */
const val TEA_DISCOVER_POLL_MS = 800L

const val TEA_FORWARD_TEXT_MAX = 300

const val TEA_IMG_MAX_FEED = 800

const val TEA_IMG_MAX_VIEWER = 1600
