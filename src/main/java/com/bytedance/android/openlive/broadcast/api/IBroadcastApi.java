package com.bytedance.android.openlive.broadcast.api;

import android.app.Activity;

import com.bytedance.android.openlive.broadcast.DouyinBroadcastBridge;
import com.bytedance.android.openlive.broadcast.DouyinBroadcastParams;
import com.bytedance.android.openlive.broadcast.api.model.CamType;
import com.bytedance.android.openlive.broadcast.api.model.EndLiveResp;
import com.bytedance.android.openlive.broadcast.api.model.LiveAngle;
import com.bytedance.android.openlive.broadcast.api.model.RoomStatusResp;
import com.bytedance.android.openlive.broadcast.api.model.SendStatusResp;

import java.util.Map;

/**
 * Implemented by the plugin and obtained through BroadcastApiServiceManager.getBroadcastApi, which
 * gives null until a provider is registered. DouyinBroadcastInit calls init on its background init
 * thread after plugin init succeeds, passing the params and callbackMap from the config.
 */
public interface IBroadcastApi {

  /**
   * 初始化
   *
   * @param params      sdk初始化参数
   * @param callbackMap 需要控制sdk内部各种逻辑需要传递此参数
   */
  void init(DouyinBroadcastParams params, Map<String, Object> callbackMap);

  /**
   * 开始直播
   * 会启动直播弹窗
   *
   * @param orientation  直播方向
   * @param liveAngle    直播角度
   * @param initInfo     直播参数
   * @param camType      摄像头类型
   * @param dialogEvent  dialog的事件监听
   */
  void startBroadcastWithDialog(Activity activity, boolean orientation, Map<String, String> initInfo, LiveAngle liveAngle, CamType camType, DouyinBroadcastBridge dialogEvent);

  /**
   * 是否展示弹窗背景
   *
   * @param show 是否展示弹窗背景
   */
  void showBroadcastViewBg(Boolean show);

  /**
   * 主动断开直播推流
   *
   * @param reason 上报日志
   */
  SendStatusResp pauseBroadcast(String reason);

  /**
   * 恢复直播流
   *
   * @param reason 上报日志
   */
  SendStatusResp resumeBroadcast(String reason);

  /**
   * 获取直播状态
   *
   * @param reason 上报日志
   */
  RoomStatusResp getRoomStatus(String reason);

  /**
   * 结束直播
   *
   * @param reason 上报日志
   */
  EndLiveResp turnOffBroadcast(String reason);
}
