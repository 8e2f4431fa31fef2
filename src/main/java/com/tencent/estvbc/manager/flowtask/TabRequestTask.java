/*
 * Requests the tab configuration, stores it in InitData.tabConfigBean and chooses how the flow
 * continues. When every product tab has a non-zero h5_switch, the dispatcher is interrupted with
 * the input. Otherwise the first tab of product_type 2 supplies broadcastingProductId and sets
 * shouldSpBroadcasting, and next is called. Both outcomes report a box_tv_gettablist event with
 * the elapsed time, and a failed request fails with ERRCODE_TAB_REQUEST_FAILED.
 */
package com.tencent.estvbc.manager.flowtask;

import com.tencent.box.trackLite.Track;
import com.tencent.estvbc.host.flowTaskLib.FlowTask;
import com.tencent.estvbc.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estvbc.host.flowTaskLib.FlowTaskResult;
import com.tencent.estvbc.http.gson.reflect.TypeToken;
import com.tencent.estvbc.httprequest.BaseResult;
import com.tencent.estvbc.httprequest.TaskRequest;
import com.tencent.estvbc.httprequest.bean.BaseResp;
import com.tencent.estvbc.manager.InitData;
import com.tencent.estvbc.shadow.common.TabConfigBean;
import com.tencent.estvbc.utils.L;

import java.lang.reflect.Type;
import java.util.List;

public class TabRequestTask extends FlowTask<InitData> {
    private static final String TAG = "bcsdk_TabRequestTask";

    @Override
    public void process(InitData input, FlowTaskDispatcher<InitData> dispatcher) {
        long startTime = System.currentTimeMillis();
        TaskRequest<TabConfigBean> task = new TaskRequest<>();
        // The anonymous TypeToken subclass keeps the generic type BaseResp<TabConfigBean> at
        // runtime so the response can be parsed into it.
        Type type = new TypeToken<BaseResp<TabConfigBean>>() {
        }.getType();
        task.doRequest(type, new BaseResult<TabConfigBean>() {
            @Override
            public void onResult(TabConfigBean result) {
                L.d(TAG, "task接口请求成功:" + result);
                input.tabConfigBean = result;
                Track.getInstance().event("box_tv_gettablist", Track.getInstance().buildAdditionParamsMap("0", "" + (System.currentTimeMillis() - startTime), ""));
                //检查tab列表的h5_switch，true为H5
                boolean useH5 = checkIfUseH5(result);
                if (useH5) {
                    dispatcher.interrupt(input);
                } else {
                    String id = findSupBroadcastingId(result);
                    input.broadcastingProductId = id;
                    // An empty id, meaning no tab of product_type 2, leaves shouldSpBroadcasting
                    // false.
                    input.shouldSpBroadcasting = !id.isEmpty();
                    dispatcher.next();
                }

            }

            @Override
            public void onError(int errorStatus, String errorMsg) {
                L.e(TAG, "task请求失败:" + errorStatus);
                // The event carries the request's error status as its code, where success uses 0.
                Track.getInstance().event("box_tv_gettablist", Track.getInstance().buildAdditionParamsMap("" + errorStatus, "" + (System.currentTimeMillis() - startTime), errorMsg));
                dispatcher.error(FlowTaskResult.ErrCode.ERRCODE_TAB_REQUEST_FAILED.getValue(), "task请求失败:" + errorStatus);
            }
        });
    }

    /**
     * Returns the product_id of the first tab with product_type 2; for example, tabs of types 1,
     * 2, 2 give the second tab's id, while a null or empty list, or no match, gives an empty
     * string.
     */
    private String findSupBroadcastingId(TabConfigBean tabConfig) {
        List<TabConfigBean.EntryTab> productTabList = tabConfig.product_tab_list;
        if (productTabList == null || productTabList.size() == 0) {
            return "";
        }
        for (TabConfigBean.EntryTab tab : productTabList) {
            if (tab.product_type == 2) {
                return tab.product_id;
            }
        }
        return "";
    }

    /**
     * A null or empty list means no H5; otherwise a single zero h5_switch ends the loop with
     * false, so values 1, 1 give true and 1, 0 give false.
     */
    private boolean checkIfUseH5(TabConfigBean tabConfig) {
        List<TabConfigBean.EntryTab> productTabList = tabConfig.product_tab_list;
        if (productTabList == null || productTabList.size() == 0) {
            return false;
        }
        //所有tab的h5_switch都不为0时才使用H5
        boolean allH5 = true;

        for (TabConfigBean.EntryTab tab : productTabList) {
            if (tab.h5_switch == 0) {
                allH5 = false;
                break;
            }
        }
        return allH5;
    }

}
