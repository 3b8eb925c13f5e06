/*
 * Shows a short toast saying mock data was generated successfully.
 */
package com.example.myapplication

import android.content.Context
import android.widget.Toast

internal suspend fun Context.showMockDataToast() {
    Toast.makeText(this, "模拟数据生成成功，请查看检测记录", Toast.LENGTH_SHORT).show()
}
