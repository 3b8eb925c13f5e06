/*
 * Supplies the app's UI text in English or Chinese from one object of plain functions. Each
 * function picks its English text when en is true and its Chinese text otherwise, so the caller
 * must pass the current language flag on every call, because nothing is stored here. Some
 * functions build text around a number or string the caller passes in. formatAlert, formatLineName
 * and formatDirection instead take values held in the app's data, which may be Chinese words or
 * letter codes, and turn them into display text for the chosen language.
 */
package com.example.myapplication

object Trans {
    fun appName(en: Boolean) = if (en) "Portable Track Detection" else "便携轨道检测"
    fun monitor(en: Boolean) = if (en) "Real-time" else "实时监测"
    fun ledger(en: Boolean) = if (en) "Ledger" else "检测记录"
    fun mapping(en: Boolean) = if (en) "Mapping" else "线路数据"
    fun config(en: Boolean) = if (en) "Config" else "参数配置"
    fun about(en: Boolean) = if (en) "Author Info" else "联系著作者"
    
    // Privacy
    fun privacyTitle(en: Boolean) = if (en) "Privacy Policy & Terms" else "隐私政策与服务条款"
    /**
     * Both branches list the same four data categories in the same order, so an edit to one
     * language's text needs the matching edit in the other to keep the two notices equivalent.
     */
    fun privacyMsg(en: Boolean) = if (en) "Welcome! Before using this app, please read our Privacy Policy. We collect:\n1. Location: For real-time track mapping.\n2. Sensors: For vibration and track quality detection.\n3. Clipboard: To copy activation codes.\n4. Storage: To save detection records.\n\nClick 'Agree' to start using the app." 
                else "欢迎使用！在您开始使用前，请阅读并同意我们的隐私政策。我们收集：\n1. 位置信息：用于实时轨道测绘与定位。\n2. 传感器数据：用于轨道平顺度检测。\n3. 剪贴板：用于复制激活码。\n4. 存储权限：用于保存检测历史记录。\n\n点击“同意”即代表您已阅读并同意相关条款。"
    fun agree(en: Boolean) = if (en) "Agree" else "同意并继续"
    fun refuse(en: Boolean) = if (en) "Refuse & Exit" else "拒绝并退出"
    fun locationRationale(en: Boolean) = if (en) "Location permission is required for track detection and mapping. We will only collect location data while the service is active." 
                else "轨道检测与测绘需要位置权限。我们仅在开启检测服务期间收集您的位置信息。"
    fun permissionTitle(en: Boolean) = if (en) "Permission Request" else "权限申请说明"
    fun gotIt(en: Boolean) = if (en) "Got it" else "我知道了"
    
    fun authorized(en: Boolean) = if (en) "AUTHORIZED" else "已授权"
    fun authPermanent(en: Boolean) = if (en) "PERMANENT" else "永久授权版"
    fun authYearly(en: Boolean) = if (en) "1-YEAR AUTHORIZATION" else "一年期授权版"
    fun expiryDate(en: Boolean) = if (en) "Authorized until" else "授权有效期至"
    /**
     * The day count is inserted as given, with no range check, so 30 gives "30 days left" or "剩余
     * 30 天", and a zero or negative value is shown unchanged.
     */
    fun daysRemaining(days: Int, en: Boolean) = if (en) "$days days left" else "剩余 $days 天"
    
