package com.lanbevan.app.data

/** 条目来源：RECORD 为录制，IMPORT 为导入 */
enum class Kind { RECORD, IMPORT }
