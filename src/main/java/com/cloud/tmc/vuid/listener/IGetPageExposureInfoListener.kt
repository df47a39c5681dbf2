/*
 * Callback for the host to receive page exposure data for an activity.
 */
package com.cloud.tmc.vuid.listener

interface IGetPageExposureInfoListener {
    /**
     * 获取埋点数据
     */
    fun getPageExposureInfo(activityId: String?, activityName: String?)
}