    fun verticalZ(en: Boolean) = if (en) "VERTICAL (Z)" else "垂加 (Z)"
    fun horizontalX(en: Boolean) = if (en) "HORIZONTAL (X)" else "水加 (X)"
    fun missionStart(en: Boolean) = if (en) "MISSION START" else "开始检测"
    fun trainNo(en: Boolean) = if (en) "Train No" else "车次/编号"
    /**
     * The label names the language the user would switch to, not the current one, so English mode
     * shows "中文" and Chinese mode shows "English".
     */
    fun languageSwitchLabel(en: Boolean) = if (en) "中文" else "English"
    fun vehicles(en: Boolean) = if (en) "VEHICLES" else "车型管理"
    fun importCsv(en: Boolean) = if (en) "IMPORT CSV" else "导入坐标库"
    fun exportCsv(en: Boolean) = if (en) "EXPORT CSV" else "导出坐标库"
    fun aboutHelp(en: Boolean) = if (en) "ABOUT & HELP" else "关于与帮助"
    fun missionReport(en: Boolean) = if (en) "MISSION REPORT" else "任务检测报告"
    fun close(en: Boolean) = if (en) "CLOSE" else "关闭"
    fun train(en: Boolean) = if (en) "TRAIN" else "车次"
    fun start(en: Boolean) = if (en) "START" else "开始"
    fun stop(en: Boolean) = if (en) "STOP" else "停止"
    fun systemOnline(en: Boolean) = if (en) "SYSTEM ONLINE" else "系统在线"
    fun gpsLostMsg(en: Boolean) = if (en) "GPS LOST" else "GPS信号丢失"

    // 将内部超限编码转换为多语言文本
    fun formatAlert(alert: String, en: Boolean): String {
        // Both spellings of the normal state are accepted, so a value saved in either language is
        // shown in the current one, e.g. "正常" with en true returns "NORMAL".
        if (alert == "NORMAL" || alert == "正常") return if (en) "NORMAL" else "正常"
        // In English mode both replacements map a letter to itself, so the text comes back
        // unchanged. In Chinese mode every uppercase H becomes 水平 and every uppercase V becomes
        // 垂直, wherever it appears, e.g. "V2" becomes "垂直2". The matching is case-sensitive.
        // Running H before V is harmless because neither Chinese replacement contains H or V, so
        // the second pass cannot touch text the first one inserted.
        return alert.replace("H", if (en) "H" else "水平")
                   .replace("V", if (en) "V" else "垂直")
    }
    
    fun authCode(en: Boolean) = if (en) "Auth Code" else "授权激活码"
    fun adminTools(en: Boolean) = if (en) "ADMIN TOOLS" else "管理员工具"
    fun userRequestCode(en: Boolean) = if (en) "Request Code" else "用户申请码"
    fun generate(en: Boolean) = if (en) "GENERATE" else "生成授权码"
    fun ledgerTitle(en: Boolean) = if (en) "DETECTION LEDGER" else "检测历史记录"
    fun noData(en: Boolean) = if (en) "NO DATA" else "暂无记录"
    fun calibrate(en: Boolean) = if (en) "CALIBRATE SENSORS" else "传感器校准"
    fun calibrating(en: Boolean) = if (en) "CALIBRATING... KEEP STEADY" else "正在校准... 请保持静止"
    fun calibrateTip(en: Boolean) = if (en) "Place phone on a flat surface" else "请将手机水平放置在静止平面上"
    /**
     * n is inserted as given, so a countdown from 3 shows "Starting in 3..." then "Starting in
     * 2...", and so on, as the caller changes it.
     */
    fun countdownStart(n: Int, en: Boolean) = if (en) "Starting in $n..." else "准备开始... $n 秒"
    fun placePhone(en: Boolean) = if (en) "Place phone steady on train" else "请将手机固定在车内检测位置"
    
