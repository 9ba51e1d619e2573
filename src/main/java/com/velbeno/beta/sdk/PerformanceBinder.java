/*
 * Turns SDK calls into broadcasts with PerformanceService's action instead of calling the service
 * directly. Start and stop send a "cmd" extra holding one of the service's command constants.
 * Extra data travels in a "data" extra.
 */
package com.velbeno.beta.sdk;

import android.content.Context;
import android.content.Intent;

import com.velbeno.beta.sdk.performance.DynamicData;
import com.velbeno.beta.sdk.serivce.PerformanceService;

public class PerformanceBinder {

    private Context context;

    public PerformanceBinder(Context context) {
        this.context = context;
    }

    /**
     * 开始统计性能数据
     */
    public void startPerformance() {
        Intent performanceIntent = new Intent();
        performanceIntent.setAction(PerformanceService.PERFORMANCE_BROADCAST_ACTION);
        performanceIntent.putExtra("cmd", PerformanceService.START_PERFORMANCE);
        context.sendBroadcast(performanceIntent);
    }

    /**
     * 停止统计性能数据
     */
    public void stopPerformance() {
        Intent performanceIntent = new Intent();
        performanceIntent.setAction(PerformanceService.PERFORMANCE_BROADCAST_ACTION);
        performanceIntent.putExtra("cmd", PerformanceService.STOP_PERFORMANCE);
        context.sendBroadcast(performanceIntent);
    }

    /**
     * 添加自定义的上下文数据
     */
    public void addExtraData(DynamicData extra) {
        Intent performanceIntent = new Intent();
        performanceIntent.setAction(PerformanceService.PERFORMANCE_BROADCAST_ACTION);
        // No "cmd" extra is set here, so this intent differs from start and stop only by carrying
        // "data". This putExtra overload needs DynamicData to be Parcelable or Serializable.
        performanceIntent.putExtra("data", extra);
        context.sendBroadcast(performanceIntent);
    }

}
