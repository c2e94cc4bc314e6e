package com.melvira.tdlogger.core

/**
 * ICP 备案信息。已取得备案号前填空字符串，此时 UI 显示“备案办理中”；
 * 备案通过后把 [APP_RECORD] 改为真实备案号即自动生效。
 */
object Compliance {
    /** 运营主体单位全称（与营业执照一致）。 */
    const val COMPANY = "示例软件工作室"

    /** 统一社会信用代码。 */
    const val CREDIT_CODE = "000000000000000000"

    /** 备案号；已取得后填入，如 `京ICP备XXXXXXXX号`。空=备案办理中。 */
    const val APP_RECORD = ""

    /** 工信部备案查询入口。 */
    const val MIIT_URL = "https://beian.miit.gov.cn/"

    /** 是否已有可展示的备案号（非空白）。 */
    val hasAppRecord: Boolean get() = APP_RECORD.isNotBlank()

    /** 备案展示文案：已有号 → 号码；否 → “备案办理中”。 */
    val appRecordText: String
        get() = if (hasAppRecord) APP_RECORD else "备案办理中"
}