    /**
     * The total is fixed at 9 and s is not checked, so s = 4 gives "Step 4/9" or "步骤 4/9", while s
     * = 12 would give "Step 12/9".
     */
    fun caliStepTitle(s: Int, en: Boolean) = (if (en) "Step " else "步骤 ") + "$s/9"
    /**
     * Steps 1 to 6 turn the positive and then the negative end of each axis upward, X then Z then
     * Y, and steps 7 to 9 are corner tilts. Any s outside 1..9, including 0, falls to the generic
     * else text. The step numbers here must stay in line with the fixed 9 in caliStepTitle.
     */
    fun caliStepTip(s: Int, en: Boolean): String {
        return if (en) {
            when(s) {
                1 -> "X Axis Up (Left Side Up)"
                2 -> "X Axis Down (Right Side Up)"
                3 -> "Z Axis Up (Face Up)"
                4 -> "Z Axis Down (Face Down)"
                5 -> "Y Axis Up (Top Up)"
                6 -> "Y Axis Down (Bottom Up)"
                7 -> "Diagonal 1 (Top-Left corner facing sky)"
                8 -> "Diagonal 2 (Top-Right corner facing sky)"
                9 -> "Diagonal 3 (Bottom-Right corner facing sky)"
                else -> "Diagonal / Keep Steady"
            }
        } else {
            when(s) {
                1 -> "X轴向上 (手机左侧朝天)"
                2 -> "X轴向下 (手机右侧朝天)"
                3 -> "Z轴向上 (屏幕朝天)"
                4 -> "Z轴向下 (屏幕朝地)"
                5 -> "Y轴向上 (手机顶部朝天)"
                6 -> "Y轴向下 (手机底部朝天)"
                7 -> "斜向1 (左上角斜着朝天)"
                8 -> "斜向2 (右上角斜着朝天)"
                9 -> "斜向3 (右下角斜着朝天)"
                else -> "斜向参考点 (保持稳定)"
            }
        }
    }
    fun next(en: Boolean) = if (en) "NEXT" else "下一步"
    
    fun mappingTitle(en: Boolean) = if (en) "COORDINATE MAPPING" else "里程采集"
    fun newMapping(en: Boolean) = if (en) "New Mapping Session" else "开启新线路采集"
    fun mappingDesc(en: Boolean) = if (en) "Capture points every 100m and calibrate." else "每100米自动采样，结束后校准。"
    fun startMapping(en: Boolean) = if (en) "START MAPPING" else "开始采集"
    fun bridge(en: Boolean) = if (en) "Bridge" else "桥梁"
    fun turnout(en: Boolean) = if (en) "Turnout" else "道岔"
    fun curve(en: Boolean) = if (en) "Curve" else "曲线"
    fun tunnel(en: Boolean) = if (en) "Tunnel" else "隧道"
    fun finishCalibrate(en: Boolean) = if (en) "FINISH & CALIBRATE" else "完成并校准"
    fun manualPoi(en: Boolean) = if (en) "Manual POI Entry" else "手动打点记录"
    fun insertPoint(en: Boolean) = if (en) "INSERT POINT" else "插入特征点"
    
    /**
     * The three filter labels name minimum alert levels to keep, matching the L1, L2 and L3 levels
     * named by alertL1 to alertL3 below.
     */
    fun filterLabel(en: Boolean) = if(en) "RECORD SAVE" else "记录保存"
    fun filterL1(en: Boolean) = if(en) "L1+" else "一级及以上"
    fun filterL2(en: Boolean) = if(en) "L2+" else "二级及以上"
    fun filterL3(en: Boolean) = if(en) "L3+" else "三级"
    
    fun regPrompt(en: Boolean) = if (en) "Software Not Registered" else "软件未注册，部分功能受限"
    fun direction(en: Boolean) = if (en) "Direction" else "行别"
    fun upbound(en: Boolean) = if (en) "Up" else "上行"
    fun downbound(en: Boolean) = if (en) "Down" else "下行"
    fun singleline(en: Boolean) = if (en) "Single" else "单线"
    
    fun cancel(en: Boolean) = if (en) "Cancel" else "取消"
    fun unknownMileage(en: Boolean) = if (en) "Unknown" else "未知里程"
    fun mileage(en: Boolean) = if (en) "Mileage" else "里程"
    /**
     * The English letters are the same H and V that formatAlert looks for. The Chinese short forms
     * 水 and 垂 are single characters, while formatAlert expands the codes to 水平 and 垂直.
     */
    fun hAccel(en: Boolean) = if (en) "H" else "水"
    fun vAccel(en: Boolean) = if (en) "V" else "垂"
    /**
     * count is inserted as given, e.g. 7 gives "Total 7 records" or "共 7 条记录".
     */
    fun recordsCount(count: Int, en: Boolean) = if (en) "Total $count records" else "共 $count 条记录"
    fun value(en: Boolean) = if (en) "Value" else "数值"
    
    // 导入流程
    fun importLib(en: Boolean) = if (en) "Import Coordinate Library" else "导入坐标库"
    /**
     * The type text is appended as passed and is not translated, so only the prefix follows the
     * language flag.
     */
    fun libType(type: String, en: Boolean) = (if (en) "Library type: " else "库类型: ") + type
    /**
     * The Int is appended through String concatenation, so it becomes its decimal text, e.g. 42
     * gives "Points: 42" or "点数: 42".
     */
    fun points(count: Int, en: Boolean) = (if (en) "Points: " else "点数: ") + count
    fun importMode(en: Boolean) = if (en) "Import mode?" else "选择导入方式："
    fun append(en: Boolean) = if (en) "Append" else "添加"
    fun replace(en: Boolean) = if (en) "Replace" else "覆盖"
    
    fun autoClean(en: Boolean) = if (en) "Auto Clean" else "自动清理"
    fun clearInvalid(en: Boolean) = if (en) "Clear Invalid" else "清除无效"
    fun optimize(en: Boolean) = if (en) "OPTIMIZE PRECISION" else "一键精密校准"
    fun shareAnchors(en: Boolean) = if (en) "SHARE ANCHORS" else "分享线路锚点"
    
    fun caliDescTitle(en: Boolean) = if (en) "Calibration Steps:" else "校准步骤："
    fun caliStep1(en: Boolean) = if (en) "1. Collect GPS points multiple times" else "1. 多次采集GPS坐标点"
    fun caliStep2(en: Boolean) = if (en) "2. Set accurate points as anchors" else "2. 将准确里程点设为锚点"
    fun caliStep3(en: Boolean) = if (en) "3. System will auto-calibrate all points" else "3. 系统自动校准所有点"
    
    fun hideCali(en: Boolean) = if (en) "Hide Calibration" else "隐藏校准说明"
    fun showCali(en: Boolean) = if (en) "Calibration Help" else "校准说明"
    fun confirmDelete(en: Boolean) = if (en) "Confirm Delete" else "确认删除"
    fun deleteMsg(en: Boolean) = if (en) "Delete this record?" else "确定删除这条记录吗？"
    fun delete(en: Boolean) = if (en) "Delete" else "删除"
    fun alertL1(en: Boolean) = if (en) "L1 Alert" else "一级超限"
    fun alertL2(en: Boolean) = if (en) "L2 Alert" else "二级超限"
    fun alertL3(en: Boolean) = if (en) "L3 Alert" else "三级超限"
    fun exportOptions(en: Boolean) = if (en) "Export Options" else "导出选项"
    fun exportType(en: Boolean) = if (en) "Choose export type:" else "选择导出类型："
    fun exportAll(en: Boolean) = if (en) "All Records (Waveform + Alerts)" else "全部记录（波形+超限）"
    fun exportAlerts(en: Boolean) = if (en) "Alerts Only" else "仅超限记录"
    
    fun editVehicle(en: Boolean) = if (en) "EDIT VEHICLE" else "编辑车型"
    fun newVehicle(en: Boolean) = if (en) "NEW VEHICLE" else "新增车型"
    fun save(en: Boolean) = if (en) "SAVE" else "保存"
    /**
     * Same concatenation as points, e.g. 8 gives "SATELLITES: 8" or "可见卫星: 8".
     */
    fun satellites(count: Int, en: Boolean) = (if (en) "SATELLITES: " else "可见卫星: ") + count
    fun manualAnchor(en: Boolean) = if (en) "MANUAL ANCHOR" else "手动打点/锚定"
    fun lineNameMust(en: Boolean) = if (en) "Line Name (Must)" else "线路名称(必选)"
    fun kmValueMust(en: Boolean) = if (en) "KM Value (Must)" else "里程数值 (必填)"
    fun features(en: Boolean) = if (en) "Features" else "特征描述"
    fun useCurrentGps(en: Boolean) = if (en) "Use Current GPS" else "使用当前实时坐标"
    fun insertAnchor(en: Boolean) = if (en) "INSERT ANCHOR" else "插入锚点"
    fun manualPointsTip(en: Boolean) = if (en) "Points List (tap to toggle, long press to delete)" else "点列表 (点击切换有效，长按删除)"
    fun autoCleanOk(count: Int, en: Boolean) = if (en) "Auto-cleaned $count points" else "已自动清理 $count 个异常点"
    fun noAnomaly(en: Boolean) = if (en) "No anomaly points" else "未发现异常点"
    fun deletedPoints(count: Int, en: Boolean) = if (en) "Deleted $count points" else "已删除 $count 个点"
    fun optimizeOk(en: Boolean) = if (en) "Optimization complete" else "线路优化完成"
    
    fun alertReport(en: Boolean) = if (en) "ALERT REPORT" else "超限明细报表"
    fun lineName(en: Boolean) = if (en) "Line" else "线路名称"
    fun vehicleType(en: Boolean) = if (en) "Vehicle" else "车型"
    fun alertLevel(en: Boolean) = if (en) "Level" else "超限等级"
    fun alertValue(en: Boolean) = if (en) "Peak Value" else "超限数值"
    fun alertList(en: Boolean) = if (en) "ALERT HOTSPOTS" else "超限位置热点"

    // 自动将“未识别线路/未识别/Unknown”转为多语言显示
    fun formatLineName(name: String, en: Boolean): String {
        // Only English mode maps the three unknown-line markers, and only on an exact,
        // case-sensitive match. In Chinese mode every name, including "Unknown", is returned
        // unchanged.
        return if (en && (name == "未识别" || name == "未识别线路" || name == "Unknown")) "Unknown Line" else name
    }
    
    // 方向多语言转换
    fun formatDirection(dir: String?, en: Boolean): String {
        // A null or empty direction both give an empty string, so callers can put the result into
        // text without checking for null.
        if (dir.isNullOrEmpty()) return ""
        // isNullOrEmpty returned false here, so Kotlin smart-casts dir to a non-null String and it
        // can be assigned without a cast.
        var d: String = dir
        if (en) {
            // Only the three Chinese direction words are mapped, and any other value passes
            // through. There is no reverse mapping, so in Chinese mode a stored "Up" is still
            // shown as "Up".
            d = when (d) {
                "上行" -> "Up"
                "下行" -> "Down"
                "单线" -> "Single"
                else -> d
            }
        }
        return d
    }

    fun cali9(en: Boolean) = if (en) "9-PT Advanced Calibration" else "9点进阶校准"
    fun cali9Tip(en: Boolean) = if (en) "Eliminate errors via multi-axis flip calibration" else "通过多轴翻转校准消除灵敏度误差"
    fun startCali9(en: Boolean) = if (en) "Start 9-PT Calibration" else "开始9点校准"
    
    fun anchorsList(en: Boolean) = if (en) "ANCHORS LIST" else "当前线路锚点列表"
    fun editAnchor(en: Boolean) = if (en) "EDIT ANCHOR" else "编辑锚点"
    fun sensorSensitivity(en: Boolean) = if (en) "Sensor Sensitivity (Alpha)" else "传感器灵敏度 (Alpha)"
    /**
     * The English and Chinese descriptions both state the same trade-off: a higher Alpha gives
     * sharper but noisier readings, and a lower one gives smoother but more delayed readings.
     */
    fun sensitivityDesc(en: Boolean) = if (en) "Higher: Sharper/Noisy; Lower: Smoother/Delayed" else "调大：捕捉瞬时震动更尖锐；调小：过滤杂波波形更平滑。"
}
